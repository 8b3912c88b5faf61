/*
 * A flat record for every action type. Fields are grouped by prefix (uid, device, location,
 * appmeta, session, pageinfo, requestinfo, exception, event, routing), and a record of one type
 * leaves the other groups at their defaults. toJSON writes every field under its own name, enums
 * by name(), and leaves out null object fields. ParseJSON reads the same keys back, so together
 * they define the rows that SaveEventTask writes and MoveEventTask reads. Primitive fields cannot
 * tell an unset value from zero, so after a round trip a missing number comes back as 0 and a
 * missing boolean as false.
 */
package com.calnotro.tessar.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record of any action type. JSON keys are the field names; toString gives the same JSON as
 * toJSON(false), which is what the databases store and the servers receive.
 */
public class RecordItemElem {

    /**
     * Written by name() and read back with valueOf; a name that EventActionType does not have
     * makes ParseJSON throw JSONException.
     */
    private EventActionType server_action;
    /**
     * Always written, so a record built without setTime_stamp stores 0.
     */
    private long time_stamp;

    private String uid_uid;
    /**
     * EventUtil fills this with DeviceUtils.getDeviceId when the record is saved.
     */
    private String uid_sid;
    private boolean uid_login;
    private String uid_phonenumber;

    private String device_os;
    /**
     * Holds Build.VERSION.SDK_INT as text, set by EventUtil.
     */
    private String device_os_ver;
    private String device_resolution;
    /**
     * Null until set, and then left out of the JSON; BatteryReceiver.getBatteryStatus supplies it
     * at save time.
     */
    private BatteryStatusType device_batterystatus;
    private int device_batterypercent;
    private boolean device_sensorchange;

    /**
     * Stay 0 when no location was known at save time; toJSON always writes them.
     */
    private double location_longitude;
    private double location_latitude;
    private String location_city;
    private String location_country;

    private String appmeta_appname;
    private String appmeta_appver;
    private String appmeta_channel;
    private String sdk_version;

    /**
     * Written by name() and read back with valueOf, just like the action and the battery status.
     */
    private SessionTypeEnum session_sessiontype;
    private long session_duration;
    private String session_appname3rd;

    private String pageinfo_parentpage;
    private String pageinfo_currentpage;
    private String pageinfo_topage;
    private long pageinfo_starttime;
    private long pageinfo_endtime;
    private long pageinfo_duration;
    private int pageinfo_jumptype;
    private String pageinfo_md5;

    /**
     * Schema, domain, url, method and code together form MoveEventTask's merge key, so rows that
     * differ in any of them stay separate records.
     */
    private String requestinfo_schema;
    private String requestinfo_domain;
    private String requestinfo_url;
    private String requestinfo_method;
    private int requestinfo_code;
    /**
     * Count, time, ttfb, reqsize and ressize are summed when rows merge; ts, serverip, clientip
     * and every other field keep the values of the first row with that key.
     */
    private int requestinfo_count;
    private long requestinfo_reqsize;
    private long requestinfo_ressize;
    private long requestinfo_ttfb;
    private long requestinfo_time;
    private long requestinfo_ts;
    private String requestinfo_serverip;
    private String requestinfo_clientip;

    private String exception_class;
    private String exception_msg;
    private String exception_stack;

    private String event_routing;
    private String event_filter;
    private String event_original;

    /**
     * Null unless set; each element writes itself through its own toJSON and is read back through
     * RoutingStack.ParseJSON.
     */
    private RoutingStack[] routing_stack;

