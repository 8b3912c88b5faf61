/*
 * Sends session events to a fixed HTTPS endpoint: init sends "fp", sendAppStartEvent sends "ep",
 * and sendPassportEvent sends named events. Each public method fills a PassportItemModel and
 * passes it to sendCommonEvent. That method adds device, network and app fields, posts the
 * AES-encrypted JSON, and counts success only for a response whose code equals ErrorCode.OK. The
 * static lastEvent and lastTimeStamp chain the events together. The methods are synchronized on
 * the class, so one call at a time updates that chain.
 */
package com.calnotro.tessar;

import android.content.Context;
import android.text.TextUtils;

import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.CommonResp;
import com.calnotro.tessar.model.ErrorCode;
import com.calnotro.tessar.model.PassportItemModel;
import com.calnotro.tessar.net.NetUtils;
import com.calnotro.tessar.utils.DeviceUtils;
import com.calnotro.tessar.utils.EncriptUtils;

import org.json.JSONException;

public class PassportAPI {
    private final static String TAG = "PassportAPI";
    // 服务器地址
    private static final String EVENT_URL = "https://passport.events.example";
    private static String passport_version;
    private static String lastEvent;
    private static long lastTimeStamp = 0;

    /**
     * 初始化并发送首次启动事件
     */
    public static synchronized void init(Context context,String uid_uid, String network_mnc,String sdk_version,int is_passport,String calnotroPass,String ua){
        AppUtil.init(context);
        // This version is stamped on every later event. init also gives AppUtil its context, which
        // sendCommonEvent reads, so it is meant to run before the other senders.
        passport_version = sdk_version;
        PassportItemModel passportItemModel = new PassportItemModel();
        passportItemModel.setSession_sessiontype("fp");
        sendCommonEvent(passportItemModel,uid_uid,network_mnc,is_passport,calnotroPass,ua);
    }

    public static synchronized void sendAppStartEvent(String uid_uid, String network_mnc,int is_passport,String calnotroPass, String ua){
        PassportItemModel passportItemModel = new PassportItemModel();
        passportItemModel.setSession_sessiontype("ep");
        lastEvent = "ep";
        lastTimeStamp = System.currentTimeMillis();
        sendCommonEvent(passportItemModel,uid_uid,network_mnc,is_passport,calnotroPass,ua);
    }

    public static synchronized void sendPassportEvent(String uid_uid, String network_mnc,String event,int is_passport,String calnotroPass, String ua){

        PassportItemModel passportItemModel = new PassportItemModel();
        passportItemModel.setSession_sessiontype("event");
        // The original field takes the previous event name ("ep" right after an app start), and
        // then this event becomes the previous one.
        passportItemModel.setEvent_original(lastEvent);
        lastEvent = event;
        long timeStamp = System.currentTimeMillis();
        // Duration is whole seconds since the last start or event. It stays unset on the first
        // call or when the clock has not moved forward. Example: 2,500 ms later gives 2.
        if(lastTimeStamp > 0){
            long duration = timeStamp - lastTimeStamp;
            if(duration > 0) {
                passportItemModel.setEvent_duration(duration / 1000);
            }
        }
        lastTimeStamp = timeStamp;
        passportItemModel.setEvent(event);
        sendCommonEvent(passportItemModel,uid_uid,network_mnc,is_passport,calnotroPass,ua);
    }

    private static boolean sendCommonEvent(PassportItemModel passportItemModel, String uid_uid, String network_mnc,int is_passport,String calnotroPass, String ua){
        passportItemModel.setUid_uid(uid_uid);
        passportItemModel.setUid_sid(DeviceUtils.getDeviceId());
        passportItemModel.setDevice_os("android");
        passportItemModel.setDevice_sim_number(DeviceUtils.getSerialNum(AppUtil.getApplicationContext()));
        passportItemModel.setNetwork_signal(DeviceUtils.getNetworkType());
        passportItemModel.setNetwork_mnc(network_mnc);
        passportItemModel.setAppmeta_appver(AppUtil.getVersionName());
        passportItemModel.setSdk_version(passport_version);
        passportItemModel.setIs_passport(is_passport);
        passportItemModel.setlunarhookpass(calnotroPass);
        passportItemModel.setUa(ua);
        passportItemModel.setTime_stamp(System.currentTimeMillis());
        // The post runs on the calling thread, inside the class lock. An empty result counts as
        // failure.
        String result = NetUtils.post(EVENT_URL,EncriptUtils.AESEncript(passportItemModel.toJson()));
        if(!TextUtils.isEmpty(result)){
            try {
                CommonResp commonResp = CommonResp.ParseJSON(result,false);
                // A null parse, any code other than ErrorCode.OK, or a JSONException all count as
                // failure.
                if(commonResp != null && commonResp.getCode() == ErrorCode.OK.getNumber()){
                    return true;
                }else{
                    return false;
                }
            } catch (JSONException e) {
                LogPrint.Error_Print(TAG,"JSONException : " + e);
                return false;
            }
        }else{
            return false;
        }
    }

}
