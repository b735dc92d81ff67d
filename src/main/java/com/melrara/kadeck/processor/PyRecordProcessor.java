/*
 * Binds the shared script processor to the javax.script engine named "python"; all behaviour is
 * inherited.
 */
package com.melrara.kadeck.processor;

/**
 * Runs Python record processors (Jython).
 */
public class PyRecordProcessor extends ScriptRecordProcessor {

    public PyRecordProcessor(String id, String name, String description, String value, String code, boolean active) {
        super("python", id, name, description, value, code, active);
    }
}
