/*
 * Registers this listener for one motion sensor and records whether that sensor's reading ever
 * differs from its first reading. registerListener picks a gyroscope if the device lists one,
 * otherwise the last accelerometer found. onSensorChanged logs each reading and hands
 * accelerometer and gyroscope values to checkSensorData. checkSensorData stores the first reading
 * as a baseline and, at the first reading that differs, unregisters the listener and sets the flag
 * that isSensorDataChange returns. The other sensor branches only log.
 */
package com.calnotro.tessar.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calnotro.tessar.log.LogPrint;

import java.util.List;

public class SensorDataEvent implements SensorEventListener {

    private static final String TAG = "SensorDataEvent";

    private static SensorDataEvent instance = null;

    /**
     * Set by registerListener and used by checkSensorData to unregister, so registerListener must
     * run before readings can arrive.
     */
    private SensorManager sensorManager = null;


    /**
     * Starts false, turns true at most once, and is never reset.
     */
    private boolean sensorDataChange = false;

    /**
     * The first accepted reading. It is never overwritten, so every later reading is compared
     * against this baseline, not against the previous reading.
     */
    private float[] lastData;

    private SensorDataEvent() {
    }

    public static SensorDataEvent getInstance() {
        if (instance == null) {
            synchronized (SensorDataEvent.class) {
                if (instance == null) {
                    instance = new SensorDataEvent();
                }
            }
        }
        return instance;
    }

    /**
     * Example: a list [accelerometer A, gyroscope G] assigns A, then G and stops, so G is
     * registered. A list [A1, A2] ends on A2. With neither type present nothing is registered and
     * the flag stays false.
     */
    public void registerListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        Sensor sensor = null;
        for (int i = 0; i < allSensors.size(); i++) {
            if (allSensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                // 加速度传感器
                sensor = allSensors.get(i);
            }
            if (allSensors.get(i).getType() == Sensor.TYPE_GYROSCOPE) {
                // 陀螺仪传感器
                sensor = allSensors.get(i);
                break;
            }
        }
        if (sensor != null) {
            LogPrint.Debug_Print(TAG, "registerListener: " + sensor.getName());
            // Readings arrive at the normal delay rate until checkSensorData unregisters.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each branch checks the length before indexing, so a short or null values array is
        // skipped without logging.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {// 加速度传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 3) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_ACCELEROMETER"
                    + sensorEvent.values[0] + ":"
                    + sensorEvent.values[1] + " : "
                    + sensorEvent.values[2]);
            checkSensorData(sensorEvent.values);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // 陀螺仪传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 3) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_GYROSCOPE"
                    + sensorEvent.values[0] + " : "
                    + sensorEvent.values[1] + " : "
                    + sensorEvent.values[2]);
            checkSensorData(sensorEvent.values);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // 重力加速度传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 3) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_GRAVITY"
                    + sensorEvent.values[0] + " : "
                    + sensorEvent.values[1] + " : "
                    + sensorEvent.values[2]);

        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            // 环境光线传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 1) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_LIGHT"
                    + sensorEvent.values[0]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // 气压传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 1) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_PRESSURE"
                    + sensorEvent.values[0]);

        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            // 环境温度传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 1) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_AMBIENT_TEMPERATURE"
                    + sensorEvent.values[0]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // 磁场传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 3) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_MAGNETIC_FIELD"
                    + sensorEvent.values[0] + " : "
                    + sensorEvent.values[1] + " : "
                    + sensorEvent.values[2]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            // 游戏旋转矢量传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 3) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_GAME_ROTATION_VECTOR"
                    + sensorEvent.values[0] + " : "
                    + sensorEvent.values[1] + " : "
                    + sensorEvent.values[2]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // 接近传感器
            if (sensorEvent.values == null || sensorEvent.values.length < 1) {
                return;
            }
            LogPrint.Debug_Print(TAG, "onSensorChanged: Sensor.TYPE_PROXIMITY"
                    + sensorEvent.values[0]);
        }


    }

    /**
     * Accuracy changes are ignored; only values matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Example: the first reading [0.1, 9.8, 0.2] is cloned so the baseline does not depend on the
     * event's array. An identical reading only logs. [0.1, 9.7, 0.2] unregisters and sets the
     * flag. Floats are compared exactly on the first three components, so any tiny difference
     * counts as a change.
     */
    private void checkSensorData(float[] value) {
        if (lastData == null) {
            lastData = value.clone();
        } else {
            if (lastData[0] == value[0] && lastData[1] == value[1] && lastData[2] == value[2]) {
                LogPrint.Debug_Print(TAG, "onSensorChanged: NOT CHANGED!");
            } else {
                sensorManager.unregisterListener(this);
                sensorDataChange = true;
            }
        }
    }

    public boolean isSensorDataChange() {
        return sensorDataChange;
    }
}
