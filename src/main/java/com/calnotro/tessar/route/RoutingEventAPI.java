/*
 * Keeps an in-memory, thread-synchronized list of routing steps and sends them as encrypted
 * telemetry records. pushRoutingEvent appends an entry holding its step index, the previous
 * entry's routing as its original, the whole seconds since that entry, and an original|routing
 * edge. It rejects a push when the list is empty and the routing is not one of two start values,
 * or when the top entry's routing is "bg". popRoutingAllEvent takes a snapshot of the list and
 * clears it, then posts the snapshot on a pool thread. popRoutingEvent posts one event record
 * without touching the list. Each record carries device and app metadata and goes to EVENT_URL; a
 * failed post is only printed.
 */
package com.calnotro.tessar.route;

import android.os.Build;
import android.text.TextUtils;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.BuildConfig;
import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.EventActionType;
import com.calnotro.tessar.model.RecordItemElem;
import com.calnotro.tessar.model.RoutingStack;
import com.calnotro.tessar.net.NetUrlConstants;
import com.calnotro.tessar.net.NetUtils;
import com.calnotro.tessar.utils.DeviceUtils;
import com.calnotro.tessar.utils.EncriptUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 路由栈事件
 *
 */
public class RoutingEventAPI {
    /**
     * Lazily created singleton; volatile so a thread that sees a non-null reference also sees the
     * fully built object.
     */
    private static volatile RoutingEventAPI instance;

    /**
     * Entries are in push order, so each entry's index equals its step. The constructor replaces
     * the list with a synchronized wrapper.
     */
    private List<RoutingStack> routingStacks = new ArrayList<RoutingStack>();
    /**
     * Cached pool: each post runs on an idle or new thread, so several posts can run at once and
     * may finish in any order.
     */
    ExecutorService threadPool;

    private RoutingEventAPI() {
        //安全
        routingStacks = Collections.synchronizedList(routingStacks);
        threadPool = Executors.newCachedThreadPool();
    }

    public static RoutingEventAPI getInstance() {
        if (instance == null) {
            synchronized (EventRecordAPI.class) {
                if (instance == null) {
                    instance = new RoutingEventAPI();
                }
            }
        }
        return instance;
    }

    //路由栈入栈方法
    public synchronized void pushRoutingEvent(String filter, String group, String routing, String eventFilter) {
        // Reports an event only when the push was accepted and eventFilter is non-empty. The top
        // entry read below is the one just added, because both push methods lock this instance and
        // the nested call re-enters the same lock.
        boolean routingOk = pushRoutingEvent(filter, group, routing);

        if (routingOk && !TextUtils.isEmpty(eventFilter)) {
            // Example: pushing routing "b" after "a" sends an event with routing b, the given
            // filter and original a.
            RoutingStack routingStack = this.routingStacks.get(this.routingStacks.size() - 1);
            this.popRoutingEvent(routingStack.getRouting(), eventFilter, routingStack.getOriginal());
        }
    }

    public synchronized boolean pushRoutingEvent(String filter, String group, String routing) {
        //判断前一条是否为Back
        if (this.routingStacks.size() == 0) {
            // On an empty list, only the routing "ef" or "ff" may start the stack; anything else,
            // including null, is dropped.
            if (TextUtils.isEmpty(routing) || !(routing.equals("ef") || routing.equals("ff"))) {
                return false;
            }
        } else {
            String preRouting = this.routingStacks.get(this.routingStacks.size() - 1).getRouting();

            // Once the top entry's routing is "bg", every later push is rejected until
            // popRoutingAllEvent empties the list.
            if (!TextUtils.isEmpty(preRouting) && preRouting.equals("bg")) {
                return false;
            }
        }

        long timestamp = System.currentTimeMillis();
        RoutingStack routingStack = new RoutingStack();
        //用户事件过滤
        routingStack.setFilter(filter);
        //业务事件组
        routingStack.setGroup(group);
        //业务事件路由
        routingStack.setRouting(routing);
        //步长
        routingStack.setStep(this.routingStacks.size());
        //时间戳
        routingStack.setTimestamp(timestamp);

        //如果是第一个，则Original为空
        if (this.routingStacks.size() > 0) {
            // The first entry skips this block, so its original and duration keep their defaults.
            routingStack.setOriginal(this.routingStacks.get(this.routingStacks.size() - 1).getRouting());
            //距上一条的停留秒数
            long duration = (timestamp - this.routingStacks.get(this.routingStacks.size() - 1).getTimestamp()) / 1000;
            // Example: previous entry at 10,000 ms, now 25,500 ms gives 15, because integer
            // division truncates. The edge built next joins original and routing, so original a
            // and routing b give "a|b".
            routingStack.setDuration(duration);
        }

        //边组合 Original|routing
        routingStack.setEdge(routingStack.getOriginal() + "|" + routingStack.getRouting());

        //入栈
        this.routingStacks.add(routingStack);

        // True only when an entry was appended; a false result means the list is unchanged.
        return true;
    }

