/*
 * Holds one server connection's settings and turns them into three forms: Kafka client properties,
 * a flat set of "server.*" properties, and a JSON object for display. The settings are an address,
 * name, schema registry, type and id, plus optional groups for SSL stores, SASL and
 * schema-registry authorization. toKafkaProperties uses the has* checks to decide which groups
 * apply. toJson hides secrets unless showSensible is set. For the Kinesis type the address is
 * itself a JSON document, and its "aks" member is masked or removed before it is shown.
 */
package com.melrara.kadeck.api.server;

import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.StringReader;
import java.util.Collections;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

@AllArgsConstructor
@Data
public class ServerConfig {

    @AllArgsConstructor
    @Data
    public static class SecurityConfig {
        private String truststore_loc;
        private String truststore_pass;

        private String keystore_loc;
        private String keystore_pass;
        private String keystore_privatepass;

        private String protocol;

        /**
         * A store counts as configured only when its location is non-empty; callers check the
         * passwords separately.
         */
        public boolean hasKeystore() {
            return keystore_loc != null && keystore_loc.length() > 0;
        }

        public boolean hasTruststore() {
            return truststore_loc != null && truststore_loc.length() > 0;
        }
    }

    @AllArgsConstructor
    @Data
    public static class SaslConfig {
        private String config;
        private String mechanism;
    }

    @AllArgsConstructor
    @Data
    public static class SchemaConfig {
        public static final String BEARER = "BEARER";
        public static final String NONE = "NONE";
        public static final String BASIC = "BASIC";

        private String protocol;
        private String userinfo;

        /**
         * NONE is matched in any case, so protocol "none" with userinfo "u:p" gives false, and
         * "BASIC" with an empty userinfo also gives false.
         */
        public boolean hasAuthorization() {
            return protocol != null && !protocol.equalsIgnoreCase(NONE) && userinfo != null && userinfo.length() > 0;
        }
    }


    /**
     * One shared factory, built with no configuration, creates every JSON builder in this class.
     */
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    public static final String TYPE_KAFKA = "KAFKA";
    public static final String TYPE_KINESIS = "KINESIS";


    private String address;
    private String name;
    private String schemaregistry;
    private String type;
    private int id;

    private SecurityConfig securityConfig;
    private SaslConfig saslConfig;
    private SchemaConfig schemaConfig;

    /**
     * Any protocol containing "plain" in any case is excluded, so "PLAIN", "PLAINTEXT" and
     * "SASL_PLAINTEXT" give false, while "SSL" or "SASL_SSL" give true. SSL store settings are
     * therefore written only for encrypted protocols.
     */
    public boolean hasSecurityConfig() {
        return securityConfig != null && securityConfig.getProtocol() != null &&
                !securityConfig.getProtocol().toLowerCase().contains("plain") &&
                securityConfig.getProtocol().length() > 0;
    }


    /**
     * Needs a non-empty JAAS config and a protocol containing "sasl". This does not depend on
     * hasSecurityConfig, so "SASL_PLAINTEXT" gets SASL settings but no SSL settings.
     */
    public boolean hasSaslConfig() {
        return saslConfig != null && saslConfig.getConfig() != null && saslConfig.getConfig().length() > 0 &&
                getSecurityConfig() != null && getSecurityConfig().getProtocol() != null &&
                getSecurityConfig().getProtocol().toLowerCase().contains("sasl");
    }

    public boolean hasSchemaSecurity() {
        return schemaConfig != null && schemaConfig.hasAuthorization();
    }


