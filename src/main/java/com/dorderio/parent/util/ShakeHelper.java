/*
 * Detects a shake from the accelerometer and calls the listener once, then stays silent until
 * setShake(true) re-arms it. The constructor registers for sensor events at once, and stop
 * unregisters. The shake flag is the only state shared between sensor callbacks and callers.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：加速度超过阈值时通知一次，随后暂停，直到 setShake(true) 重新开启
 */
public class ShakeHelper implements SensorEventListener {
    /** 加速度阈值（m/s²，含重力约9.8） */
    private static final float SHAKE_THRESHOLD = 19f;

    private SensorManager sensorManager;
    private OnShakeListener listener;
    private boolean shake = true;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeHelper(Context context) {
        // With no sensor service or no accelerometer, nothing is registered and onShake never
        // fires.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * 开启或暂停摇一摇检测
     */
    public void setShake(boolean shake) {
        this.shake = shake;
    }

    /**
     * 停止监听传感器
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Uses the magnitude of the whole vector, gravity included. For example, (15, 9.8, 5)
        // gives about 18.6 and does not fire, while (16, 9.8, 5) gives about 19.4 and fires.
        if (shake && listener != null && Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
            // Cleared before the callback so that readings arriving during or after it cannot fire
            // again until re-armed.
            shake = false;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
