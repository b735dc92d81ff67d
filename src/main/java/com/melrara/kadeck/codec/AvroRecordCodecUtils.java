package com.melrara.kadeck.codec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Conversion;
import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared Avro helpers for decimal conversion, schema metadata and primitive results.
 */
public class AvroRecordCodecUtils {

    private static final Logger log = LogManager.getLogger(AvroRecordCodecUtils.class);

    public static GenericData getDecoratedGenericData() {

        // A fresh instance, so registering the conversion does not change the shared
        // GenericData.get() instance.
        GenericData genericData = new GenericData();
        genericData.addLogicalTypeConversion(new DecimalConversion());

        return genericData;
    }

    /**
     * Renders the decimal logical type as a plain string instead of a BigDecimal.
     */
    private static class DecimalConversion extends Conversion<String> {

        @Override
        public Class<String> getConvertedType() {
            return String.class;
        }

        @Override
        public String getLogicalTypeName() {
            // Borrows the name from Avro's own decimal conversion so it binds to the same logical
            // type.
            return new Conversions.DecimalConversion().getLogicalTypeName();
        }

        @Override
        public String fromBytes(ByteBuffer value, Schema schema, LogicalType type) {
            int scale = ((LogicalTypes.Decimal)schema.getLogicalType()).getScale();
            int precision = ((LogicalTypes.Decimal)schema.getLogicalType()).getPrecision();
            // The remaining bytes are a big-endian two's-complement unscaled value. Example: 0x04
            // 0xD2 is 1234, and scale 2 gives "12.34". The MathContext rounds to precision
            // significant digits.
            return new BigDecimal(new BigInteger(value.array(), value.arrayOffset() + value.position(), value.remaining()),
                    scale, new MathContext(precision)).toPlainString();
        }

        @Override
        public String fromFixed(GenericFixed value, Schema schema, LogicalType type) {
            // A fixed decimal holds the same unscaled bytes, only with a set size.
            return fromBytes(ByteBuffer.wrap(value.bytes()), schema, type);
        }

    }

    /**
     * True for BYTES and the numeric types INT, LONG, FLOAT and DOUBLE. False for all other types,
     * including BOOLEAN and STRING.
     */
    public static boolean needBytes(final Schema.Type type){
        return (type.equals(org.apache.avro.Schema.Type.BYTES)  ||
                type.equals(org.apache.avro.Schema.Type.FLOAT)  ||
                type.equals(org.apache.avro.Schema.Type.INT)    ||
                type.equals(org.apache.avro.Schema.Type.LONG)   ||
                type.equals(org.apache.avro.Schema.Type.DOUBLE));
    }

    /*
     * Pick MetaData from the Schema and return in the form of a dictionary
     */
    public static Map<String, String> getMetaDataFromSchema(Schema schema) {
        Map<String,String> metaData = new HashMap<>();
        try {
            // Unnamed schemas such as primitives throw AvroRuntimeException here, and the map then
            // has no Namespace entry.
            if(schema.getNamespace() != null) {
                metaData.put("Namespace", schema.getNamespace());
            }
        } catch (AvroRuntimeException e) {
            //No namespace
        }

        if(schema.getName() != null) {
            metaData.put("Name", schema.getName());
        }

        if(schema.getDoc() != null) {
            metaData.put("Doc", schema.getDoc());
        }

        return metaData;
    }

    /*
     * This will return a result if it is possible to get a result,
     * otherwise it will return null.
     */
    protected static DecodedResult returnPrimativeTypeResult(Schema schema, Object result, Map<String, String> metaData){

        // The result must be the Java type that matches the schema type, or the casts below throw
        // ClassCastException. Booleans become the strings "true" or "false".
        if(schema.getType().equals(org.apache.avro.Schema.Type.BOOLEAN)) {
            return new DecodedResult(Json.createValue(((java.lang.Boolean)result).booleanValue() ? "true" : "false"), metaData);
        }

        if(schema.getType().equals(org.apache.avro.Schema.Type.STRING)) {
            return new DecodedResult(Json.createValue(result.toString()), metaData);
        }

        if(schema.getType().equals(Schema.Type.ENUM)){
            //we don't return the ordinal here, only the value inside the enum (kind of the text).
            //e.g. direction [north, east, south, west]
            //just return "north", but not "1"
            return new DecodedResult(Json.createValue(result.toString()), metaData);
        }

        if(schema.getType().equals(Schema.Type.INT)) {
            return new DecodedResult(Json.createValue(((java.lang.Integer)result).intValue()), metaData);
        }

        if(schema.getType().equals(Schema.Type.FLOAT)){
            return new DecodedResult(Json.createValue(((java.lang.Float)result).floatValue()), metaData);
        }

        if(schema.getType().equals(Schema.Type.LONG)){
            return new DecodedResult(Json.createValue(((java.lang.Long)result).longValue()), metaData);
        }

        if(schema.getType().equals(Schema.Type.DOUBLE)){
            return new DecodedResult(Json.createValue(((java.lang.Double)result).doubleValue()), metaData);
        }

        // Records, arrays, maps, unions, bytes, fixed and null schemas get null, and the caller
        // must handle them.
        return null;

    }
}
