/*
 * Sends a UTF-8 text body by HTTP POST and returns the response body as text, turning every
 * failure into null. One static method handles the whole exchange on a fresh connection. It blocks
 * the calling thread for up to the connect and read timeouts.
 */
package com.calnotro.tessar.net;

import com.calnotro.tessar.log.LogPrint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP POST of text. The JVM property tessar.server (e.g. http://127.0.0.1:8765) replaces the
 * scheme and host of every URL, keeping the path, so runs and tests post to this machine.
 */
public class NetUtils {
    private static final String TAG = "NetUtils";
    /**
     * Ten seconds in milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    // 返回应答内容，任何失败都返回 null
    public static String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            String server = System.getProperty("tessar.server");
            if (server != null && server.length() > 0) {
                url = server + new URL(url).getFile();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200, including other 2xx codes, counts as failure, and the
            // body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return result.toString("UTF-8");
        } catch (Exception e) {
            LogPrint.Error_Print(TAG, "post " + url + " : " + e);
            return null;
        } finally {
            // Runs on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
