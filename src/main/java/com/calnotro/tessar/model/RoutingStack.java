/*
 * Holds one routing-stack entry as mutable fields and converts it to and from a flat JSONObject
 * whose keys match the field names. Callers fill an entry through the setters and serialise it
 * with toJSON. ParseJSON rebuilds an entry from such an object by writing the fields directly,
 * bypassing the setters.
 */
package com.calnotro.tessar.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路由栈中的一条记录
 */
public class RoutingStack {
    private String filter;
    private String group;
    private String routing;
    // 第一条的 Original 为空
    private String original = "";
    private String edge;
    private int step;
    private long timestamp;
    private long duration;

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getRouting() {
        return routing;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setEdge(String edge) {
        this.edge = edge;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * org.json's put drops a key whose value is null, so unset string fields are left out of the
     * output rather than written as JSON null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("filter", filter);
        json.put("group", group);
        json.put("routing", routing);
        json.put("original", original);
        json.put("edge", edge);
        json.put("step", step);
        json.put("timestamp", timestamp);
        json.put("duration", duration);
        return json;
    }

    /**
     * Missing string keys come back as null and missing numbers as 0.
     */
    public static RoutingStack ParseJSON(JSONObject json) {
        RoutingStack stack = new RoutingStack();
        stack.filter = json.optString("filter", null);
        stack.group = json.optString("group", null);
        stack.routing = json.optString("routing", null);
        // This overwrites the "" default, so a parsed entry whose JSON lacks "original" holds
        // null, while a freshly constructed one holds "".
        stack.original = json.optString("original", null);
        stack.edge = json.optString("edge", null);
        stack.step = json.optInt("step");
        stack.timestamp = json.optLong("timestamp");
        stack.duration = json.optLong("duration");
        return stack;
    }
}
