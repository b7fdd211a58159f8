/*
 * Picks a step-counting implementation for the device: the step counter sensor when DeviceUtils
 * reports one and SensorManager has a default sensor of that type, otherwise the step detector
 * sensor under the same two checks, and otherwise an accelerometer-based detector.
 */
package com.netease.cloudmusic.module.playqueue.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.netease.cloudmusic.utils.DeviceUtils;

/**
 * 用于创建计步器
 */
public class StepDetectorFactory {

    public static StepCounter createDetector(Context context) {

        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        // 是否support StepCounter
        if (DeviceUtils.hasStepCounter(context)) {
            Log.d("StepDetector", "========>new CounterSensor ");
            Sensor sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // When hasStepCounter is true but no default counter sensor exists, the else-if skips
            // the detector check and the accelerometer fallback is returned.
            if (sensorDefault != null) {
                return new StepCounterSensor(context);
            }
            // 是否support StepDetector
        } else if (DeviceUtils.hasStepDetector(context)) {
            Log.d("StepDetector", "========>new DetectorSensor ");
            Sensor sensorDefault = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            if (sensorDefault != null) {
                return new StepDetectorSensor(context);
            }

        }
        Log.d("StepDetector", "========>new DetectorByAlgorithm ");
        return new AccelerometerStepDetector(context);
    }
}
