/*
 * Keeps one process-wide snapshot of licences. setLicences replaces the snapshot whole, and the
 * volatile field lets every thread see the new list.
 */
package com.melrara.kadeck.link;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The licences of the last verified response; empty until one is verified.
 */
public class LicenceStore {

    private static volatile List<Licence> licences = Collections.emptyList();

    private LicenceStore() {
    }

    public static List<Licence> getAllLicences() {
        return licences;
    }

    public static List<Licence> getValidUserLicences() {
        return licences.stream().filter(Licence::isValidUserLicence).collect(Collectors.toList());
    }

    static void setLicences(List<Licence> licences) {
        // Null resets the store to empty. List.copyOf takes an unmodifiable copy, so later changes
        // to the caller's list never reach readers.
        LicenceStore.licences = licences == null ? Collections.emptyList() : List.copyOf(licences);
    }
}
