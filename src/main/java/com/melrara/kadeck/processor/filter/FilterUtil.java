package com.melrara.kadeck.processor.filter;

public class FilterUtil {
    /**
     * Asterisks count only at the ends: *ab* means contains, *ab means ends with, ab* means starts
     * with, * alone matches everything, and anything else is an exact match.
     */
    protected static Boolean asteriskSearch(String needle, String haystack) {
        if (needle.equals("*")) {
            return true;
        } else if (needle.startsWith("*") && needle.endsWith("*")) {
            return haystack.contains(needle.substring(1, needle.length() - 1));
        } else if (needle.startsWith("*")) {
            return haystack.endsWith(needle.substring(1));
        } else if (needle.endsWith("*")) {
            return haystack.startsWith(needle.substring(0, needle.length() - 1));
        } else {
            return haystack.equals(needle);
        }
    }
}
