/*
 * Reports each fragment start and stop to the ApplicationStateMonitor singleton under the runtime
 * class name, so subclasses appear under their own names. The stopped flag is false between
 * onStart and onStop.
 */
package com.netease.cloudmusic.fragment;

import android.support.v4.app.Fragment;

import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;

@Instrumented
public class TrackedFragment extends Fragment {
    private boolean stopped;

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName(), "onStart#()V", null, this);
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        ApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName(), "onStop#()V", null, this);
        super.onStop();
        stopped = true;
    }
}