    /**
     * Fills and returns the caller's Properties object. Keys that this method does not set keep
     * whatever value they already had.
     */
    public Properties toKafkaProperties(Properties properties) {
        properties.put("bootstrap.servers", getAddress());

        if (hasSaslConfig()) {
            properties.put("sasl.jaas.config", getSaslConfig().getConfig());
            // Without a stored mechanism the client's default mechanism applies.
            if (getSaslConfig().getMechanism() != null)
                properties.put("sasl.mechanism", getSaslConfig().getMechanism());
        }

        if (hasSecurityConfig()) {

            // Reads the global setting and falls back to "https" when it is absent.
            String SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_VALUE = SettingsRepository.get("ssl.endpoint.identification.algorithm").orElse(new SettingsEntry("ssl.endpoint.identification.algorithm", "https")).getValue();

            // Only "none" (in any case) becomes the empty string, which turns off host name
            // checking in the Kafka client. Any other stored value is written as "https", not as
            // itself.
            properties.put("ssl.endpoint.identification.algorithm", SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_VALUE.equalsIgnoreCase("none") ? "" : "https");
            // Empty passwords are left out instead of being written as empty strings.
            if (getSecurityConfig().hasTruststore()) {
                properties.put("ssl.truststore.location", getSecurityConfig().getTruststore_loc());
                if (getSecurityConfig().getTruststore_pass() != null && getSecurityConfig().getTruststore_pass().length() > 0)
                    properties.put("ssl.truststore.password", getSecurityConfig().getTruststore_pass());
            }
            if (getSecurityConfig().hasKeystore()) {
                properties.put("ssl.keystore.location", getSecurityConfig().getKeystore_loc());
                if (getSecurityConfig().getKeystore_pass() != null && getSecurityConfig().getKeystore_pass().length() > 0)
                    properties.put("ssl.keystore.password", getSecurityConfig().getKeystore_pass());
                if (getSecurityConfig().getKeystore_privatepass() != null && getSecurityConfig().getKeystore_privatepass().length() > 0)
                    properties.put("ssl.key.password", getSecurityConfig().getKeystore_privatepass());
            }
        }

        // Set whenever a protocol exists, including plaintext ones. For example, "plain" becomes
        // "PLAINTEXT", while "SASL_PLAINTEXT" passes through unchanged.
        if (getSecurityConfig() != null && getSecurityConfig().getProtocol() != null) {
            properties.put("security.protocol", securityConfig.protocol.equalsIgnoreCase("PLAIN") ? "PLAINTEXT" : securityConfig.protocol);
        }

        return properties;
    }


    /**
     * Unlike the Kafka form, this writes every non-null field as it is, including empty strings
     * and unmasked passwords, and writes the id as a decimal string. address, name and
     * schemaregistry are put without a guard, and Properties rejects null values, so these three
     * must be set.
     */
    public Properties toCodecProperties() {
        Properties properties = new Properties();
        properties.put("server.address", this.address);
        properties.put("server.name", this.name);
        properties.put("server.id", "" + this.id);
        properties.put("server.schemaregistry.address", this.schemaregistry);
        if (securityConfig != null) {
            if (securityConfig.truststore_loc != null)
                properties.put("server.security.truststore.loc", securityConfig.truststore_loc);

            if (securityConfig.truststore_pass != null)
                properties.put("server.security.truststore.pass", securityConfig.truststore_pass);

            if (securityConfig.keystore_loc != null)
                properties.put("server.security.keystore.loc", securityConfig.keystore_loc);

            if (securityConfig.keystore_pass != null)
                properties.put("server.security.keystore.pass", securityConfig.keystore_pass);

            if (securityConfig.keystore_privatepass != null)
                properties.put("server.security.keystore.privatepass", securityConfig.keystore_privatepass);

            if (securityConfig.protocol != null)
                properties.put("server.security.protocol", securityConfig.protocol);

        }

        if (saslConfig != null) {
            if (saslConfig.config != null)
                properties.put("server.sasl.config", saslConfig.config);
            if (saslConfig.mechanism != null)
                properties.put("server.sasl.mechanism", saslConfig.mechanism);
        }

        if (schemaConfig != null) {
            if (schemaConfig.getProtocol() != null)
                properties.put("server.schemaregistry.protocol", schemaConfig.getProtocol());
            if (schemaConfig.getUserinfo() != null)
                properties.put("server.schemaregistry.userinfo", schemaConfig.getUserinfo());
        }

        return properties;
    }

