/*
 * Decides whether a record's key and value text match configured patterns, acting as the
 * expression stage of ProcessContainer. A pattern starting with regex: is a full-match Java regex
 * over the rest of the pattern; any other pattern goes to FilterUtil's asterisk rules. When both
 * key and value patterns are set, both must match.
 */
package com.melrara.kadeck.processor.filter;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpressionFilter implements Predicate<ReadableConsumerRecord> {
    private static final Logger log = LogManager.getLogger(ExpressionFilter.class);
    private String value;
	private String key;

	
	public String value() {
		return value;
	}
	
	public String key() {
		return key;
	}

	/**
	 * Fills this instance in place and returns it, so it is called on an already created object; a
	 * missing key leaves that side null and unchecked, while a null object returns null.
	 */
	public ExpressionFilter fromJson(JsonObject jsonObject) {
		if (jsonObject == null)
			return null;
		
		this.value = jsonObject.getString("value", null);
		this.key = jsonObject.getString("key", null);
		
		return this;
	}

	@Override
	public boolean test(ReadableConsumerRecord readableConsumerRecord) {

        if (this.value == null && this.key == null) {
            return true;
        }

        Boolean next = false;

        try {
            if (this.value != null) {
                // a record without value does not match
                if (readableConsumerRecord.value() == null) {
                    return false;
                }
                String candidate = readableConsumerRecord.value().toString();

                // A JSON string prints with its quotes, so "abc" is five characters; unwrapping
                // gives abc, which the pattern ab* then matches.
                if (readableConsumerRecord.value().getValueType().name().equals(JsonValue.ValueType.STRING.name()) && candidate.length() > 2) {
                    // Remove the " at the beginning and ending
                    candidate =((JsonString) readableConsumerRecord.value()).getString();
                }

                if (!this.value.startsWith("regex:")) {
                    next = FilterUtil.asteriskSearch(this.value, candidate);
                } else {
                    // Dropping the six-character regex: prefix leaves the expression; matches
                    // needs the whole text, so regex:a.c accepts abc but not xabcx.
                    next = Pattern.compile(this.value.substring(6)).matcher(candidate).matches();
                }

                // value and key must both match
                if (!next) {
                    return false;
                }
            }

            // Reached only when the value passed or had no pattern, so the key result alone
            // decides the outcome.
            if (this.key != null) {
                // a record without key does not match
                if (readableConsumerRecord.key() == null) {
                    return false;
                }
                String candidate = readableConsumerRecord.key().toString();

                if (readableConsumerRecord.key().getValueType().name().equals(JsonValue.ValueType.STRING.name()) && candidate.length() > 2) {
                    // Remove the " at the beginning and ending
                    candidate =((JsonString) readableConsumerRecord.key()).getString();
                }

                if (!this.key.startsWith("regex:")) {
                    next = FilterUtil.asteriskSearch(this.key, candidate);
                } else {
                    next = Pattern.compile(this.key.substring(6)).matcher(candidate).matches();
                }
            }
        } catch (PatternSyntaxException ex) {
            // An unparsable pattern is logged, not thrown, and the record does not match.
            log.warn("Provided expression could not be parsed to regex", ex);
            next = false;
        }

		// Guards the boxed result; a null from the asterisk search counts as no match.
		return (next != null) ? next : false;
	}

}
