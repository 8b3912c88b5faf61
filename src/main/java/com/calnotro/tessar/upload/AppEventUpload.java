/*
 * Uploads the queued rows of one DbHelper table to one URL. run skips a call made within 10 s of
 * the previous call. It then loads every row and purges leading rows older than 24 hours from both
 * the list and the table. The remaining rows are joined with newlines, encrypted and posted in one
 * request. The same number of rows is deleted only when the reply parses with the OK code. The
 * count-based deletes rely on rows coming back oldest first, matching the end that deleteOldEvent
 * removes from.
 */
package com.calnotro.tessar.upload;

import android.text.TextUtils;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.CommonResp;
import com.calnotro.tessar.model.ErrorCode;
import com.calnotro.tessar.model.RecordItemElem;
import com.calnotro.tessar.net.NetUtils;
import com.calnotro.tessar.utils.EncriptUtils;

import java.util.List;

import org.json.JSONException;

public class AppEventUpload {

    private static final String TAG             = "AppEventUploadTask";
    /**
     * 86,400,000 ms, the age after which a row is purged.
     */
    private static final long ONE_DAYS          = 1000 * 60 * 60 * 24;

    private String             mUrl;
    private DbHelper           mDbHelper;
    /**
     * Starts at 0, so the first call always passes the throttle. It is updated on every call,
     * including skipped ones.
     */
    private long               mLastTime;

    public AppEventUpload(DbHelper dbHelper, String url) {
        mDbHelper = dbHelper;
        mUrl = url;
    }

    public synchronized void run() {
        try {
            LogPrint.Debug_Print(TAG, "EventUploader run");
            long recordTime = System.currentTimeMillis();
            long period = recordTime - mLastTime;
            mLastTime = recordTime;
            // 每次上报间隔至少10s
            if (period <= 10 * 1000) {
                return;
            }
            // 获取等待的请求
            List<String> requestList = mDbHelper.getAllEvents(DbConstants.TABLE_NAME_EVENT);
            if (requestList == null || requestList.size() == 0) {
                return;
            }

            // 检查是否有过期数据， 超过24小时过期
            long currentTime = System.currentTimeMillis();
            int hitCount;
            // The scan stops at the first row younger than 24 hours; rows that fail to parse count
            // as expired. Example: ages [30 h, 25 h, 1 h, 40 h] give hitCount 2, and the 40 h row
            // is kept because it comes after a fresh one.
            for (hitCount = 0; hitCount < requestList.size(); hitCount++) {
                try {
                    RecordItemElem recordItemElem = RecordItemElem.ParseJSON(requestList.get(hitCount), false);
                    if (recordItemElem.getTime_stamp() + ONE_DAYS > currentTime) {
                        break;
                    }
                } catch (JSONException e) {
                }
            }

            // 删除过期, 顺序排序
            if (hitCount > 0) {
                // The same count is removed from the front of the in-memory list, so the list
                // matches the rows left in the table.
                for (int k = 0; k < hitCount; k++) {
                    requestList.remove(0);
                }
                mDbHelper.deleteOldEvent(DbConstants.TABLE_NAME_EVENT, hitCount);
            }

            if (requestList == null || requestList.size() == 0) {
                return;
            }

            LogPrint.Debug_Print(TAG, "events.size() : " + requestList.size());

            String itemListJsonStr = getRecordItemListReq(requestList);
            // If the post throws, the outer catch logs it and the rows stay for the next run.
            String resultStr = NetUtils.post(mUrl, EncriptUtils.AESEncript(itemListJsonStr));
            if (!TextUtils.isEmpty(resultStr)) {
                try {
                    CommonResp commonResp = CommonResp.ParseJSON(resultStr, false);
                    // An empty reply, a non-OK code or unparseable JSON keeps every row for a
                    // later retry.
                    if (commonResp != null && commonResp.getCode() == ErrorCode.OK.getNumber()) {
                        // 上报成功之后 批量删除本地数据
                        mDbHelper.deleteOldEvent(DbConstants.TABLE_NAME_EVENT, requestList.size());
                    }
                } catch (JSONException e) {
                    LogPrint.Error_Print(TAG, "JSONException : " + e);
                }
            }
        } catch (Exception e) {
            LogPrint.Error_Print(TAG, "Exception : " + e);
        }
    }

    /**
     * Example: ["a", "b"] becomes "a\nb". The list must be non-empty: with no rows, lastIndexOf
     * returns -1 and substring throws. run returns before this point when the list is empty.
     */
    public String getRecordItemListReq(List<String> events) {
        StringBuilder recordItemStrBuilder = new StringBuilder();
        if (null != events) {
            for (String recordItemElem : events) {
                LogPrint.Debug_Print(TAG, "EventRecordItem: " + recordItemElem);
                recordItemStrBuilder.append(recordItemElem + "\n");
            }
        }
        String recordItemStr = recordItemStrBuilder.toString();
        recordItemStr = recordItemStr.substring(0, recordItemStr.lastIndexOf("\n"));
        return recordItemStr;
    }

}
