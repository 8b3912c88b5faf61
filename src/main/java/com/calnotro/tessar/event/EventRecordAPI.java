/*
 * Builds analytics events (setup, session, page, network and crash records) as RecordItemElem
 * objects. It hands all but crashes to SaveEventTask; crashes go to the crash database or are
 * posted over the network. recordInitEvent sets the device id, channel and app name that later
 * events copy. Session events check a stored date and re-record the setup event on the first
 * session event of each new day. Flags decide whether page, HTTP and crash events are recorded at
 * all.
 */
package com.calnotro.tessar.event;

import android.text.TextUtils;

import com.calnotro.tessar.AppStartType;
import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.AppOpenType;
import com.calnotro.tessar.model.EventActionType;
import com.calnotro.tessar.model.RecordItemElem;
import com.calnotro.tessar.model.SessionTypeEnum;
import com.calnotro.tessar.net.NetUtils;
import com.calnotro.tessar.utils.EncriptUtils;
import com.calnotro.tessar.utils.LocationUtil;
import com.calnotro.tessar.utils.PreferenceUtil;

import java.text.SimpleDateFormat;

public class EventRecordAPI {

    /**
     * One day in milliseconds, 86,400,000, used to cap session durations.
     */
    private static final long ONE_DAYS = 24 * 60 * 60 * 1000L;
    private static final String DATE = "date";
    private static final String MD5 = "md5";
    private static EventRecordAPI instance;
    // 手动配置
    private boolean enableRecordPage = false;
    private boolean enableRecordHttp = false;
    // 默认开启异常捕获
    private boolean enableRecordCrash = true;
    /**
     * Requests with a requestinfo_time at or above this value, in the same unit, are always kept
     * as separate events.
     */
    private long httpTimeLimit = 1000L;

    private final SaveEventTask mSaveEventTask;

    // 应用信息
    private volatile String mDeviceId        = null;
    private volatile String mChannel         = null;
    private volatile String mAppName         = null;

    private volatile boolean uidLogin        = false;
    private volatile LocationUtil.LocationInfo locationInfo;
    private volatile String uidPhoneNumber;

    /**
     * True until the first recordAppStart. It marks that first session after process start as ff
     * and later ones as ef.
     */
    private boolean mIsProcessStart = true;

    private EventRecordAPI() {
        mSaveEventTask = new SaveEventTask();
    }

    public static EventRecordAPI getInstance() {
        if (instance == null) {
            synchronized (EventRecordAPI.class) {
                if (instance == null) {
                    instance = new EventRecordAPI();
                }
            }
        }
        return instance;
    }

    public void setEnableRecordPage(boolean enable) {
        this.enableRecordPage = enable;
    }

    public void setEnableRecordHttp(boolean enable) {
        this.enableRecordHttp = enable;
    }

    public void setHttpTimeLimit(long time) {
        this.httpTimeLimit = time;
    }


    public boolean isEnableRecordCrash() {
        return enableRecordCrash;
    }

    public void setEnableRecordCrash(boolean enableRecordCrash) {
        this.enableRecordCrash = enableRecordCrash;
    }

    /// uid是否登录
    public boolean isUidLogin() {
        return uidLogin;
    }

    /**
     * Sets only the device id, the same field recordInitEvent sets.
     */
    public void setUid_Uid(String uidinfo) {
        mDeviceId = uidinfo;
    }

    public void setUidLogin(boolean uidLogin) {
        this.uidLogin = uidLogin;
    }

