/*
 * Estimates walking cadence from the raw accelerometer. Events are thinned to roughly one every 50
 * ms, scaled by 100 to ints and grouped into windows of four. Each sample runs through a
 * peak/valley tracker for x, y, z and their sum, and each window's swing counts feed a state
 * machine that, once movement is seen, counts swings on one chosen track. Whenever more than nine
 * steps accumulate, the rate in steps per minute goes to the listener.
 */
package com.netease.cloudmusic.module.playqueue.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class AccelerometerStepDetector implements SensorEventListener, StepCounter {

    private final Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private StepListener listener;
    private long lastSpeedTime;
    private float lastStepAvg;
    private int totalSteps;
    private float speed;
    /**
     * Number of sensor events per kept sample; it stays -1 until measured from the first two
     * distinct timestamps.
     */
    private int sensorInterval = -1;
    private int sampleCount = 0; //用于匹配采样间隔
    private boolean started;
    private int logCount;

    /**
     * Holds the current window of four scaled samples, filled in sampleIndex order.
     */
    private int[] xValues = new int[4];
    private int[] yValues = new int[4];
    private int[] zValues = new int[4];

    private int sampleIndex;
    /**
     * Either STATE_IDLE, which looks for enough swings to start, or STATE_STEPS, which counts
     * swings on the chosen track.
     */
    int state = STATE_IDLE;
    int prevState = STATE_IDLE;

    /**
     * Ring of the last 40 per-sample average intervals for each track. pickStepAxis reads it to
     * compare how regular each track is.
     */
    private SampleBuffer buffer = new SampleBuffer();


    private PeakInfo xInfo = new PeakInfo();
    private PeakInfo yInfo = new PeakInfo();
    private PeakInfo zInfo = new PeakInfo();//各轴的峰谷信息
    private PeakInfo magInfo = new PeakInfo();//三个轴相加的峰谷信息

    /**
     * Track whose swings are counted in STATE_STEPS: 0 to 2 for x, y, z, and 3 for the sum.
     */
    private int axis;
    /**
     * Largest accumulated swing count among the non-quiet tracks. findDominantAxis sets it, and
     * each detectStep clears it first.
     */
    private int maxDiff;
    /**
     * Samples left before axis re-selection is allowed in STATE_STEPS. 160 samples is about 8 s at
     * 50 ms, and a return to idle sets it to 200.
     */
    private int warmup = 160;
    /**
     * Quiet samples counted in the idle state; it grows by four per window.
     */
    private int idleCount = 0;
    /**
     * axis changes only after the same new track wins pickStepAxis on three windows in a row,
     * tracked by candidateAxis and axisCount.
     */
    private int candidateAxis;
    private int axisCount;
    /**
     * Swing counts per track gathered while idle, in x, y, z, sum order.
     */
    private int[] axisSums = {0, 0, 0, 0};

    private long firstTimestamp = -1L;
    private long secondTimestamp = -1L;

    public AccelerometerStepDetector(Context context) {
        this.context = context;
    }


    @Override
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A rate of 0 is SensorManager.SENSOR_DELAY_FASTEST; the thinning to about 50 ms is done
        // in onSensorChanged instead.
        sensorManager.registerListener(this, sensor,0);
        Log.d("StepDetector","========>start");
    }

    @Override
    public void stop() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        Log.d("StepDetector","========>stop");
    }

    @Override
    public int getSteps() {
        // Swings alternate between rising and falling, so two accepted swings make one step.
        return totalSteps / 2;
    }

    /**
     * 获取当前步频
     */
    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public void setListener(StepListener listener) {
        this.listener = listener;
    }


    public void onSensorChanged(SensorEvent event) {

        Sensor sensor = event.sensor;

        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            if (logCount<5) {
                Log.d("StepDetector","timestamp========>"+event.timestamp);
                Log.d("StepDetector","currentTime========>"+System.currentTimeMillis());
                Log.d("StepDetector","event.values[0]========>"+event.values[0]);
                Log.d("StepDetector","event.values[1]========>"+event.values[1]);
                Log.d("StepDetector","event.values[2]========>"+event.values[2]);

                logCount++;
            }

            //这里为了增加传感器数据的精确度，强制对事件进行采样
            //保证以一个相对可控的频率进行采样(约50ms)
            //在第一次回调的时候，需要计算出传感器的采样间隔
            if (firstTimestamp == -1) {
                firstTimestamp = event.timestamp;
            } else if (secondTimestamp == -1) {
                //在按照时间戳进行采点的时候
                //加速度计在一定的时间间隔触发，不能保证每次时间间隔是相等的
                //有时候在还没取到时间戳间隔的时候，又触发了两次回调，导致时间间隔的值为0
                //这里实际上是个BUG
                if (firstTimestamp != event.timestamp) {
                    secondTimestamp = event.timestamp;
                }
            } else {
                if (sensorInterval == -1) {
                    // Timestamps are in nanoseconds, so this is the number of milliseconds between
                    // the first two distinct events.
                    long delta = (secondTimestamp - firstTimestamp) / 1000000;
                    //由于可能存在上面提到的采样间隔为0的问题
                    //如果出现0重新初始化时间
                    if (delta == 0) {
                        firstTimestamp = -1;
                        secondTimestamp = -1;
                        return;
                    }
                    // Keeps one event in every 50/delta. At 20 ms per event that is every 2nd
                    // event and at 5 ms every 10th; at 60 ms the quotient 0 is raised to 1, so
                    // every event is kept.
                    int i = (int) (50 / delta);
                    sensorInterval = i < 1 ? 1 : i;
                }
                //根据计算出来的采样事件
                //每间隔一个事件进行一次采样
                sampleCount++;
                if (sampleCount != sensorInterval) {
                    return;
                }
                sampleCount = 0;

                // Scaling by 100 keeps two decimal places as ints, so the 350 threshold in isPeak
                // and isValley stands for 3.5 in sensor units.
                addSample((int) (event.values[0] * 100), (int) (event.values[1] * 100),
                        (int) (event.values[2] * 100));
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }

    private boolean addSample(int x, int y, int z) {
        boolean recordAchieved = false;
        //添加到缓冲中
        xValues[sampleIndex] = x;
        yValues[sampleIndex] = y;
        zValues[sampleIndex] = z;
        sampleIndex++;
        //每凑满4个采样点处理一次窗口
        if (sampleIndex % 4 == 0) {
            sampleIndex = 0;
            flushWindow();
            recordAchieved = true;
        }
        return recordAchieved;
    }

    private void flushWindow() {
        int xPeak = 0, yPeak = 0, zPeak = 0, magPeak = 0;

        //开始采点
        for (int sampleIndex = 0; sampleIndex < 4; sampleIndex++) {
            int x = xValues[sampleIndex];
            int y = yValues[sampleIndex];
            int z = zValues[sampleIndex];
            // Plain sum of the three axes, not the vector length; it is tracked as a fourth track.
            int mag = x + y + z;

            if (warmup > 0) {
                warmup--;
            }
            //计算x轴的峰谷
            xPeak += detectPeak(x, xInfo);
            yPeak += detectPeak(y, yInfo);
            zPeak += detectPeak(z, zInfo);
            magPeak += detectPeak(mag, magInfo);
            //将采点放入窗口采样点稍微进行组装
            //这样我才能获取到平均间隔值
            buffer.xs[buffer.index] = xInfo.averageInterval;
            buffer.ys[buffer.index] = yInfo.averageInterval;
            buffer.zs[buffer.index] = zInfo.averageInterval;
            buffer.mags[buffer.index] = magInfo.averageInterval;
            buffer.index++;
            // After 40 entries the ring wraps and is marked full, so from then on pickStepAxis
            // averages all 40.
            if (buffer.index == 40) {
                buffer.filled = true;
                buffer.index = 0;
            }
        }

        // Runs once per window of four samples, with the swing counts each track found in it.
        updateSpeed( xPeak,  yPeak,  zPeak,  magPeak);

    }

    private void updateSpeed(int xPeak, int yPeak, int zPeak, int magPeak) {
        int pk = detectStep(xPeak, yPeak, zPeak, magPeak);
        if (pk != 0) {
            totalSteps = pk + totalSteps;
            // v is the step count, and speed is reported only after more than nine steps since the
            // last report. For example, going from 10 to 20 steps over 6000 ms gives 10 * 60000 /
            // 6000 = 100 steps per minute.
            float v = totalSteps / 2.0f;
            long now = System.currentTimeMillis();
            // The first window with any swings only sets the baseline; no speed comes from it.
            if (lastSpeedTime == 0) {
                lastStepAvg = v;
                lastSpeedTime = now;
            } else if (v - lastStepAvg > 9) {
                speed = (v - lastStepAvg) * 60000 / (now - lastSpeedTime);
                if (!started) {
                    // The listener must be set before steps accumulate, since it is called without
                    // a null check.
                    listener.onStart();
                    started = true;
                }
                listener.onSpeed((int) speed);
                lastStepAvg = v;
                lastSpeedTime = now;
            }
        }
    }

    /**
     * Returns the swings to add to totalSteps for this window. Every branch can change state,
     * idleCount and the axis sums.
     */
    private int detectStep(int xPeak, int yPeak, int zPeak, int magPeak) {
        int pk = 0;
        maxDiff = 0;
        idleCount += 4;
        // A window with no swings on any track. The eleventh such window in a row (idleCount 44,
        // about 2.2 s) resets the sums, buffer and warmup and drops back to idle.
        if (xPeak == 0 && yPeak == 0 && zPeak == 0 && magPeak == 0) {
            if (idleCount > 40) {
                idleCount = 0;
                axisSums[0] = 0;
                axisSums[1] = 0;
                axisSums[2] = 0;
                axisSums[3] = 0;
                buffer.index = 0;
                buffer.filled = false;
                warmup = 200;
                prevState = state;
                state = STATE_IDLE;
            }
        } else if (state == STATE_STEPS) {
            prevState = state;
            idleCount = 0;
            //取得当前轴
            if (warmup <= 0) {
                updateAxisMode();
            }
            pk = selectAxis(xPeak, yPeak,zPeak,magPeak);
        } else {

            // While idle, swings from every window are summed until one track other than the quiet
            // one reaches eight.
            axisSums[0] += xPeak;
            axisSums[1] += yPeak;
            axisSums[2] += zPeak;
            axisSums[3] += magPeak;

            int maxStepAxis = findDominantAxis(axisSums);
            int maxStepAmplitude = maxDiff;
            if (maxStepAmplitude >= 8) {
                prevState = state;
                state = STATE_STEPS;
                axis = maxStepAxis;
                candidateAxis = axis;
                axisSums[0] = 0;
                axisSums[1] = 0;
                axisSums[2] = 0;
                axisSums[3] = 0;
                idleCount = 0;
                axisCount = 0;
                // The swings seen while waking up are counted as steps at once.
                pk = maxStepAmplitude;
            } else {
                idleCount = 0;
            }
        }
        return pk;
    }

    private int findDominantAxis(int[] axisSums) {
        int maxStepAxis = 0;
        int maxStepAmplitude = 0;
        // The track with the smallest average amplitude is left out, as in pickStepAxis.
        int quietAxis = findQuietAxis();
        for (int axis = 0; axis < 4; axis++) {
            if (axis == quietAxis) {
                continue;
            }
            // The strict comparison keeps the lowest index on ties, and all-zero sums give axis 0
            // with maxDiff 0.
            if (axisSums[axis] > maxStepAmplitude) {
                maxStepAmplitude = axisSums[axis];
                maxStepAxis = axis;
            }
        }
        maxDiff = maxStepAmplitude;
        return maxStepAxis;
    }

    public int findQuietAxis() {
        // With every track at the default amplitude of 350, the strict comparison makes x the
        // quiet track.
        float min = 100000;
        int quietAxis = 0;
        float[] aves = {xInfo.averageAmplitude, yInfo.averageAmplitude,zInfo.averageAmplitude,magInfo.averageAmplitude};
        for (int a = 0; a < 4; a++) {
            if (aves[a] < min) {
                min = aves[a];
                quietAxis = a;
            }
        }
        return quietAxis;
    }

    private void updateAxisMode() {
        int potentate = pickStepAxis();
        // Trace: with axis 0, picks of 2, 2, 2 set candidate 2 with count 0, then count 1, then
        // count 2, and axis becomes 2. A pick of 0 in between clears the count.
        if (potentate == axis) {
            candidateAxis = potentate;
            axisCount = 0;
        } else if (potentate != candidateAxis) {
            candidateAxis = potentate;
            axisCount = 0;
        } else {
            axisCount++;
            if (axisCount == 2) {
                axis = candidateAxis;
                axisCount = 0;
            }
        }
    }

    private int pickStepAxis() {
        float[] sums = new float[4];
        float[] averagedValuesArray = new float[4];
        float[] varianceArray = new float[4];
        float minMean = 100000;
        float minVariance = 100000;
        int minVarianceAxis = 0;
        int len;

        // Uses only the filled part of the ring until it has wrapped once.
        if (buffer.filled) {
            len = 40;
        } else {
            len = buffer.index;
        }

        int quietAxis = findQuietAxis();

        for (int i = 0; i < len; i++) {
            sums[0] += buffer.xs[i];
            sums[1] += buffer.ys[i];
            sums[2] += buffer.zs[i];
            sums[3] += buffer.mags[i];
        }

        for (int a = 0; a < 4; a++) {
            averagedValuesArray[a] = sums[a] / len;
        }

        // Sums of squared deviations, not divided by len. They are only compared with each other,
        // so the scale does not matter.
        for (int i = 0; i < len; i++) {
            varianceArray[0] += (buffer.xs[i] - averagedValuesArray[0]) * (buffer.xs[i] - averagedValuesArray[0]);
            varianceArray[1] += (buffer.ys[i] - averagedValuesArray[1]) * (buffer.ys[i] - averagedValuesArray[1]);
            varianceArray[2] += (buffer.zs[i] - averagedValuesArray[2]) * (buffer.zs[i] - averagedValuesArray[2]);
            varianceArray[3] += (buffer.mags[i] - averagedValuesArray[3]) * (buffer.mags[i] - averagedValuesArray[3]);
        }

        for (int axis = 0; axis < 4; axis++) {
            if (axis == quietAxis) {
                continue;
            }
            if (averagedValuesArray[axis] < minMean) {
                minMean = averagedValuesArray[axis];
            }
            if (varianceArray[axis] < minVariance) {
                minVariance = varianceArray[axis];
                minVarianceAxis = axis;
            }
        }

        // Among tracks whose mean interval is at least about 1.54 times the smallest (minMean /
        // mean <= 0.65), the one with the least variance wins. If none qualifies, the overall
        // least-variance track from the loop above stands. For example, means of 4, 5 and 8 leave
        // only the track with mean 8 as a candidate.
        float minCandidateVariance = 100000;
        for (int axis = 0; axis < 4; axis++) {
            if (axis == quietAxis) {
                continue;
            }
            float mean = averagedValuesArray[axis];
            if (minMean / mean <= 0.65) {  //在均值明显大于最小均值的轴中选取方差最小的轴
                if (varianceArray[axis] < minCandidateVariance) {
                    minCandidateVariance = varianceArray[axis];
                    minVarianceAxis = axis;
                }
            }
        }

        return minVarianceAxis;
    }

    /**
     * Maps the active axis to that track's swing count for this window; any value other than 0 to
     * 2 selects the sum track.
     */
    private int selectAxis(int x, int y, int z, int mag) {
        switch (axis) {
            case X_AXIS:
                return x;
            case Y_AXIS:
                return y;
            case Z_AXIS:
                return z;
            default:
                return mag;
        }
    }

    /**
     * Tracks one signal sample by sample and returns 1 when a swing is confirmed. A local minimum
     * at preValue tests the swing from candidatePeak down to it with isPeak. A local maximum tests
     * the swing up from candidateLow with isValley. Status 2 after one and 3 after the other force
     * the two kinds to alternate.
     */
    private int detectPeak(int x, PeakInfo info) {
        info.interval++;
        int sign = 0;
        // Forty samples (about 2 s) without a confirmed swing reset the whole track, including its
        // averages.
        if (info.interval >= PEAK_SEARCH_MAX_INTERVAL) {
            info.reset();
            info.globalCount++;
            return 0;
        }
        // A repeated value is skipped without shifting prePreValue and preValue, so flat stretches
        // do not count as turning points.
        if (info.preValue == x) {
            info.globalCount++;
            return 0;
        }
        if (info.prePreValue > info.preValue && info.preValue < x) {//取得波谷领域
            info.lowCandidateCount++;
            info.preCandidateLow = info.candidateLow;
            info.preCandidateLowLocation = info.candidateLowLocation;
            info.candidateLow = info.preValue;
            info.candidateLowLocation = info.globalCount;
            if (isPeak(info)) {
                sign = 1;
                updateAverages(info);
                info.prePeakValue = info.candidatePeak;
                info.peakCandidateCount = 0;
                info.interval = 0;
                info.status = 2;
            } else if (info.lowCandidateCount > 1
                    && info.preCandidateLow < info.candidateLow) {
                info.candidateLow = info.preCandidateLow;
                info.candidateLowLocation = info.preCandidateLowLocation;
            }
        } else if (info.prePreValue < info.preValue && info.preValue > x) {//取得波峰领域
            info.peakCandidateCount++;
            info.preCandidatePeak = info.candidatePeak;
            info.preCandidatePeakLocation = info.candidatePeakLocation;
            info.candidatePeak = info.preValue;
            info.candidatePeakLocation = info.globalCount;//算上本次，全局技术
            if (isValley(info)) {
                sign = 1;
                updateAverages(info);
                info.preLowValue = info.candidateLow;
                info.lowCandidateCount = 0;
                info.interval = 0;
                info.status = 3;
            } else if (info.peakCandidateCount > 1
                    && info.candidatePeak < info.preCandidatePeak) {
                info.candidatePeak = info.preCandidatePeak;//没找到波谷，这里是为了确认是否会存在另一个波峰
                info.candidatePeakLocation = info.preCandidatePeakLocation;
            }
        }

        info.prePreValue = info.preValue;
        info.preValue = x;
        info.globalCount++;
        return sign;
    }

    /**
     * Accepts when the swing exceeds both 350 and half the running average amplitude, the low
     * comes at least one sample after the peak, and the last confirmed swing was not of this kind.
     */
    private boolean isPeak(PeakInfo info) {
        return info.candidatePeak - info.candidateLow > 350
                && info.candidatePeak - info.candidateLow > 0.5
                * info.averageAmplitude
                && info.candidateLowLocation - info.candidatePeakLocation >= 1
                && (info.status == 1 || info.status == 3)
                ;
    }

    /**
     * Mirror of isPeak: the peak must follow the low, and the last confirmed swing must not be one
     * that isValley accepted.
     */
    private boolean isValley(PeakInfo info) {
        return info.candidatePeak - info.candidateLow > 350
                && info.candidatePeak - info.candidateLow > 0.5
                * info.averageAmplitude
                && info.candidatePeakLocation - info.candidateLowLocation >= 1
                && (info.status == 1 || info.status == 2)

                ;
    }

    /**
     * Moving averages that weight the old value four to one; for example, averageInterval 4 and
     * interval 9 give (16 + 9) / 5 = 5. The amplitude uses the stored peak and low from before
     * this swing, since the caller updates them only after this call.
     */
    private void updateAverages(PeakInfo info) {
        info.averageInterval = (info.averageInterval * 4 + info.interval) / 5;
        info.averageAmplitude = (info.averageAmplitude * 4 + info.prePeakValue - info.preLowValue) / 5;
    }

    private static final int PEAK_SEARCH_MAX_INTERVAL = 40;
    final static int STATE_STEPS = 6;
    final static int STATE_IDLE = 5;

    private static final int X_AXIS = 0;
    private static final int Y_AXIS = 1;
    private static final int Z_AXIS = 2;


    /**
     * Per-track turning-point state; candidate locations are sample indexes taken from
     * globalCount.
     */
    public class PeakInfo {
        int globalCount = 0;
        float averageInterval = 4.0f;
        int prePreValue = 0;
        int preValue = 0;
        int prePeakValue;
        int preLowValue;
        float averageAmplitude = DEFAULT_AMPLITUDE;
        int interval = 0;
        float amplitudeLowBound;
        float amplitudeHighBound;
        int lowCandidateCount = 0;
        int peakCandidateCount = 0;
        int preCandidateLow = NO_VALUE;
        int candidateLow = Integer.MIN_VALUE;//波谷候选
        int candidatePeak = Integer.MAX_VALUE;//波峰候选
        float candidatePeakLocation;
        int preCandidatePeak;
        float candidateLowLocation;
        float preCandidatePeakLocation = -2.1474836E09F;
        float preCandidateLowLocation;
        int status = 1;


        /**
         * Leaves prePeakValue, preLowValue and every candidate location except
         * preCandidatePeakLocation as they were.
         */
        public void reset() {
            globalCount = 0;
            averageInterval = 4.0f;
            prePreValue = 0;
            preValue = 0;
            averageAmplitude = DEFAULT_AMPLITUDE;
            interval = 0;
            lowCandidateCount = 0;
            peakCandidateCount = 0;
            preCandidateLow = NO_VALUE;
            candidateLow = Integer.MIN_VALUE;//波谷候选
            candidatePeak = Integer.MAX_VALUE;//波峰候选
            preCandidatePeakLocation = -2.1474836E09F;
            status = 1;
        }

        @Override
        public String toString() {
            return "PreInfo{" +
                    ", globalCount=" + globalCount +
                    ", preValue=" + preValue +
                    ", prePreValue=" + prePreValue +
                    ", prePeakVaule=" + prePeakValue +
                    ", preLowValue=" + preLowValue +
                    ", interval=" + interval +
                    ", averageInterval=" + averageInterval +
                    ", averageAmplitude=" + averageAmplitude +
                    ", amplitudeLowBound=" + amplitudeLowBound +
                    ", amplitudeHighBound=" + amplitudeHighBound +
                    ", candidatePeak=" + candidatePeak +
                    ", candidatePeakLocation=" + candidatePeakLocation +
                    ", preCandiatePeak=" + preCandidatePeak +
                    ", preCandidatePeakLocation=" + preCandidatePeakLocation +
                    ", candidateLow=" + candidateLow +
                    ", candidateLowLocation=" + candidateLowLocation +
                    ", preCandiateLow=" + preCandidateLow +
                    ", preCandidateLowLocation=" + preCandidateLowLocation +
                    ", peakCandidateCount=" + peakCandidateCount +
                    ", lowCandidateCount=" + lowCandidateCount +
                    ", status=" + status +
                    '}';
        }
    }

    private static final int NO_VALUE = 2147483647;
    private static final int DEFAULT_AMPLITUDE = 350;

    /**
     * Parallel 40-slot rings, one per track, all written at the shared index.
     */
    private class SampleBuffer {
        float[] xs = new float[40];
        float[] ys = new float[40];
        float[] zs = new float[40];
        float[] mags = new float[40];
        int index;
        boolean filled;
    }
}
