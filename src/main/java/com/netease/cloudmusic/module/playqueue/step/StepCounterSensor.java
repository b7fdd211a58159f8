/*
 * Derives cadence from the platform step counter, which reports a running total. The first reading
 * becomes the baseline, and later readings give the steps since start. Each time more than nine
 * steps pass since the last report, the rate in steps per minute is computed and sent to the
 * listener, with onStart sent once before the first rate.
 */
package com.netease.cloudmusic.module.playqueue.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * 用于SDK19以上,计步传感器
 */
public class StepCounterSensor implements SensorEventListener, StepCounter {

    private int steps;
    private float speed;
    private long lastTime;
    private Context context;
    private StepListener listener;
    private int lastSteps;
    /**
     * Counter value at the first reading; a value below 1 means it has not yet been taken.
     */
    private int baseline;
    private boolean reported;
    private int logCount;

    public StepCounterSensor(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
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
        return steps;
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
        if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {

            if (logCount<5) {
                Log.d("StepDetector","timestamp========>"+event.timestamp);
                Log.d("StepDetector","currentTime========>"+System.currentTimeMillis());
                Log.d("StepDetector","event.values[0]"+event.values[0]);
                logCount++;
            }

            // A reading of 0 leaves baseline at 0, so the next event is taken as the baseline
            // again.
            if (baseline < 1) {
                baseline = (int) event.values[0];
                lastTime = System.currentTimeMillis();
                lastSteps = 0;
            } else {
                long now = System.currentTimeMillis();
                // Steps since start rather than the counter's own running total.
                steps = (int)event.values[0] - baseline;
                if (steps - lastSteps > 9) {
                    // The long constant keeps the product from overflowing int. For example, 12
                    // steps in 7200 ms gives 12 * 60000 / 7200 = 100 steps per minute.
                    speed = (float) ((steps - lastSteps) * 60000L) / (now - lastTime);
                    if (!reported) {
                        // The listener must be set before the tenth step, since it is called
                        // without a null check.
                        listener.onStart();
                        reported = true;
                    }
                    listener.onSpeed((int)speed);
                    lastSteps = steps;
                    lastTime = now;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


}
