/*
 * Checks that ExampleApp's init stores a setup record carrying the app's channel, its device id as
 * uid, the app name and the SDK version, polling because the record is stored on a background
 * thread.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class TessarInitTest {

    @Test
    public void initStoresSetupRecordWithChannelAndUid() throws Exception {
        TestUtil.await(() -> !TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "setup").isEmpty());
        JSONObject setup = TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "setup").get(0);
        assertEquals(ExampleApp.CHANNEL, setup.getString("appmeta_channel"));
        assertEquals(ExampleApp.DEVICE_ID, setup.getString("uid_uid"));
        assertEquals("ExampleApp", setup.getString("appmeta_appname"));
        // The SDK version is compared as a literal string.
        assertEquals("2.6.6", setup.getString("sdk_version"));
    }
}
