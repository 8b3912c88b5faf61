/*
 * Reads only the integer code from a server reply and ignores every other key.
 */
package com.calnotro.tessar.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器应答: {"code": 0}
 */
public class CommonResp {
    private int code;

    public int getCode() {
        return code;
    }

    /**
     * strict: the code must be present; otherwise a missing code reads as -1, which is never OK.
     */
    public static CommonResp ParseJSON(String json, boolean strict) throws JSONException {
        JSONObject object = new JSONObject(json);
        CommonResp resp = new CommonResp();
        // getInt throws JSONException when code is absent or not numeric; optInt returns -1 in
        // both cases, and JSONObject's constructor still throws if the text itself is not a JSON
        // object.
        resp.code = strict ? object.getInt("code") : object.optInt("code", -1);
        return resp;
    }
}
