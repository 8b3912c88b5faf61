/*
 * Stamps a record with the current device id, login state and phone number, OS version, screen
 * resolution, battery state, sensor flag, location, app name, app version and SDK version,
 * overwriting whatever those fields held. Every value is read live at the moment the method runs.
 * SaveEventTask therefore calls it on its worker thread just before the record is written.
 */
package com.calnotro.tessar.event;

import android.os.Build;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.BuildConfig;
import com.calnotro.tessar.battery.BatteryReceiver;
import com.calnotro.tessar.model.RecordItemElem;
import com.calnotro.tessar.sensor.SensorDataEvent;
import com.calnotro.tessar.utils.DeviceUtils;
import com.calnotro.tessar.utils.LocationUtil;

/**
 * Fills the device, app and user fields that every stored record carries.
 */
public class EventUtil {

    public static void updateEvent(RecordItemElem item) {
        EventRecordAPI api = EventRecordAPI.getInstance();
        item.setUid_sid(DeviceUtils.getDeviceId());
        item.setUid_login(api.isUidLogin());
        item.setUid_phonenumber(api.getUidPhoneNumber());

        item.setDevice_os("android");
        // The API level is stored as text, for example 30 becomes "30".
        item.setDevice_os_ver(Integer.toString(Build.VERSION.SDK_INT));
        item.setDevice_resolution(DeviceUtils.getScreenResolution());
        item.setDevice_batterystatus(BatteryReceiver.getBatteryStatus());
        item.setDevice_batterypercent(BatteryReceiver.getPercent());
        item.setDevice_sensorchange(SensorDataEvent.getInstance().isSensorDataChange());

        // When no location is known the four location fields keep their previous values; on a new
        // record that means 0 coordinates and a null city and country.
        LocationUtil.LocationInfo locationInfo = api.getLocationInfo();
        if (locationInfo != null) {
            item.setLocation_longitude(locationInfo.getLongitude());
            item.setLocation_latitude(locationInfo.getLatitude());
            item.setLocation_city(locationInfo.getCity());
            item.setLocation_country(locationInfo.getCountry());
        }

        item.setAppmeta_appname(api.getAppName());
        item.setAppmeta_appver(AppUtil.getVersionName());
        item.setSdk_version(BuildConfig.SDK_VERSION);
    }
}
