/*
 * Derives cadence from the platform step detector, which sends one event per detected step. The
 * count grows with each event, and the first event fixes the starting time and count. After more
 * than nine further steps, the rate in steps per minute is sent to the listener and a new interval
 * begins, with onStart sent once before the first rate.
 */
package com.netease.cloudmusic.module.playqueue.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * 用于SDK19以上,步行检测传感器
 */
public class StepDetectorSensor implements SensorEventListener, StepCounter {


    private int stepCount;
    private float speed;
    private long lastTime;
    private int lastSteps;
    private Context context;
    private boolean reported;
    private StepListener listener;
    private int logCount;

    public StepDetectorSensor(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_GAME);
        Log.d("StepDetector","========>start");
    }

    @Override
    public void stop() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        Log.d("StepDetector","========>stop");
    }


    @Override
    public int getSteps() {
        return stepCount;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

            if (logCount<5) {
                Log.d("StepDetector","timestamp========>"+event.timestamp);
                Log.d("StepDetector","currentTime========>"+System.currentTimeMillis());
                Log.d("StepDetector","event.values.length"+event.values.length);
                logCount++;
            }

            long now = System.currentTimeMillis();
            // Counts by the length of the values array, not by its contents.
            stepCount += event.values.length;
            // A lastTime of 0 marks the first event. Its step is included in lastSteps, so it is
            // not part of the first interval.
            if (lastTime == 0) {
                lastTime = now;
                lastSteps = stepCount;
            } else if(stepCount - lastSteps > 9) {
                // For example, 10 steps over 5000 ms gives 10 * 60000 / 5000 = 120 steps per
                // minute.
                speed = (float) ((stepCount - lastSteps) * 60000L) / (now - lastTime);
                if (!reported) {
                    // The listener must be set beforehand, since it is called without a null
                    // check.
                    listener.onStart();
                    reported = true;
                }
                listener.onSpeed((int) speed);
                lastSteps = stepCount;
                lastTime = now;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


}