    public void setServer_action(EventActionType server_action) {
        this.server_action = server_action;
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    public void setUid_uid(String uid_uid) {
        this.uid_uid = uid_uid;
    }

    public void setUid_sid(String uid_sid) {
        this.uid_sid = uid_sid;
    }

    public void setUid_login(boolean uid_login) {
        this.uid_login = uid_login;
    }

    public void setUid_phonenumber(String uid_phonenumber) {
        this.uid_phonenumber = uid_phonenumber;
    }

    public void setDevice_os(String device_os) {
        this.device_os = device_os;
    }

    public void setDevice_os_ver(String device_os_ver) {
        this.device_os_ver = device_os_ver;
    }

    public void setDevice_resolution(String device_resolution) {
        this.device_resolution = device_resolution;
    }

    public void setDevice_batterystatus(BatteryStatusType device_batterystatus) {
        this.device_batterystatus = device_batterystatus;
    }

    public void setDevice_batterypercent(int device_batterypercent) {
        this.device_batterypercent = device_batterypercent;
    }

    public void setDevice_sensorchange(boolean device_sensorchange) {
        this.device_sensorchange = device_sensorchange;
    }

    public void setLocation_longitude(double location_longitude) {
        this.location_longitude = location_longitude;
    }

    public void setLocation_latitude(double location_latitude) {
        this.location_latitude = location_latitude;
    }

    public void setLocation_city(String location_city) {
        this.location_city = location_city;
    }

    public void setLocation_country(String location_country) {
        this.location_country = location_country;
    }

    public void setAppmeta_appname(String appmeta_appname) {
        this.appmeta_appname = appmeta_appname;
    }

    public void setAppmeta_appver(String appmeta_appver) {
        this.appmeta_appver = appmeta_appver;
    }

    public void setAppmeta_channel(String appmeta_channel) {
        this.appmeta_channel = appmeta_channel;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setSession_sessiontype(SessionTypeEnum session_sessiontype) {
        this.session_sessiontype = session_sessiontype;
    }

    public void setSession_duration(long session_duration) {
        this.session_duration = session_duration;
    }

    public void setSession_appname3rd(String session_appname3rd) {
        this.session_appname3rd = session_appname3rd;
    }

    public String getPageinfo_parentpage() {
        return pageinfo_parentpage;
    }

    public void setPageinfo_parentpage(String pageinfo_parentpage) {
        this.pageinfo_parentpage = pageinfo_parentpage;
    }

    public String getPageinfo_currentpage() {
        return pageinfo_currentpage;
    }

    public void setPageinfo_currentpage(String pageinfo_currentpage) {
        this.pageinfo_currentpage = pageinfo_currentpage;
    }

    public String getPageinfo_topage() {
        return pageinfo_topage;
    }

    public void setPageinfo_topage(String pageinfo_topage) {
        this.pageinfo_topage = pageinfo_topage;
    }

    public long getPageinfo_starttime() {
        return pageinfo_starttime;
    }

    public void setPageinfo_starttime(long pageinfo_starttime) {
        this.pageinfo_starttime = pageinfo_starttime;
    }

    public long getPageinfo_endtime() {
        return pageinfo_endtime;
    }

    public void setPageinfo_endtime(long pageinfo_endtime) {
        this.pageinfo_endtime = pageinfo_endtime;
    }

    public long getPageinfo_duration() {
        return pageinfo_duration;
    }

    public void setPageinfo_duration(long pageinfo_duration) {
        this.pageinfo_duration = pageinfo_duration;
    }

    public int getPageinfo_jumptype() {
        return pageinfo_jumptype;
    }

    public void setPageinfo_jumptype(int pageinfo_jumptype) {
        this.pageinfo_jumptype = pageinfo_jumptype;
    }

    public void setPageinfo_md5(String pageinfo_md5) {
        this.pageinfo_md5 = pageinfo_md5;
    }

    public String getRequestinfo_schema() {
        return requestinfo_schema;
    }

    public void setRequestinfo_schema(String requestinfo_schema) {
        this.requestinfo_schema = requestinfo_schema;
    }

    public String getRequestinfo_domain() {
        return requestinfo_domain;
    }

    public void setRequestinfo_domain(String requestinfo_domain) {
        this.requestinfo_domain = requestinfo_domain;
    }

    public String getRequestinfo_url() {
        return requestinfo_url;
    }

    public void setRequestinfo_url(String requestinfo_url) {
        this.requestinfo_url = requestinfo_url;
    }

    public String getRequestinfo_method() {
        return requestinfo_method;
    }

    public void setRequestinfo_method(String requestinfo_method) {
        this.requestinfo_method = requestinfo_method;
    }

    public int getRequestinfo_code() {
        return requestinfo_code;
    }

    public void setRequestinfo_code(int requestinfo_code) {
        this.requestinfo_code = requestinfo_code;
    }

    public int getRequestinfo_count() {
        return requestinfo_count;
    }

    public void setRequestinfo_count(int requestinfo_count) {
        this.requestinfo_count = requestinfo_count;
    }

    public long getRequestinfo_reqsize() {
        return requestinfo_reqsize;
    }

    public void setRequestinfo_reqsize(long requestinfo_reqsize) {
        this.requestinfo_reqsize = requestinfo_reqsize;
    }

    public long getRequestinfo_ressize() {
        return requestinfo_ressize;
    }

    public void setRequestinfo_ressize(long requestinfo_ressize) {
        this.requestinfo_ressize = requestinfo_ressize;
    }

    public long getRequestinfo_ttfb() {
        return requestinfo_ttfb;
    }

    public void setRequestinfo_ttfb(long requestinfo_ttfb) {
        this.requestinfo_ttfb = requestinfo_ttfb;
    }

    public long getRequestinfo_time() {
        return requestinfo_time;
    }

    public void setRequestinfo_time(long requestinfo_time) {
        this.requestinfo_time = requestinfo_time;
    }

    public long getRequestinfo_ts() {
        return requestinfo_ts;
    }

    public void setRequestinfo_ts(long requestinfo_ts) {
        this.requestinfo_ts = requestinfo_ts;
    }

    public String getRequestinfo_serverip() {
        return requestinfo_serverip;
    }

    public void setRequestinfo_serverip(String requestinfo_serverip) {
        this.requestinfo_serverip = requestinfo_serverip;
    }

    public void setRequestinfo_clientip(String requestinfo_clientip) {
        this.requestinfo_clientip = requestinfo_clientip;
    }

    public void setException_class(String exception_class) {
        this.exception_class = exception_class;
    }

    public void setException_msg(String exception_msg) {
        this.exception_msg = exception_msg;
    }

    public void setException_stack(String exception_stack) {
        this.exception_stack = exception_stack;
    }

    public void setEvent_routing(String event_routing) {
        this.event_routing = event_routing;
    }

    public void setEvent_filter(String event_filter) {
        this.event_filter = event_filter;
    }

    public void setEvent_original(String event_original) {
        this.event_original = event_original;
    }

    public void setRouting_stack(RoutingStack[] routing_stack) {
        this.routing_stack = routing_stack;
    }

    /**
     * format: indent the JSON for reading in a log; false gives the one-line form that is stored.
     */
    public String toJSON(boolean format) {
        try {
            JSONObject json = new JSONObject();
            // Enums go in by name(), the form valueOf reads back; a null enum passes null to put,
            // which drops the key.
            json.put("server_action", server_action == null ? null : server_action.name());
            json.put("time_stamp", time_stamp);
            json.put("uid_uid", uid_uid);
            json.put("uid_sid", uid_sid);
            json.put("uid_login", uid_login);
            json.put("uid_phonenumber", uid_phonenumber);
            json.put("device_os", device_os);
            json.put("device_os_ver", device_os_ver);
            json.put("device_resolution", device_resolution);
            json.put("device_batterystatus", device_batterystatus == null ? null : device_batterystatus.name());
            json.put("device_batterypercent", device_batterypercent);
            json.put("device_sensorchange", device_sensorchange);
            // put throws JSONException for a NaN or infinite double, which sends the whole method
            // to the catch and yields an empty string.
            json.put("location_longitude", location_longitude);
            json.put("location_latitude", location_latitude);
            json.put("location_city", location_city);
            json.put("location_country", location_country);
            json.put("appmeta_appname", appmeta_appname);
            json.put("appmeta_appver", appmeta_appver);
            json.put("appmeta_channel", appmeta_channel);
            json.put("sdk_version", sdk_version);
            json.put("session_sessiontype", session_sessiontype == null ? null : session_sessiontype.name());
            json.put("session_duration", session_duration);
            json.put("session_appname3rd", session_appname3rd);
            json.put("pageinfo_parentpage", pageinfo_parentpage);
            json.put("pageinfo_currentpage", pageinfo_currentpage);
            json.put("pageinfo_topage", pageinfo_topage);
            json.put("pageinfo_starttime", pageinfo_starttime);
            json.put("pageinfo_endtime", pageinfo_endtime);
            json.put("pageinfo_duration", pageinfo_duration);
            json.put("pageinfo_jumptype", pageinfo_jumptype);
            json.put("pageinfo_md5", pageinfo_md5);
            json.put("requestinfo_schema", requestinfo_schema);
            json.put("requestinfo_domain", requestinfo_domain);
            json.put("requestinfo_url", requestinfo_url);
            json.put("requestinfo_method", requestinfo_method);
            json.put("requestinfo_code", requestinfo_code);
            json.put("requestinfo_count", requestinfo_count);
            json.put("requestinfo_reqsize", requestinfo_reqsize);
            json.put("requestinfo_ressize", requestinfo_ressize);
            json.put("requestinfo_ttfb", requestinfo_ttfb);
            json.put("requestinfo_time", requestinfo_time);
            json.put("requestinfo_ts", requestinfo_ts);
            json.put("requestinfo_serverip", requestinfo_serverip);
            json.put("requestinfo_clientip", requestinfo_clientip);
            json.put("exception_class", exception_class);
            json.put("exception_msg", exception_msg);
            json.put("exception_stack", exception_stack);
            json.put("event_routing", event_routing);
            json.put("event_filter", event_filter);
            json.put("event_original", event_original);
            // A null stack writes no key at all, while an empty array still writes [], so the two
            // stay distinct after a round trip.
            if (routing_stack != null) {
                JSONArray stack = new JSONArray();
                for (RoutingStack item : routing_stack) {
                    stack.put(item.toJSON());
                }
                json.put("routing_stack", stack);
            }
            // toString(2) indents two spaces per level; the form without arguments puts no
            // whitespace between tokens and is what gets stored.
            return format ? json.toString(2) : json.toString();
        } catch (JSONException e) {
            // An empty string stands for a record that could not be serialised; SaveEventTask
            // passes this result to insertEvent as it is.
            return "";
        }
    }

    @Override
    public String toString() {
        // toString returns the stored form, so string concatenation and logging show the one-line
        // JSON.
        return toJSON(false);
    }

    /**
     * strict: server_action and time_stamp must be present, as in every record the SDK writes.
     */
    public static RecordItemElem ParseJSON(String text, boolean strict) throws JSONException {
        JSONObject json = new JSONObject(text);
        if (strict) {
            // The values are read only so that getString and getLong throw when a key is missing
            // or time_stamp is not numeric; the results are discarded.
            json.getString("server_action");
            json.getLong("time_stamp");
        }
        RecordItemElem item = new RecordItemElem();
        // Without strict, a record that lacks server_action parses with a null action and is
        // written back without that key.
        if (json.has("server_action")) {
            try {
                item.server_action = EventActionType.valueOf(json.getString("server_action"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown server_action " + json.getString("server_action"));
            }
        }
        // optLong gives 0 for a missing or non-numeric time_stamp.
        item.time_stamp = json.optLong("time_stamp");
        // The null fallback keeps an absent key null, matching toJSON, which left null fields out;
        // the one-argument optString would return "" instead.
        item.uid_uid = json.optString("uid_uid", null);
        item.uid_sid = json.optString("uid_sid", null);
        item.uid_login = json.optBoolean("uid_login");
        item.uid_phonenumber = json.optString("uid_phonenumber", null);
        item.device_os = json.optString("device_os", null);
        item.device_os_ver = json.optString("device_os_ver", null);
        item.device_resolution = json.optString("device_resolution", null);
        if (json.has("device_batterystatus")) {
            // An unknown name here makes valueOf throw IllegalArgumentException, which is not
            // converted as it is for server_action.
            item.device_batterystatus = BatteryStatusType.valueOf(json.getString("device_batterystatus"));
        }
        item.device_batterypercent = json.optInt("device_batterypercent");
        item.device_sensorchange = json.optBoolean("device_sensorchange");
        // A missing coordinate reads as 0, the same value a record without a location writes.
        item.location_longitude = json.optDouble("location_longitude", 0);
        item.location_latitude = json.optDouble("location_latitude", 0);
        item.location_city = json.optString("location_city", null);
        item.location_country = json.optString("location_country", null);
        item.appmeta_appname = json.optString("appmeta_appname", null);
        item.appmeta_appver = json.optString("appmeta_appver", null);
        item.appmeta_channel = json.optString("appmeta_channel", null);
        item.sdk_version = json.optString("sdk_version", null);
        if (json.has("session_sessiontype")) {
            item.session_sessiontype = SessionTypeEnum.valueOf(json.getString("session_sessiontype"));
        }
        item.session_duration = json.optLong("session_duration");
        item.session_appname3rd = json.optString("session_appname3rd", null);
        item.pageinfo_parentpage = json.optString("pageinfo_parentpage", null);
        item.pageinfo_currentpage = json.optString("pageinfo_currentpage", null);
        item.pageinfo_topage = json.optString("pageinfo_topage", null);
        item.pageinfo_starttime = json.optLong("pageinfo_starttime");
        item.pageinfo_endtime = json.optLong("pageinfo_endtime");
        item.pageinfo_duration = json.optLong("pageinfo_duration");
        item.pageinfo_jumptype = json.optInt("pageinfo_jumptype");
        item.pageinfo_md5 = json.optString("pageinfo_md5", null);
        item.requestinfo_schema = json.optString("requestinfo_schema", null);
        item.requestinfo_domain = json.optString("requestinfo_domain", null);
        item.requestinfo_url = json.optString("requestinfo_url", null);
        item.requestinfo_method = json.optString("requestinfo_method", null);
        item.requestinfo_code = json.optInt("requestinfo_code");
        // Stored counts come back as they are, so rows stored with counts 1, 0 and 3 merge to a
        // count of 4 in MoveEventTask.
        item.requestinfo_count = json.optInt("requestinfo_count");
        item.requestinfo_reqsize = json.optLong("requestinfo_reqsize");
        item.requestinfo_ressize = json.optLong("requestinfo_ressize");
        item.requestinfo_ttfb = json.optLong("requestinfo_ttfb");
        item.requestinfo_time = json.optLong("requestinfo_time");
        item.requestinfo_ts = json.optLong("requestinfo_ts");
        item.requestinfo_serverip = json.optString("requestinfo_serverip", null);
        item.requestinfo_clientip = json.optString("requestinfo_clientip", null);
        item.exception_class = json.optString("exception_class", null);
        item.exception_msg = json.optString("exception_msg", null);
        item.exception_stack = json.optString("exception_stack", null);
        item.event_routing = json.optString("event_routing", null);
        item.event_filter = json.optString("event_filter", null);
        item.event_original = json.optString("event_original", null);
        // optJSONArray returns null when the key is absent or is not an array, and the record then
        // keeps a null stack, which toJSON again omits.
        JSONArray stack = json.optJSONArray("routing_stack");
        if (stack != null) {
            // The array has exactly as many slots as the JSON array has elements, and they stay in
            // the same order.
            item.routing_stack = new RoutingStack[stack.length()];
            for (int i = 0; i < stack.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which fails
                // the whole parse rather than skipping that element.
                item.routing_stack[i] = RoutingStack.ParseJSON(stack.getJSONObject(i));
            }
        }
        return item;
    }
}
