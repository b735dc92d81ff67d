/*
 * Keeps key–value settings in a database table and mirrors them in a static in-memory map that all
 * instances share. init loads every row into a fresh map, and it must run before add, get,
 * getOrDefault or getAll because the map is null until then. add writes the row first and updates
 * the map only when the write succeeds. The reads never touch the database and return new entries
 * built from the map. After init, access to the map is guarded by one static lock.
 */
package com.melrara.kadeck.api.settings;

import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsRepository {

    private static final Logger log = LogManager.getLogger(SettingsRepository.class);

    public static final String TABLE_NAME = "SETTINGS";

    private static Map<String, String> cache = null;
    private final static Object lock = new Object();

    public SettingsEntry add(SettingsEntry settingsEntry) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Deleting any row with the same id before inserting makes the id act as a unique key,
            // so saving an existing id replaces its value instead of adding a second row.
            int result = runner.execute(String.format(
                    "DELETE FROM %1$s WHERE ID = ?; INSERT INTO %1$s(id,value) VALUES(?,?);",
                    SettingsRepository.TABLE_NAME
                    ), settingsEntry.getId(), settingsEntry.getId(), settingsEntry.getValue());
            synchronized (lock) {
                updateCache(settingsEntry);
            }
            log.debug("INSERT statement affected {} records", result);
            return settingsEntry;
        } catch (SQLException e) {
            // On SQLException the map is left unchanged and null is returned, which callers treat
            // as the failure signal.
            log.error(e);
        }
        return null;
    }

    private void updateCache(SettingsEntry settingsEntry) {
        cache.put(settingsEntry.getId(), settingsEntry.getValue());
    }

    public static Optional<SettingsEntry> get(String id) {
        synchronized (lock) {
            return cache.containsKey(id) ?
                    Optional.of(new SettingsEntry(id, cache.get(id))) :
                    Optional.empty();
        }
    }

    /**
     * Unlike get, this always returns a present Optional; the default is used only when the id is
     * absent from the map, and it is never stored.
     */
    public static Optional<SettingsEntry> getOrDefault(String id, String defaultValue) {
        synchronized (lock) {
            return cache.containsKey(id) ?
                    Optional.of(new SettingsEntry(id, cache.get(id))) :
                    Optional.of(new SettingsEntry(id, defaultValue));
        }
    }

    public List<SettingsEntry> init() {
        // A new map replaces any earlier one, so settings from a previous load are dropped; if the
        // query then fails, the map stays empty and null is returned.
        cache = new HashMap<>();
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<SettingsEntry> result = runner.query(String.format("SELECT * FROM %s", SettingsRepository.TABLE_NAME),
                    rs -> {
                        List<SettingsEntry> list = new ArrayList<>();
                        while (rs.next()) list.add(settingsEntryFrom(rs));
                        return list;
                    });
            log.debug("SELECT statement affected {} records", result.size());
            result.forEach(this::updateCache);
            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }


    /**
     * Builds new entries from the map under the lock, so the returned list does not change when
     * settings are saved later; its order follows the HashMap and is not fixed.
     */
    public List<SettingsEntry> getAll() {
        synchronized (lock) {
            return cache.entrySet()
                    .stream()
                    .map(e -> new SettingsEntry(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        }
    }

    private SettingsEntry settingsEntryFrom(ResultSet rs) throws SQLException {
        return new SettingsEntry(
                rs.getString("id"),
                rs.getString("value")
        );
    }
}
