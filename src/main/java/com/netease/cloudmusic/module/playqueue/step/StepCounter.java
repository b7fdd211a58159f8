/*
 * Common contract for step sources: start and stop sensing, and read the step total and rate. The
 * listener gets onStart before the first onSpeed, which reports steps per minute.
 */
package com.netease.cloudmusic.module.playqueue.step;

public interface StepCounter {

    /**
     * 开始计步
     */
    void start();

    void setListener(StepListener listener);

    /**
     * 停止计步
     */

    void stop();

    /**
     * 获取总计步数
     */

    int getSteps();


    /**
     * 获取当前步频
     */

    float getSpeed();


    interface StepListener {

        /**
         * 监听计步回调
         */
        void onStart();

        /**
         * 监听步频变化
         */
        void onSpeed(int speed);

    }
}
