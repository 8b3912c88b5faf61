/*
 * Records failed OkHttp calls. intercept runs the rest of the chain, and when that throws, it maps
 * the exception type to a failure code, hands the details to writeLog and rethrows the same
 * exception, so the caller sees no change. writeLog builds a RecordItemElem from the request and
 * the time elapsed since the call began, and passes it to EventRecordAPI. Exceptions for which
 * ReadOrWriteSuppressed.haveRWSuppressed is true are rethrown without a record. RecordHttpSession
 * calls addSuppressed on the exceptions it records itself.
 */
package com.calnotro.tessar.intercept;

import android.text.TextUtils;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.exception.ReadOrWriteSuppressed;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.RecordItemElem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class RecordHttpConnectFail implements Interceptor {
    private static final String TAG = "HttpConnectFail";
    
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Taken before proceeding, so the recorded time covers the whole downstream chain up to
        // the failure.
        long ts = System.currentTimeMillis();
        try {
            return chain.proceed(chain.request());
        } catch (UnknownHostException e) {
            // An exception already marked through ReadOrWriteSuppressed is passed on without a
            // second record; the same check opens every clause below.
            if (ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "ReadOrWriteException" + e);
                throw e;
            }
            LogPrint.Debug_Print(TAG, "UnknownHostException" + e);
            writeLog(chain, ts, 1002);
            throw e;
        } catch (SocketTimeoutException | SocketException e) {
            // Timeouts land here and not in the InterruptedIOException clause below, because
            // SocketTimeoutException extends InterruptedIOException and this clause comes first.
            if (ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "ReadOrWriteException" + e);
                throw e;
            }
            LogPrint.Debug_Print(TAG, "SocketTimeoutException |SocketException" + e);
            writeLog(chain, ts, 1003);
            throw e;
        } catch (SSLException e) {
            if (ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "ReadOrWriteException" + e);
                throw e;
            }
            LogPrint.Debug_Print(TAG, "SSLException" + e);
            writeLog(chain, ts, 1004);
            throw e;
        } catch (InterruptedIOException e) {
            if (ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "ReadOrWriteException" + e);
                throw e;
            }
            // Only interruptions other than socket timeouts reach this clause; they share code
            // 1001 with canceled calls.
            LogPrint.Debug_Print(TAG, "InterruptedIOException" + e);
            writeLog(chain, ts, 1001);
            throw e;
        } catch(IOException e) {
            if (ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "ReadOrWriteException" + e);
                throw e;
            }
            // The message may be null, hence the check; a message containing "Canceled" gets 1001,
            // and any other IOException gets 0.
            String err = e.getMessage();
            if (err != null && err.contains("Canceled")) {
                LogPrint.Debug_Print(TAG, "Canceled Exception" + e);
                writeLog(chain, ts, 1001);
            } else {
                LogPrint.Debug_Print(TAG, "undefine Exception" + e);
                writeLog(chain, ts, 0);
            }
            throw e;
        }

    }

    /**
     * Records the failure with its code. The elapsed time runs from ts to now.
     */
    private void writeLog(Chain chain, long ts, int code) {
        // Any exception here is discarded, so a failure while recording never replaces the
        // exception that intercept rethrows.
        try {
            RecordItemElem appRequestInfo = new RecordItemElem();
            appRequestInfo.setRequestinfo_ts(ts);
            appRequestInfo.setRequestinfo_code(code);
            appRequestInfo.setRequestinfo_time(System.currentTimeMillis() - ts);

            if (chain.request() != null) {
                if (chain.request().url() != null) {
                    appRequestInfo.setRequestinfo_domain(chain.request().url().host());
                    appRequestInfo.setRequestinfo_schema(chain.request().url().scheme());
                    String url = chain.request().url().toString();
                    String host = chain.request().url().host();
                    int index = url.indexOf(host) + host.length();
                    String requrl = url.substring(index);
                    appRequestInfo.setRequestinfo_url(requrl);
                }
                if (chain.request().method() !=  null) {
                    appRequestInfo.setRequestinfo_method(chain.request().method());
                }
                if (chain.request().body() != null) {
                    // This is the declared size, which OkHttp gives as -1 when it is unknown.
                    appRequestInfo.setRequestinfo_reqsize(chain.request().body().contentLength());
                }
                appRequestInfo.setRequestinfo_serverip("");
                InetAddress[] netAddressList = null;
                try {
                    // The host is resolved again after the failure, on the calling thread; if this
                    // lookup fails, serverip stays as set above.
                    netAddressList = InetAddress.getAllByName(appRequestInfo.getRequestinfo_domain());
                } catch (UnknownHostException e) {
                    // An unknown host has no address; the failure is still recorded.
                }
                if (netAddressList != null) {
                    for (InetAddress netAddress : netAddressList) {
                        if (TextUtils.isEmpty(appRequestInfo.getRequestinfo_serverip())) {
                            appRequestInfo.setRequestinfo_serverip(netAddress.getHostAddress());
                        } else {
                            appRequestInfo.setRequestinfo_serverip(appRequestInfo.getRequestinfo_serverip() + ";" + netAddress.getHostAddress());
                        }
                    }
                }
                appRequestInfo.setRequestinfo_clientip(AppUtil.getLocalIpAddress());

            }
            EventRecordAPI.getInstance().recordAppHttp(appRequestInfo);
        } catch (Exception e) {
        }
    }
}