    /// 当前经纬度
    public LocationUtil.LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(LocationUtil.LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getUidPhoneNumber() {
        return uidPhoneNumber;
    }

    public void setUidPhoneNumber(String uidPhoneNumber) {
        this.uidPhoneNumber = uidPhoneNumber;
    }
    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getChannel() {
        return mChannel;
    }

    /**
     * Queues a setup event and stores the three values for later events. It then updates the
     * stored date, so session events on the same day don't repeat the setup event.
     */
    public void recordInitEvent(String channel, String deviceId, String appName){

        RecordItemElem appDeviceInfo = new RecordItemElem();
        appDeviceInfo.setServer_action(EventActionType.setup);
        appDeviceInfo.setUid_uid(deviceId);
        mDeviceId = deviceId;
        appDeviceInfo.setAppmeta_channel(channel);
        mChannel = channel;
        mAppName = appName;
        appDeviceInfo.setTime_stamp(System.currentTimeMillis());
        mSaveEventTask.putEvent(appDeviceInfo);

        recordDayDeviceEvent();
    }

    /**
     * The duration is turned into whole seconds and capped at one day. For example, 90,500 ms
     * gives 90, and two days gives 86400. The event is stamped with startTime, not the current
     * time.
     */
    public void recordAppStart(long startTime, long duration){
        if (recordDayDeviceEvent()){
            recordInitEvent(mChannel, mDeviceId, mAppName);
        }

        RecordItemElem appSessionInfo = new RecordItemElem();
        appSessionInfo.setServer_action(EventActionType.session);
        // 冷启动启动
        if(mIsProcessStart){
            appSessionInfo.setSession_sessiontype(SessionTypeEnum.ff);
            mIsProcessStart = false;
        }
        // 热启动启动
        else {
            appSessionInfo.setSession_sessiontype(SessionTypeEnum.ef);
        }

        // Only a third-party start gets an appname3rd value, the fixed string "default".
        if(AppStartType.get().equals(AppOpenType.ThirdPartyAppStartType)){
            appSessionInfo.setSession_appname3rd("default");
        }

        if(duration < ONE_DAYS){
            appSessionInfo.setSession_duration(duration / 1000);
        }else{
            // 24h * 60 * 60
            appSessionInfo.setSession_duration(ONE_DAYS / 1000);
        }

        appSessionInfo.setUid_uid(mDeviceId);
        appSessionInfo.setAppmeta_channel(mChannel);
        appSessionInfo.setTime_stamp(startTime);
        mSaveEventTask.putEvent(appSessionInfo);
    }

    /**
     * Records a bg session with the same one-day cap, stamped with stopTime. AppStartType is reset
     * first, so the next recordAppStart reads whatever start type is set after this stop.
     */
    public void recordAppStop(long duration, long stopTime){
        if (recordDayDeviceEvent()){
            recordInitEvent(mChannel, mDeviceId, mAppName);
        }
        // 重置
        AppStartType.reset();

        RecordItemElem appSessionInfo = new RecordItemElem();
        appSessionInfo.setServer_action(EventActionType.session);
        appSessionInfo.setSession_sessiontype(SessionTypeEnum.bg);
        if(duration < ONE_DAYS){
            appSessionInfo.setSession_duration(duration / 1000);
        }
        else{
            // 24h * 60 * 60
            appSessionInfo.setSession_duration(ONE_DAYS / 1000);
        }

        appSessionInfo.setUid_uid(mDeviceId);
        appSessionInfo.setAppmeta_channel(mChannel);
        appSessionInfo.setTime_stamp(stopTime);
        mSaveEventTask.putEvent(appSessionInfo);
    }

    /**
     * Copies only the page fields from the input into a new record. It adds the md5 stored in
     * preferences and the current time, so other fields of the input are dropped.
     */
    public void recordAppPage(RecordItemElem appPageInfo){
        if (!enableRecordPage) {
            return;
        }

        RecordItemElem pageInfo = new RecordItemElem();
        pageInfo.setServer_action(EventActionType.page);
        pageInfo.setPageinfo_parentpage(appPageInfo.getPageinfo_parentpage());
        pageInfo.setPageinfo_topage(appPageInfo.getPageinfo_topage());
        pageInfo.setPageinfo_currentpage(appPageInfo.getPageinfo_currentpage());
        pageInfo.setPageinfo_starttime(appPageInfo.getPageinfo_starttime());
        pageInfo.setPageinfo_endtime(appPageInfo.getPageinfo_endtime());
        pageInfo.setPageinfo_duration(appPageInfo.getPageinfo_duration());
        pageInfo.setPageinfo_jumptype(appPageInfo.getPageinfo_jumptype());

        String localMd5 = PreferenceUtil.getFromDefault(AppUtil.getApplicationContext(), MD5);
        pageInfo.setPageinfo_md5(localMd5);

        pageInfo.setTime_stamp(System.currentTimeMillis());

        LogPrint.Debug_Print("AppPageInfo", pageInfo.toString());
        mSaveEventTask.putEvent(pageInfo);
    }


    /**
     * Changes the passed object itself. For example, with the default limit of 1000, code 200 and
     * time 300 go to putTempEvent, while code 0, code 404 or time 1500 go to putEvent.
     */
    public void recordAppHttp(RecordItemElem appRequestInfo){
        if (!enableRecordHttp) {
            return;
        }

        appRequestInfo.setRequestinfo_count(1);
        appRequestInfo.setServer_action(EventActionType.net);
        appRequestInfo.setTime_stamp(System.currentTimeMillis());

        if(appRequestInfo.getRequestinfo_code() > 0
                && appRequestInfo.getRequestinfo_code() < 400
                && appRequestInfo.getRequestinfo_time() < httpTimeLimit){

            LogPrint.Debug_Print("recordMergedAppHttp", appRequestInfo.toString());
            mSaveEventTask.putTempEvent(appRequestInfo);
        }else{
            mSaveEventTask.putEvent(appRequestInfo);
            LogPrint.Debug_Print("recordAppHttp", appRequestInfo.toString());
        }
    }

    /**
     * Skipped when crash recording is off. With noDb, the encrypted record is posted first and
     * stored only when the post fails (an empty response). Otherwise it is stored directly.
     */
    public void recordAppCrash(String exceptionClass, String exceptionMsg, String stack, boolean noDb){

        if (!enableRecordCrash) {
            return;
        }
        RecordItemElem crashInfo = new RecordItemElem();
        crashInfo.setServer_action(EventActionType.exception);
        crashInfo.setException_class(exceptionClass);
        crashInfo.setException_msg(exceptionMsg);
        crashInfo.setException_stack(stack);

        crashInfo.setUid_uid(mDeviceId);
        crashInfo.setAppmeta_channel(mChannel);
        crashInfo.setTime_stamp(System.currentTimeMillis());

        EventUtil.updateEvent(crashInfo);
        if (noDb) {
            String exceptionInfo = NetUtils.post("https://crash-report.example/plumber/exception/",
                    EncriptUtils.AESEncript(crashInfo.toString()));
            if (TextUtils.isEmpty(exceptionInfo)) {
                // The post returned an empty response, so the record is kept in the crash database
                // instead.
                DbHelper.getCrashInstance().insertEvent(DbConstants.TABLE_NAME_EVENT, crashInfo.toString());
            }
        }else{
            DbHelper.getCrashInstance().insertEvent(DbConstants.TABLE_NAME_EVENT, crashInfo.toString());
        }
    }

    /**
     * Compares today's yyyy-MM-dd date on the device clock with the one stored under "date". When
     * they differ, it stores today's date and returns true. Synchronized, so two concurrent
     * callers cannot both see a new day.
     */
    private synchronized boolean recordDayDeviceEvent() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormat.format(System.currentTimeMillis());
        LogPrint.Debug_Print("recordDayDeviceEvent", date);

        String localDate = PreferenceUtil.getFromDefault(AppUtil.getApplicationContext(), DATE);
        if (!localDate.equals(date)) {
            PreferenceUtil.setToDefault(AppUtil.getApplicationContext(), DATE, date);
            return true;
        }
        return false;
    }
}
