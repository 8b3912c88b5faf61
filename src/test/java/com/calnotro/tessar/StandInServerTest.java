/*
 * Runs stubs/TelemetryServer.java in a child JVM on a free port, points the SDK at it through the
 * tessar.server property, and waits for the upload timer to post the setup record. That server
 * appends each post to a file as the path, a tab, then the decrypted JSON. The test then checks
 * that the setup row is deleted locally after the ok reply and that an undecryptable body is
 * answered with code 1.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.net.NetUrlConstants;
import com.calnotro.tessar.net.NetUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The example app's start, with stubs/TelemetryServer.java running and tessar.server pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StandInServerTest {
    /**
     * Shared by the class, started once before all tests and destroyed after them.
     */
    private static Process server;
    private static final File RECORDS = new File("target/stand-in-records.jsonl");

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 and closing the socket picks a free port for the child to listen on.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Old records are deleted so the wait below sees only this run's posts.
        RECORDS.delete();
        // The java launcher under java.home runs the single source file directly; stderr is merged
        // into stdout so the one reader below sees both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TelemetryServer.java",
                Integer.toString(port), RECORDS.getPath()).redirectErrorStream(true).start();
        // the first line says it is listening
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Set only after the child reports it is listening, so no post is sent to a closed port.
        System.setProperty("tessar.server", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopStandIn() {
        System.clearProperty("tessar.server");
        // Clears the override and ends the child JVM so it does not outlive the test run.
        server.destroy();
    }

    @Test
    public void uploadTimerPostsSetupAndDeletesItOnOk() throws Exception {
        // the timer's first run is 1 s after init; the next one a minute later
        TestUtil.await(70, () -> RECORDS.exists() && new String(Files.readAllBytes(RECORDS.toPath()), "UTF-8")
                .contains("\"appmeta_channel\":\"" + ExampleApp.CHANNEL + "\""));
        // 70 s covers the timer's first run and one more a minute later, in case the first is
        // missed.
        String records = new String(Files.readAllBytes(RECORDS.toPath()), "UTF-8");
        // The first line in the file must be the setup post to /plumber/statis/.
        assertTrue(records, records.startsWith("/plumber/statis/\t{\"server_action\":\"setup\""));
        // The setup row leaves the local table only after the ok reply, so an empty result shows
        // the delete happened.
        TestUtil.await(() -> TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "setup").isEmpty());

        // a body it can't decrypt is answered with a failure code
        assertEquals("{\"code\":1}", NetUtils.post(NetUrlConstants.EVENT_URL, "not encrypted"));
    }
}
