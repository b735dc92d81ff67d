/*
 * Property keys under the server. prefix that codecs read from their Properties. Examples are
 * server.id, the integer AvroRecordRNCodec keys its clients and schema cache by, and
 * server.schemaregistry.protocol and userinfo for BASIC or BEARER auth. Interface fields are
 * implicitly public static final, so each key is a compile-time constant.
 */
package com.melrara.kadeck.codec;

public interface CodecConfig {

    long serialVersionUID = 145514833219322431L;
    String prefix = "server.";

    String SERVER_ADDRESS = prefix + "address";
    String SERVER_NAME = prefix + "name";
    String SERVER_ID = prefix + "id";

    String SERVER_SCHEMAREGISTRY_ADDRESS = prefix + "schemaregistry.address";

    String SERVER_SECURITY_TRUSTSTORE_LOC = prefix + "security.truststore.loc";
    String SERVER_SECURITY_TRUSTSTORE_PASS = prefix + "security.truststore.pass";
    String SERVER_SECURITY_KEYSTORE_LOC = prefix + "security.keystore.loc";
    String SERVER_SECURITY_KEYSTORE_PASS = prefix + "security.keystore.pass";
    String SERVER_SECURITY_KEYSTORE_PRIVATEPASS = prefix + "security.keystore.privatepass";
    String SERVER_SECURITY_PROTOCOL = prefix + "security.protocol";

    String SERVER_SASL_CONFIG = prefix + "sasl.config";
    String SERVER_SASL_MECHANISM = prefix + "sasl.mechanism";

    String SERVER_SCHEMAREGISTRY_PROTOCOL = prefix + "schemaregistry.protocol";
    String SERVER_SCHEMAREGISTRY_USERINFO = prefix + "schemaregistry.userinfo";

    String ADDITIONAL_META_MAP = prefix + "meta";
}
