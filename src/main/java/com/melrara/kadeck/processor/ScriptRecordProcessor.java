/*
 * Applies user script code to records through a javax.script engine chosen by name by each
 * subclass. init looks the engine up and fails when none is installed; shutdown clears it. For an
 * active processor, init must run before execute, because the engine is null until then. Each
 * execute call binds the record, evaluates the code and reads the record back.
 */
package com.melrara.kadeck.processor;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs the user's code on each record with a javax.script engine. The record is bound as
 * "record"; whatever "record" holds after the code has run is the result, and null drops it.
 */
public abstract class ScriptRecordProcessor implements RecordProcessor {

    /**
     * Set only by subclasses, e.g. "nashorn" or "python", and used only by init.
     */
    private final String engineName;
    protected final String id;
    protected final String name;
    protected final String description;
    protected final String value;
    protected final String code;
    protected final boolean active;

    /**
     * Null before init and after shutdown.
     */
    private ScriptEngine engine;

    protected ScriptRecordProcessor(String engineName, String id, String name, String description, String value,
                                    String code, boolean active) {
        this.engineName = engineName;
        this.id = id;
        this.name = name;
        this.description = description;
        this.value = value;
        this.code = code;
        this.active = active;
    }

    @Override
    public void init() {
        engine = new ScriptEngineManager().getEngineByName(engineName);
        if (engine == null) {
            throw new IllegalStateException(String.format("No %s script engine available.", engineName));
        }
    }

    @Override
    public void shutdown() {
        engine = null;
    }

    @Override
    public ReadableConsumerRecord execute(ReadableConsumerRecord record) {
        // Inactive processors pass the record through without touching the engine, so they work
        // even without init.
        if (!active) {
            return record;
        }
        // Fresh bindings per call mean a variable set while processing one record is not seen when
        // the next record is processed.
        Bindings bindings = engine.createBindings();
        bindings.put("record", record);
        try {
            engine.eval(code, bindings);
        } catch (ScriptException e) {
            // Script errors become an unchecked exception that names the processor.
            throw new IllegalStateException(String.format("Processor %s failed: %s", name, e.getMessage()), e);
        }
        Object result = bindings.get("record");
        // A script that sets record to null, or to any value that is not a record, gets null back,
        // which drops the record.
        return result instanceof ReadableConsumerRecord ? (ReadableConsumerRecord) result : null;
    }
}