    /**
     * The security object appears whenever a securityConfig exists, even for plaintext protocols.
     * The sasl object appears whenever a saslConfig exists, but the schema object appears only
     * when hasSchemaSecurity holds. Without showSensible, store locations become "*******" and
     * passwords become empty strings. Empty passwords are left out in either case.
     */
    public JsonObjectBuilder toJson(boolean showSensible) {
        JsonValue security = JsonValue.NULL,
                sasl = JsonValue.NULL,
                schemaSecurity = JsonValue.NULL;
        if (getSecurityConfig() != null) {
            JsonObjectBuilder objectBuilder = jsonFactory.createObjectBuilder();
            objectBuilder.add("protocol", getSecurityConfig().getProtocol());
            if (getSecurityConfig().hasTruststore()) {
                objectBuilder.add("ts_loc", showSensible ? getSecurityConfig().getTruststore_loc() : "*******");
                if (getSecurityConfig().getTruststore_pass() != null && getSecurityConfig().getTruststore_pass().length() > 0)
                    objectBuilder.add("ts_pass", showSensible ? getSecurityConfig().getTruststore_pass() : "");
            }
            if (getSecurityConfig().hasKeystore()) {
                objectBuilder.add("ks_loc", showSensible ? getSecurityConfig().getKeystore_loc() : "*******");
                if (getSecurityConfig().getKeystore_pass() != null && getSecurityConfig().getKeystore_pass().length() > 0)
                    objectBuilder.add("ks_pass", showSensible ? getSecurityConfig().getKeystore_pass() : "");
                if (getSecurityConfig().getKeystore_privatepass() != null && getSecurityConfig().getKeystore_privatepass().length() > 0)
                    objectBuilder.add("ks_ppass", showSensible ? getSecurityConfig().getKeystore_privatepass() : "");
            }
            security = objectBuilder.build();
        }

        // A missing mechanism is written as JSON null through JsonValue.NULL, because the builder
        // cannot take a null string.
        if (getSaslConfig() != null) {
            sasl = jsonFactory.createObjectBuilder().add("config", showSensible ? getSaslConfig().getConfig() : "*******")
                    .add("mechanism", getSaslConfig().getMechanism() != null ? Json.createValue(getSaslConfig().getMechanism()) : JsonValue.NULL)
                    .build();
        }

        // userinfo is blanked rather than starred when hidden, while protocol is always shown.
        if (hasSchemaSecurity()) {
            schemaSecurity = jsonFactory.createObjectBuilder().add("protocol", getSchemaConfig().getProtocol()).add("userinfo", showSensible ? getSchemaConfig().getUserinfo() : "").build();
        }


        // Returns the builder rather than a built object, so callers can still add members.
        JsonObjectBuilder builder = jsonFactory.createObjectBuilder()
                .add("name", getName())
                .add("type", getType())
                .add("id", getId())
                .add("schemaregistry", getSchemaregistry())
                .add("security", security)
                .add("sasl", sasl)
                .add("schemasecurity", schemaSecurity);

        // getType must be non-null here, and the comparison ignores case. A Kinesis address is
        // stored as JSON text and is returned whole when showSensible is set.
        if (getType().equalsIgnoreCase(TYPE_KINESIS)) {
            JsonObject kinesisAddress = Json.createReader(new StringReader(getAddress())).readObject();
            // add on the copied object replaces "aks" with stars, and it adds the key even when
            // the stored address had none.
            if (!showSensible) {
                // mask the stored access key
                kinesisAddress = jsonFactory.createObjectBuilder(Json.createReader(new StringReader(getAddress())).readObject()).add("aks", "*******").build();
            }
            builder.add("address", kinesisAddress);
        } else {
            // For other types this is the plain address string.
            builder.add("address", getAddressDescription());
        }
        return builder;
    }

    /**
     * For Kinesis the address is parsed, "aks" is dropped entirely, and the rest is written back
     * as compact JSON; for example {"a":1,"aks":"k"} becomes {"a":1}. Other types return the
     * address unchanged.
     */
    public String getAddressDescription() {
        if (getType().equalsIgnoreCase(TYPE_KINESIS)) {
            return jsonFactory.createObjectBuilder(Json.createReader(new StringReader(getAddress())).readObject()).remove("aks").build().toString();
        } else
            return address;
    }
}
