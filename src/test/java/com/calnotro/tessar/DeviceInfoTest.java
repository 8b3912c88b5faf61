/*
 * Checks that user, location, battery and sensor state given to the SDK ends up on the next stored
 * record, and that the SDK's log switch controls what SensorDataEvent logs. The first test sets
 * every value, lets the main looper deliver a battery broadcast and feeds two accelerometer
 * readings. It then sends an exception and polls the crash database until that record appears. The
 * second test toggles Tessar.enableLog around a sensor event and reads the log lines Robolectric
 * captured under the SensorDataEvent tag.
 */
package com.calnotro.tessar;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Looper;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.sensor.SensorDataEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class DeviceInfoTest {

    /**
     * Hands one reading, with only the z axis set, straight to the SensorDataEvent singleton, so
     * no sensor registration or sensor manager is involved.
     */
    private static void accelerometer(float z) {
        SensorDataEvent.getInstance().onSensorChanged(SensorEventBuilder.newBuilder(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, z}).build());
    }

    @Test
    public void userAndDeviceInfoGoOnTheNextRecord() throws Exception {
        // Waits until init has stored its setup record and date before any value is set, so init's
        // background start has finished first.
        TestUtil.awaitInit();
        Tessar.set_uid_uid("user-7");
        Tessar.setUidLogin(true);
        Tessar.setUidPhoneNumber("555-0100");
        Tessar.setLocationInfo(121.5, 31.25, "Shanghai", "CN");
        // Level 57 of scale 100, so the record's battery percent is expected to be 57 and its
        // status the charging one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57)
                .putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        // Robolectric queues broadcasts on the main looper; idling it delivers the battery change
        // before the exception record is built.
        shadowOf(Looper.getMainLooper()).idle();
        // Two readings whose z differs, 9.8 then 9.6, come before the record, which is then
        // expected to carry device_sensorchange true.
        accelerometer(9.8f);
        accelerometer(9.6f);

        Tessar.SendException("info", false);
        // The record is written off the calling thread into the crash database's event table, so
        // the test polls until an exception row exists.
        TestUtil.await(() -> !TestUtil.rows(DbHelper.getCrashInstance(), DbConstants.TABLE_NAME_EVENT, "exception").isEmpty());
        JSONObject record = TestUtil.rows(DbHelper.getCrashInstance(), DbConstants.TABLE_NAME_EVENT, "exception").get(0);
        assertEquals("user-7", record.getString("uid_uid"));
        assertTrue(record.getBoolean("uid_login"));
        assertEquals("555-0100", record.getString("uid_phonenumber"));
        assertEquals(121.5, record.getDouble("location_longitude"), 0);
        assertEquals(31.25, record.getDouble("location_latitude"), 0);
        assertEquals("Shanghai", record.getString("location_city"));
        assertEquals("CN", record.getString("location_country"));
        assertEquals(57, record.getInt("device_batterypercent"));
        assertEquals("BatteryStatusCharging", record.getString("device_batterystatus"));
        assertTrue(record.getBoolean("device_sensorchange"));
    }

    @Test
    public void logSwitchTurnsTheSdkLogOnAndOff() {
        Tessar.enableLog(false);
        accelerometer(1);
        // With logging off, a sensor event leaves no captured line under the SensorDataEvent tag.
        assertTrue(ShadowLog.getLogsForTag("SensorDataEvent").isEmpty());
        Tessar.enableLog(true);
        accelerometer(1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SensorDataEvent");
        assertTrue(logs.size() > 0);
        assertTrue(logs.get(0).msg.startsWith("onSensorChanged: Sensor.TYPE_ACCELEROMETER"));
        // Leaves logging off again, the state this test started from.
        Tessar.enableLog(false);
    }
}
