/*
 * Collects the fields of a passport event through setters, and toJson turns them into a JSON
 * object string whose keys are the field names. There are no getters, so that string is the only
 * way the values leave the object. Object fields that are still null are left out of the output.
 * The int and long fields always appear, as 0 when never set.
 */
package com.calnotro.tessar.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通行证事件，JSON 的 key 与字段名相同
 */
public class PassportItemModel {
    private String session_sessiontype;
    private String event;
    private String event_original;
    // 第一次启动事件之前不设置
    private Long event_duration;
    private String uid_uid;
    private String uid_sid;
    private String device_os;
    private String device_sim_number;
    private String network_signal;
    private String network_mnc;
    private String appmeta_appver;
    private String sdk_version;
    private int is_passport;
    private String lunarhookpass;
    private String ua;
    private long time_stamp;

    public void setSession_sessiontype(String session_sessiontype) {
        this.session_sessiontype = session_sessiontype;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setEvent_original(String event_original) {
        this.event_original = event_original;
    }

    /**
     * The primitive argument is autoboxed, so after any call the key is written, even for 0, and
     * it cannot be set back to null.
     */
    public void setEvent_duration(long event_duration) {
        this.event_duration = event_duration;
    }

    public void setUid_uid(String uid_uid) {
        this.uid_uid = uid_uid;
    }

    public void setUid_sid(String uid_sid) {
        this.uid_sid = uid_sid;
    }

    public void setDevice_os(String device_os) {
        this.device_os = device_os;
    }

    public void setDevice_sim_number(String device_sim_number) {
        this.device_sim_number = device_sim_number;
    }

    public void setNetwork_signal(String network_signal) {
        this.network_signal = network_signal;
    }

    public void setNetwork_mnc(String network_mnc) {
        this.network_mnc = network_mnc;
    }

    public void setAppmeta_appver(String appmeta_appver) {
        this.appmeta_appver = appmeta_appver;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setIs_passport(int is_passport) {
        this.is_passport = is_passport;
    }

    public void setlunarhookpass(String lunarhookpass) {
        this.lunarhookpass = lunarhookpass;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    // 未设置的字段不写入
    public String toJson() {
        // JSONObject.put throws only for a null key or a non-finite double, and none of these puts
        // has either, so the catch is not reached here.
        JSONObject json = new JSONObject();
        try {
            json.put("session_sessiontype", session_sessiontype);
            json.put("event", event);
            json.put("event_original", event_original);
            // put with a null value removes the key instead of writing null, which is how unset
            // fields disappear from the output.
            json.put("event_duration", event_duration);
            json.put("uid_uid", uid_uid);
            json.put("uid_sid", uid_sid);
            json.put("device_os", device_os);
            json.put("device_sim_number", device_sim_number);
            json.put("network_signal", network_signal);
            json.put("network_mnc", network_mnc);
            json.put("appmeta_appver", appmeta_appver);
            json.put("sdk_version", sdk_version);
            json.put("is_passport", is_passport);
            json.put("lunarhookpass", lunarhookpass);
            json.put("ua", ua);
            json.put("time_stamp", time_stamp);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