    //出栈方法
    public synchronized void popRoutingAllEvent() {
        // With zero or one entry nothing is sent, and a lone entry stays on the list.
        if (this.routingStacks.size() <= 1) {
            return;
        }
        //如果是1个或则多个,则默认偏移一个,最后一个作为统计
        this.routingStacks.remove(0);
        //路由栈
        final RoutingStack[] routingStackArr = new RoutingStack[routingStacks.size()];
        // The entries are copied into an array under the lock before the clear, so a second pop
        // finds the stack empty and the record still holds them.
        routingStacks.toArray(routingStackArr);

        //全部清空
        routingStacks.clear();
        //发给后台
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Runs without the instance lock, so pushes never wait for the post.
                RecordItemElem itemElem = new RecordItemElem();

                //uid
                itemElem.setUid_uid(EventRecordAPI.getInstance().getDeviceId());
                itemElem.setUid_sid(DeviceUtils.getDeviceId());

                itemElem.setDevice_os_ver(Integer.toString(Build.VERSION.SDK_INT));
                itemElem.setDevice_os("android");
                itemElem.setDevice_resolution(DeviceUtils.getScreenResolution());

                // The routing action marks a whole-stack record, while popRoutingEvent marks a
                // single event.
                itemElem.setServer_action(EventActionType.routing);

                itemElem.setAppmeta_appname(EventRecordAPI.getInstance().getAppName());
                itemElem.setAppmeta_appver(AppUtil.getVersionName());
                itemElem.setAppmeta_channel(EventRecordAPI.getInstance().getChannel());
                itemElem.setSdk_version(BuildConfig.SDK_VERSION);

                // The runnable captures the snapshot array. Example: a list of 4 entries drops
                // index 0 and sends 3, leaving the list empty.
                itemElem.setRouting_stack(routingStackArr);

                // The time is taken when the pool thread builds the record, not when the list was
                // popped.
                itemElem.setTime_stamp(System.currentTimeMillis());

                //每条记录的log
                LogPrint.Debug_Print("popRoutingAllEvent", itemElem.toString());

                //发送
                try {
                    // The record is serialized to JSON, encrypted and posted once. On any
                    // exception the trace is printed and the record is lost, with no retry or
                    // local storage.
                    NetUtils.post(NetUrlConstants.EVENT_URL, EncriptUtils.AESEncript(itemElem.toJSON(false)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    //出栈方法
    public synchronized void popRoutingEvent(String event_routing, String event_filter, String event_original) {
        //发给后台
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The three arguments are captured as given. The routing list is not read, so this
                // can be called without any push.
                RecordItemElem itemElem = new RecordItemElem();

                //uid
                itemElem.setUid_uid(EventRecordAPI.getInstance().getDeviceId());
                itemElem.setUid_sid(DeviceUtils.getDeviceId());

                itemElem.setDevice_os_ver(Integer.toString(Build.VERSION.SDK_INT));
                itemElem.setDevice_os("android");
                itemElem.setDevice_resolution(DeviceUtils.getScreenResolution());

                itemElem.setServer_action(EventActionType.event);

                itemElem.setAppmeta_appname(EventRecordAPI.getInstance().getAppName());
                itemElem.setAppmeta_appver(AppUtil.getVersionName());
                itemElem.setAppmeta_channel(EventRecordAPI.getInstance().getChannel());
                itemElem.setSdk_version(BuildConfig.SDK_VERSION);

                itemElem.setEvent_routing(event_routing);
                itemElem.setEvent_filter(event_filter);
                itemElem.setEvent_original(event_original);

                //时间
                itemElem.setTime_stamp(System.currentTimeMillis());

                //每条记录的log
                LogPrint.Debug_Print("popRoutingEvent", itemElem.toString());

                //发送
                try {
                    // Same single-attempt post as the stack record: a failure is printed and the
                    // record is discarded.
                    NetUtils.post(NetUrlConstants.EVENT_URL, EncriptUtils.AESEncript(itemElem.toJSON(false)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
