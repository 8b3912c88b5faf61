/*
 * Measures OkHttp exchanges and hands RecordItemElem records to EventRecordAPI. intercept fills in
 * the request details, wraps a request body in ListenStateRequestBody to count the bytes sent,
 * reads addresses from the connection when there is one, and then proceeds. A failure while
 * proceeding is recorded at once. A response supplies the status code and timings, and a response
 * body is wrapped in ListenStateSource, which records once the body is consumed. intercept and
 * both wrappers update the same RecordItemElem, and the exceptions they record are marked through
 * ReadOrWriteSuppressed.addSuppressed.
 */
package com.calnotro.tessar.intercept;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.exception.ReadOrWriteSuppressed;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.RecordItemElem;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class RecordHttpSession implements Interceptor {
    private static final String TAG = "RecordHttpSession";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        ListenStateRequestBody listenRequestBody = null;
        RecordItemElem appRequestInfo = new RecordItemElem();
        if (request != null) {
            if (request.url() != null) {
                appRequestInfo.setRequestinfo_domain(request.url().host());
                appRequestInfo.setRequestinfo_schema(request.url().scheme());
                String url = chain.request().url().toString();
                String host = chain.request().url().host();
                // Same slicing as in RecordHttpConnectFail: everything after the host, with the
                // port and query included.
                int index = url.indexOf(host) + host.length();
                String requrl = url.substring(index);
                appRequestInfo.setRequestinfo_url(requrl);
            }
            if (request.method() !=  null) {
                appRequestInfo.setRequestinfo_method(request.method());
            }
            if (request.body() != null) {
                appRequestInfo.setRequestinfo_reqsize(request.body().contentLength());
                listenRequestBody = new ListenStateRequestBody(request.body(), appRequestInfo);
                // The rebuilt request keeps the method and carries the counting body; it is this
                // request that goes to chain.proceed, so bytes are counted as OkHttp writes them.
                request = request.newBuilder().method(appRequestInfo.getRequestinfo_method(), listenRequestBody).build();
            }
        }
        // 1005 is a placeholder. A response overwrites it with the HTTP status, and a failure
        // before any response is recorded with it.
        appRequestInfo.setRequestinfo_code(1005);
        appRequestInfo.setRequestinfo_ts(System.currentTimeMillis());
        // OkHttp gives a connection only to network interceptors, so the addresses are filled in
        // only there; errors while reading them are ignored.
        if (chain.connection() != null) {
            Connection connection = chain.connection();
            try {
                appRequestInfo.setRequestinfo_serverip(connection.socket().getInetAddress().getHostAddress());
                appRequestInfo.setRequestinfo_clientip(AppUtil.getLocalIpAddress());
            } catch (Exception e) {
            }
        }
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // An exception already marked by a wrapper below, such as a failed body write, has
            // been recorded there; any other exception is marked and recorded with the placeholder
            // code.
            if (!ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                LogPrint.Debug_Print(TAG, "proceed" + e);
                ReadOrWriteSuppressed.addSuppressed(e);
                record(appRequestInfo);
            }
            throw e;
        }
        if (response != null) {
            // The timestamp moves to the send time, so later durations run from there; ttfb is the
            // wait for the response, e.g. sent at 1000 and received at 1250 gives 250.
            appRequestInfo.setRequestinfo_ts(response.sentRequestAtMillis());
            long ttfb = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
            appRequestInfo.setRequestinfo_ttfb(ttfb);
            appRequestInfo.setRequestinfo_code(response.code());
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                // This starts as the declared length, or -1 if unknown; ListenStateSource compares
                // its running count with it, then overwrites it with the bytes actually read.
                appRequestInfo.setRequestinfo_ressize(responseBody.contentLength());
                // The record for a response with a body is written by ListenStateSource, not here.
                // It happens once the body is read to the end, a read fails or the body is closed.
                ListenStateSource source = new ListenStateSource(responseBody.source(), appRequestInfo);
                final MediaType contentType = responseBody.contentType();
                // The replacement body keeps the declared type and length but reads through the
                // counting source, so the caller's reads drive the recording.
                response = response.newBuilder().body(ResponseBody.create(contentType, responseBody.contentLength(), Okio.buffer(source))).build();
            } else {
                // With no response body there is nothing to wait for: writeOver records with the
                // bytes actually sent as reqsize, and otherwise record writes the entry directly.
                if (listenRequestBody != null) {
                    listenRequestBody.writeOver();
                } else {
                    record(appRequestInfo);
                }
            }
        }
        return response;
    }

    /**
     * Counts bytes read from the response body and records once: on end of stream, on reaching the
     * declared length, on a read failure, or on close.
     */
    class ListenStateSource extends ForwardingSource {
        private static final String TAG = "HttpPerformance";
        private RecordItemElem mAppRequestInfo = null;
        private long totalBytesRead = 0;
        /**
         * End of stream, reaching the declared length and close can all fire for one body, so
         * isFinish lets only the first of them record.
         */
        private boolean isFinish = false;

        ListenStateSource(Source delegate, RecordItemElem appRequestInfo) {
            super(delegate);
            mAppRequestInfo = appRequestInfo;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead = 0;
            try {
                bytesRead = super.read(sink, byteCount);
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead;
                } else {
                    readOver(0);
                }
                // A body with a declared length is recorded as soon as that many bytes are read,
                // e.g. 512 declared and read as 300 then 212; with -1 declared, the count never
                // matches.
                if (totalBytesRead == mAppRequestInfo.getRequestinfo_ressize()) {
                    readOver(0);
                }
                return bytesRead;
            } catch (IOException e) {
                // A read failure replaces the HTTP status with 1005, and the exception is marked,
                // so haveRWSuppressed checks elsewhere skip it.
                readOver(1005);
                LogPrint.Debug_Print(TAG, "ListenStateSource IOException e : " + e);
                ReadOrWriteSuppressed.addSuppressed(e);
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            // A body closed before its end is recorded with the bytes read so far.
            readOver(0);
        }

        // Records the response once; a non-zero code replaces the response code
        private void readOver(int eCode) {
            if (mAppRequestInfo != null) {
                if (!isFinish) {
                    // Time runs from the send time set in intercept, so it covers sending, waiting
                    // and reading the body.
                    long recordTime = System.currentTimeMillis() - mAppRequestInfo.getRequestinfo_ts();
                    mAppRequestInfo.setRequestinfo_time(recordTime);
                    mAppRequestInfo.setRequestinfo_ressize(totalBytesRead);
                    totalBytesRead = 0;
                    if (eCode != 0) {
                        mAppRequestInfo.setRequestinfo_code(eCode);
                    }
                    EventRecordAPI.getInstance().recordAppHttp(mAppRequestInfo);
                    isFinish = true;
                }
            }
        }
    }

    /**
     * Wraps the request body so that OkHttp's writes pass through a counting sink; the content
     * type and length come unchanged from the wrapped body.
     */
    class ListenStateRequestBody extends RequestBody {
        private final RequestBody requestBody;
        private RecordItemElem mAppRequestInfo = null;
        private long totalBytesWritten = 0;
        private BufferedSink bufferedSink;

        public ListenStateRequestBody(RequestBody requestBody, RecordItemElem appRequestInfo) {
            this.requestBody = requestBody;
            this.mAppRequestInfo = appRequestInfo;
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try {
                // Each write, such as a retry's, gets its own sink.
                bufferedSink = Okio.buffer(sink(sink));
                requestBody.writeTo(bufferedSink);
                // Flushing pushes the buffered bytes through the counting sink; bytes left in the
                // buffer would be neither sent nor counted.
                bufferedSink.flush();
            }  catch (IOException e) {
                LogPrint.Debug_Print(TAG, " ListenStateRequestBody writeTo IOException e : " + e);
                // A failure of the body itself, not of the sink, is recorded here.
                if (!ReadOrWriteSuppressed.haveRWSuppressed(e)) {
                    writeOver();
                    ReadOrWriteSuppressed.addSuppressed(e);
                }
                throw e;
            }
        }

        private Sink sink(Sink sink) {
            return new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    try {
                        super.write(source, byteCount);
                        // The count grows only after the delegate write succeeds, and it is not
                        // reset between writeTo calls.
                        totalBytesWritten += byteCount;
                    }  catch (IOException e) {
                        LogPrint.Debug_Print(TAG, " ListenStateRequestBody write IOException e : " + e);
                        // The failure is recorded and marked here, so the catch in writeTo and the
                        // one around chain.proceed skip it.
                        writeOver();
                        ReadOrWriteSuppressed.addSuppressed(e);
                        throw e;
                    }
                }
            };
        }

        /**
         * Records on every call, with reqsize replaced by the bytes actually written; intercept
         * calls it for a response without a body, and the write paths call it on failure.
         */
        public void writeOver() {
            if (mAppRequestInfo != null) {
                long recordTime = System.currentTimeMillis() - mAppRequestInfo.getRequestinfo_ts();
                mAppRequestInfo.setRequestinfo_time(recordTime);
                mAppRequestInfo.setRequestinfo_reqsize(totalBytesWritten);
                EventRecordAPI.getInstance().recordAppHttp(mAppRequestInfo);
            }
        }
    }

    /**
     * Used where no wrapper will record: after a failed proceed, and for a response with no body
     * to a request with no body.
     */
    private void record(RecordItemElem appRequestInfo) {
        if (appRequestInfo != null) {
            long recordTime = System.currentTimeMillis() - appRequestInfo.getRequestinfo_ts();
            appRequestInfo.setRequestinfo_time(recordTime);
            EventRecordAPI.getInstance().recordAppHttp(appRequestInfo);
        }
    }
}
