/*
 * Binds the shared script processor to the javax.script engine named "nashorn"; all behaviour is
 * inherited.
 */
package com.melrara.kadeck.processor;

/**
 * Runs JavaScript record processors (Nashorn).
 */
public class JsRecordProcessor extends ScriptRecordProcessor {

    public JsRecordProcessor(String id, String name, String description, String value, String code, boolean active) {
        super("nashorn", id, name, description, value, code, active);
    }
}
