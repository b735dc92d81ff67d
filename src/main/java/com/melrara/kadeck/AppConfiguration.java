/*
 * Holds the configuration key names and loads one Helidon Config, kept in a static field, that
 * every instance reads from. The constructor calls validate after loading, so a subclass can
 * reject a configuration by throwing from validate. Application catches IllegalArgumentException
 * from this constructor and stops startup. Each getter reads a key, returns a constant, or tests
 * whether a key exists.
 */
package com.melrara.kadeck;

import io.helidon.config.Config;

public class AppConfiguration {

  /**
   * Every key below is this prefix plus a suffix, so the port is read from melrara_kadeck_port.
   */
  private static String CONFIG_PREFIX = "melrara_kadeck_";
  public static final String KEY_GROUP = CONFIG_PREFIX + "group";
  public static final String KEY_NAME = CONFIG_PREFIX + "name";
  public static final String KEY_TEAMID = CONFIG_PREFIX + "teamid";
  public static final String KEY_SECRET = CONFIG_PREFIX + "secret";
  public static final String KEY_PORT = CONFIG_PREFIX + "port";
  public static final String KEY_KEYSTORE_PATH = CONFIG_PREFIX + "keystore_path";
  public static final String KEY_KEYSTORE_PASS = CONFIG_PREFIX + "keystore_pass";
  public static final String KEY_KEYSTORE_ALIAS = CONFIG_PREFIX + "keystore_alias";
  public static final String KEY_DB_URL = CONFIG_PREFIX + "db_url";
  public static final String KEY_DB_USERNAME = CONFIG_PREFIX + "db_username";
  public static final String KEY_DB_PASSWORD = CONFIG_PREFIX + "db_password";
  public static final String KEY_DB_SSL = CONFIG_PREFIX + "db_ssl";
  public static final String KEY_MAX_SYNC_INTERVAL = CONFIG_PREFIX + "sync_max_interval_mins";
  public static final String KEY_INITWITHUSERID = CONFIG_PREFIX + "init_with_userid";
  public static final String KEY_INITWITHPASSWORD = CONFIG_PREFIX + "init_with_password";
  public static final String KEY_UPLINK_URL = CONFIG_PREFIX + "uplink_url";

  public static final String UPLINK_URL = "https://uplink.example:443/graphql";
  public static final String UPLINK_API_KEY = "<UPLINK_API_KEY>";

  private static Config config;
  public AppConfiguration() {
    // the configuration is shared by all instances and only loaded once
    if (config == null) {
      config = Config.create();
    }
    validate();
  }

  // Override in subclasses
  protected void validate() {

  }

  public Config getConfig(String key) {
    return config.get(key);
  }

  public String getTeamId() {
    return "desktop";
  }

  public String getSecret() {
    return "desktop";
  }

  public String getInstanceName() {
    // get throws when the key is absent, unlike getUplinkUrl, which falls back to UPLINK_URL.
    return config.get(KEY_NAME).asString().get();
  }

  public String getGroupName() {
    return config.get(KEY_GROUP).asString().get();
  }

  public String getUplinkUrl() {
    return config.get(KEY_UPLINK_URL).asString().orElse(UPLINK_URL);
  }

  public String getUplinkApiKey() {
    return UPLINK_API_KEY;
  }

  /**
   * TLS is switched on just because the keystore path key is present; its value is not checked
   * here.
   */
  public boolean sslEnabled() {
    return config.get(KEY_KEYSTORE_PATH).exists();
  }

  public boolean hasDbSettings() {
    return config.get(KEY_DB_URL).exists();
  }
}
