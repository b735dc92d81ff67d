/*
 * Carries a status with a title, message and severity, plus an optional suggestion and context,
 * and turns it into JSON for clients.
 */
package com.melrara.kadeck.client;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class StatusResponse {

    /**
     * Severity level; toJson writes it by enum name, for example "WARN".
     */
    public enum TYPE {
        FATAL,
        WARN,
        DONE,
        INFO
    }

    private String title;
    private String message;
    /**
     * Optional; only the four- and five-argument constructors set it.
     */
    private String suggestion;
    private String context;

    private TYPE type;

    /**
     * Leaves suggestion and context null, so toJson omits both keys.
     */
    public StatusResponse(String title, String message, TYPE type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public StatusResponse(String title, String message, String suggestion, TYPE type) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.suggestion = suggestion;
    }

    public StatusResponse(String title, String message, String suggestion, String context, TYPE type) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.suggestion = suggestion;
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public TYPE getType() {
        return type;
    }

    public String getContext() {
        return context;
    }

    /**
     * Title, message and type are written in every case; the two optional fields appear only when
     * they are set.
     */
    public JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("title", title)
                .add("message", message)
                .add("type", type.name());

        if (suggestion != null) {
            builder.add("suggestion", suggestion);
        }

        if (context != null) {
            builder.add("context", context);
        }

        return builder.build();
    }

    @Override
    public String toString() {
        // Null optional fields show up as the text null.
        return "StatusResponse{" +
                "title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", suggestion='" + suggestion + '\'' +
                ", context='" + context + '\'' +
                ", type=" + type +
                '}';
    }
}
