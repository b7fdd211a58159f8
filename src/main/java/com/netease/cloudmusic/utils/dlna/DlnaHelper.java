/*
 * Controls a UPnP media renderer over the local network: it finds renderers, lets the caller
 * select one, and sends it AVTransport and RenderingControl actions such as play, pause, seek,
 * stop and volume. Device and event callbacks from the ControlPoint are posted to mainHandler. On
 * that thread the device list is kept and subscribed events are parsed into volume and
 * transport-state reports. A HandlerThread runs the periodic device search, the volume debounce
 * and a three-second loop that samples the playback position to decide when a track has ended.
 * init must run before any other call, because it creates the handlers, the control point and the
 * network receiver that the rest of the class uses. release tears all of these down again.
 */
package com.netease.cloudmusic.utils.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.DlnaDevice;
import com.netease.cloudmusic.module.player.dlna.Playback;
import com.netease.cloudmusic.module.player.dlna2.DlnaController;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.dlna.exception.DeviceLostException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class DlnaHelper {

    /**
     * Delay between device searches while retryCount is below failureThreshold.
     */
    private static int pollIntervalMs = 15000;
    /**
     * Delay used once retryCount reaches failureThreshold; at Integer.MAX_VALUE milliseconds it in
     * effect stops polling until restartSearch resets the count.
     */
    private static int backoffIntervalMs = Integer.MAX_VALUE;
    /**
     * Number of search runs that use pollIntervalMs before nextPollDelay switches to
     * backoffIntervalMs.
     */
    private static int failureThreshold = 3;

    private ControlPoint controlPoint;
    private List<Device> devices = new ArrayList<>();
    private Device selectedDevice;
    /**
     * URL last sent by play; handleEvent compares a renderer's CurrentTrackURI with it when the
     * event carries no metadata.
     */
    private String currentUri;
    /**
     * Id of the track last sent by play; isOwnMedia and the delayed message 8 compare against it
     * to ignore stale or foreign tracks.
     */
    private long currentMusicId = 0L;
    /**
     * Track length in milliseconds as given to play; checkPlayNext compares sampled positions with
     * it.
     */
    private int duration = 0;

    private Context context;
    /**
     * workerHandler runs on workerThread; mainHandler is bound to the looper of the thread that
     * called init and receives every ControlPoint callback.
     */
    private Handler workerHandler, mainHandler;
    private HandlerThread workerThread;

    /**
     * Last known playback position in milliseconds, updated by getPosition and seek and reset to 0
     * by play and stop.
     */
    private int position = 0;
    private Playback.Callback playerCallback;
    private DlnaController.DlnaCallback dlnaListener;
    /**
     * Last transport state seen; it starts empty, and while it stays blank handleEvent skips the
     * foreign-media check.
     */
    private String transportState = "";
    /**
     * SIDs of the services subscribed by subscribe; handleEvent ignores events from any other
     * subscription.
     */
    private Set<String> subscribedSids = new HashSet<>();

    /**
     * Handles one event variable: the value is an event XML document whose first child carries a
     * Volume or a TransportState node with a val attribute. Events from foreign subscriptions, and
     * any event while no device is selected, are dropped.
     */
    private void handleEvent(String uuid, long seq, String name, String value) {
        if(subscribedSids.contains(uuid) && selectedDevice!=null) {
            if(value==null) return;
            // Trimmed so that surrounding whitespace does not reach the XML parser.
            value = value.trim();
            DebugLogger.log("DlnaHelper", ">>>>eventNotifyReceived, uuid:" + uuid + ", seq:" + seq + ", varName:" + name
                    + ", value:" + value.replaceAll("\n", "") + ", lastTransportState:" + transportState+","+Thread.currentThread().getName());
            XmlPullParser parser = new XmlPullParser();
            Node root;
            try {
                root = parser.parse(value);
            } catch (ParserException e) {
                // Some renderers echo the media URL with a bare ampersand, which breaks parsing;
                // the event is parsed once more after the rewrite below, and dropped if that also
                // fails.
                try {
                    // escape the raw '&' before "userid" in the media url so the event xml can be parsed
                    value = value.replaceAll("(val.*=.*\"http://.*.musichost.example/song/media/outer/url\\?id=\\d+)&userid=(\\d+\")","$1&amp;userid=$2");
                    root = parser.parse(value);
                } catch (ParserException e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            try {
                // A missing Volume node or val attribute, or a non-numeric value, throws here, and
                // control falls through to the transport-state branch below.
                int volume = Integer.parseInt(root.getNode(0).getNode("Volume").getAttribute("val").getValue());
                // Debounce: each new volume event replaces the pending one, so a burst of events
                // within 200 ms reaches onStateChanged only once, with the last value.
                workerHandler.removeMessages(2);
                workerHandler.sendMessageDelayed(workerHandler.obtainMessage(2, volume, 0), 200);
            } catch (NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                try {
                    // Any missing node here throws NullPointerException, which the empty catch
                    // below swallows, so events with neither variable are ignored.
                    String state = root.getNode(0).getNode("TransportState").getAttribute("val").getValue();
                    // the renderer started playing something that was not sent by this helper
                    if(("PLAYING".equals(state) || "TRANSITIONING".equals(state)) && StringUtils.isNotBlank(transportState)) {
                        // The URI metadata is checked first, then the current-track metadata; if
                        // both are absent, no ownership check runs at all.
                        Node metaData = root.getNode(0).getNode("AVTransportURIMetaData");
                        if(null==metaData) metaData = root.getNode(0).getNode("CurrentTrackMetaData");
                        if(null!=metaData) {
                            String data = metaData.getAttribute("val").getValue();
                            if(StringUtils.isNotBlank(data)) {
                                if(!isOwnMedia(data, null)) throw new DeviceLostException();
                            } else {
                                Node uri = root.getNode(0).getNode("CurrentTrackURI");
                                if(null!=uri) {
                                    String uriV = uri.getAttribute("val").getValue();
                                    if(StringUtils.isNotBlank(uriV)) {
                                        if(!uriV.equals(currentUri)) throw new DeviceLostException();
                                    }
                                }
                            }
                        }
                    }
                    // Callbacks fire only on a change, so repeated events with the same state are
                    // ignored. Because play and stop preset transportState, the renderer's
                    // matching TRANSITIONING or STOPPED event does not fire a callback.
                    if(!transportState.equals(state)) {
                        transportState = state;
                        // Any new state cancels a pending stop check. For example, STOPPED
                        // followed within 3 s by PLAYING (a renderer switching tracks) never
                        // reaches the message 1 handler.
                        workerHandler.removeMessages(1);
                        if("PAUSED_PLAYBACK".equals(state)) {
                            playerCallback.onStateChanged2(2);
                        } else if("PLAYING".equals(state)) {
                            playerCallback.onStateChanged2(3);
                        } else if("TRANSITIONING".equals(state)) {
                            playerCallback.onStateChanged2(6);
                        } else if("STOPPED".equals(state)) {
                            // STOPPED is not reported at once; after 3 s message 1 decides between
                            // completion and a plain stop.
                            workerHandler.sendEmptyMessageDelayed(1, 3000);
                        }
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e1) {
                } catch (DeviceLostException e2) {
                    // The renderer is playing foreign media: the device is deselected, and the
                    // listener is told the session is over.
                    boolean existed = selectedDevice != null;
                    selectDevice(null);
                    if (existed) {
                        dlnaListener.onDone();
                    }
                }
            }
        }
    }

    /**
     * Sends SetAVTransportURI with DIDL metadata built by DlnaUtils, then Play. It returns true
     * only when both actions succeed; any exception gives false.
     */
    public boolean play(long musicId,String name,String album,String artistName,String imageUrl,int duration,String url) {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service != null) {
                    Action setUrlAction = service.getAction("SetAVTransportURI");
                    if (null == setUrlAction) return result;
                    Action playAction = service.getAction("Play");
                    if (null == playAction) return result;
                    if(TextUtils.isEmpty(url)) return result;
                    // duration goes into the metadata as a time string with a millisecond part;
                    // for example, 185000 becomes "00:03:05.000".
                    String meta = DlnaUtils.play(musicId,name,album,artistName,imageUrl,formatTime(duration),url);
                    setUrlAction.setArgumentValue("InstanceID", 0);
                    setUrlAction.setArgumentValue("CurrentURI", url);
                    setUrlAction.setArgumentValue("CurrentURIMetaData", meta);
                    // Play is only sent after the renderer accepted the new URI; if that action
                    // fails, no state changes.
                    if (setUrlAction.postControlAction()) {
                        playAction.setArgumentValue("InstanceID", 0);
                        playAction.setArgumentValue("Speed", "1");
                        result = playAction.postControlAction();
                        // On success, any pending wait-stop (8) and stop (1) checks for the
                        // previous track are dropped, and the check-next loop (7) starts unless it
                        // already runs.
                        if(result) {
                            workerHandler.removeMessages(8);
                            workerHandler.removeMessages(1);
                            if(!workerHandler.hasMessages(7))
                                workerHandler.sendEmptyMessage(7);
                            position = 0;
                            currentMusicId = musicId;
                            currentUri = url;
                            this.duration = duration;
                            // Presetting TRANSITIONING makes transportState non-blank, which turns
                            // on the foreign-media check in handleEvent for later PLAYING events.
                            transportState = "TRANSITIONING";
                            // Old position samples belong to the previous track and would make
                            // checkPlayNext report an early end.
                            Arrays.fill(mPositions, 0);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends Pause to instance 0; false when no device is selected, the action is missing or it
     * fails.
     */
    public boolean pause() {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service != null) {
                    Action pauseAction = service.getAction("Pause");
                    if (null == pauseAction) return result;
                    pauseAction.setArgumentValue("InstanceID", 0);
                    result = pauseAction.postControlAction();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resumes with a bare Play, without setting a URI, so the renderer continues its current
     * track.
     */
    public boolean resume() {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service != null) {
                    Action playAction = service.getAction("Play");
                    if (null == playAction) return result;
                    playAction.setArgumentValue("InstanceID", 0);
                    result=playAction.postControlAction();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Based only on the last transport state seen through events or preset by play and stop; it
     * does not query the renderer.
     */
    public boolean isPlaying() {
        return transportState.equals("PLAYING");
    }

    /**
     * Queries the master channel volume; 0 on any failure, which a caller cannot tell apart from a
     * real volume of 0.
     */
    public int getVolume() {
        int result = 0;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
                if (service != null) {
                    Action action = service.getAction("GetVolume");
                    if (null == action) return result;
                    action.setArgumentValue("InstanceID", 0);
                    action.setArgumentValue("Channel", "Master");
                    if (action.postControlAction()) {
                        result = action.getArgumentIntegerValue("CurrentVolume");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the maximum of the Volume state variable's allowed range from the service description;
     * it stays 100 when the range is absent or not numeric.
     */
    public int getMaxVolume() {
        int result = 100;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
                if (service != null) {
                    ServiceStateTable serviceStateTable = service.getServiceStateTable();
                    for (int i = 0; i < serviceStateTable.size(); i++) {
                        StateVariable stateVariable = serviceStateTable.getStateVariable(i);
                        if (stateVariable.getName().equals("Volume")) {
                            result = Integer.parseInt(stateVariable.getAllowedValueRange().getMaximum());
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the master channel volume; value is passed as given, with no check against
     * getMaxVolume.
     */
    public boolean setVolume(int value) {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
                if (service != null) {
                    Action action = service.getAction("SetVolume");
                    if (null == action) return result;
                    action.setArgumentValue("InstanceID", 0);
                    action.setArgumentValue("Channel", "Master");
                    action.setArgumentValue("DesiredVolume", value);
                    result = action.postControlAction();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Seeks to an offset in milliseconds, sent as REL_TIME without the millisecond part; for
     * example, 65500 becomes "00:01:05".
     */
    public boolean seek(int position) {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service != null) {
                    Action action = service.getAction("Seek");
                    if (null == action) return result;
                    action.setArgumentValue("InstanceID", 0);
                    action.setArgumentValue("Unit", "REL_TIME");
                    action.setArgumentValue("Target", formatTimeWithMillis(position, false));
                    boolean ok = action.postControlAction();
                    if(ok) {
                        this.position = position;
                        // The history is cleared so that samples taken before a seek to near the
                        // end, or away from it, do not sway checkPlayNext; the new position is
                        // then stored in the current ring slot.
                        Arrays.fill(mPositions, 0);
                        if(mPositionIndex >= 0) mPositions[mPositionIndex] = position;
                    }
                    result = ok;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decides whether event metadata came from this helper: it looks for the marker node and a
     * musicId equal to currentMusicId. It returns true only when both match and a device is still
     * selected. When a device is selected and the metadata does not match, failIfConnected throws
     * DeviceLostException.
     */
    private boolean isOwnMedia(String value, PageValue pageValue) {
        boolean existed = false;
        try {
            XmlPullParser parser = new XmlPullParser();
            Node root = parser.parse(value);
            if (root == null) return existed;
            // Metadata without the marker node is foreign; with no device selected, the method
            // simply returns false.
            Node dlnaNode = root.getNode(0).getNode("neteasemusicdlna");
            if(dlnaNode==null) {
                existed = failIfConnected();
                if(!existed) return existed;
            } else {
                // If pageValue is given, it receives the parsed id even when that id is not the
                // current track.
                Node musicIdNode = root.getNode(0).getNode("netease:musicId");
                long musicId = Long.parseLong(musicIdNode.getValue());
                if (pageValue != null) pageValue.setLongValue(musicId);
                // A DeviceLostException thrown inside this try is caught by the Throwable handler,
                // which returns false; either result leads handleEvent to drop the device.
                if ((musicIdNode == null || musicId != currentMusicId) && !failIfConnected()) return existed;
            }
        } catch (ParserException | NumberFormatException e) {
            // Unparsable metadata or a non-numeric id counts as foreign; the exception thrown from
            // here does leave the method.
            existed = failIfConnected();
            if(!existed) return existed;
        } catch (Throwable e) {
            e.printStackTrace();
            return existed;
        }
        // Reached only when the media matched, so the result reduces to whether a device is still
        // selected.
        existed = selectedDevice != null;
        return existed;
    }

    /**
     * Lets isOwnMedia turn a mismatch into DeviceLostException only while a device is connected;
     * otherwise the mismatch is reported as false.
     */
    private boolean failIfConnected() {
        if(selectedDevice != null) {
            throw new DeviceLostException();
        }
        return false;
    }

    /**
     * Polls GetPositionInfo and converts RelTime to milliseconds. It returns 0, not the cached
     * position, when the action is missing or fails; an unparsable RelTime also yields 0, because
     * parseTime returns 0 on malformed input.
     */
    public int getPosition() {
        int result = 0;
        try {
            if (selectedDevice != null) {
                Service avService = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (avService != null) {
                    Action getPositionInfoAction = avService.getAction("GetPositionInfo");
                    if (getPositionInfoAction == null) return result;
                    getPositionInfoAction.setArgumentValue("InstanceID", 0);
                    if (getPositionInfoAction.postControlAction()) {
                        int remoteOffset = parseTime(getPositionInfoAction.getArgumentValue("RelTime"));
                        if (remoteOffset >= 0) position = remoteOffset;
                        // The cached field is returned so that result and position stay equal
                        // after a successful poll.
                        result = position;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On success, the presets make the renderer's following STOPPED event match transportState, so
     * it does not schedule the end-of-track check in message 1.
     */
    public boolean stop() {
        boolean result = false;
        try {
            if (selectedDevice != null) {
                Service avService = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (avService != null) {
                    Action stopAction = avService.getAction("Stop");
                    if (stopAction == null) return result;
                    stopAction.setArgumentValue("InstanceID", 0);
                    result = stopAction.postControlAction();
                    if (result) {
                        position = 0;
                        transportState = "STOPPED";
                        Arrays.fill(mPositions, 0);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Subscribes to AVTransport and then to RenderingControl events, and records their SIDs for
     * handleEvent's filter. It returns true only if both succeed.
     */
    public boolean subscribe() {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service != null) {
                    // SIDs from an earlier device are dropped, so that device's late events are
                    // ignored.
                    subscribedSids.clear();
                    boolean ok = controlPoint.subscribe(service);
                    boolean avTransportOk=ok;
                    if(ok) {
                        subscribedSids.add(service.getSID());
                    } else return result;
                    // If this subscription fails, the AVTransport SID stays recorded, so transport
                    // events are still handled even though the method returns false.
                    service = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
                    ok = controlPoint.subscribe(service);
                    result = ok && avTransportOk;
                    if(result) subscribedSids.add(service.getSID());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Cancels both subscriptions in the same order and stops at the first failure, leaving the
     * remaining SID in the set.
     */
    public boolean unsubscribe() {
        boolean result=false;
        try {
            if (selectedDevice != null) {
                Service service = selectedDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (service == null) return result;
                boolean ok = controlPoint.unsubscribe(service);
                if(ok) subscribedSids.remove(service.getSID());
                else return result;
                service = selectedDevice.getService("urn:schemas-upnp-org:service:RenderingControl:1");
                ok = controlPoint.unsubscribe(service);
                result = ok;
                if(result) subscribedSids.remove(service.getSID());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Can be called more than once: an earlier worker thread is quit along with its queued
     * messages, the network receiver is registered again and a fresh ControlPoint replaces the old
     * one. The last step queues the first device search.
     */
    public void init(Context context, Playback.Callback callback, DlnaController.DlnaCallback dlnaListener) {
        this.context = context;
        playerCallback = callback;
        this.dlnaListener = dlnaListener;
        mainHandler = new Handler();
        // The old thread is quit only after its queue is emptied, so no stale poll or stop check
        // runs against the new state.
        if(workerThread!=null && workerThread.isAlive()) {
            workerHandler.removeCallbacksAndMessages(null);
            workerThread.quit();
        }
        workerThread = new HandlerThread("DlnaThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 2 carries the debounced volume in arg1.
                    case 2:
                        DlnaHelper.this.dlnaListener.onStateChanged(msg.arg1);
                        break;
                    case 4:
                        refreshDevices();
                        break;
                    // Message 1 is the delayed STOPPED check: if the recent positions were near
                    // the end, checkPlayNext reports completion; otherwise state code 1 is
                    // reported.
                    case 1:
                        workerHandler.removeMessages(8);
                        DebugLogger.log("DlnaHelper", ">>>>handleMessage WHAT_STOP");
                        if(!checkPlayNext(false)) {
                            callback.onStateChanged2(1);
                            DebugLogger.log("DlnaHelper", ">>>>onStop dlna");
                        }
                        break;
                    // Message 7 reschedules itself every 3 s as long as one is not already queued,
                    // so the loop keeps running; position checks happen only while the renderer is
                    // PLAYING.
                    case 7:
                        DebugLogger.log("DlnaHelper", ">>>>handleMessage WHAT_CHECK_NEXT");
                        if(!workerHandler.hasMessages(7))
                            workerHandler.sendEmptyMessageDelayed(7, 3 * 1000L);
                        if(isPlaying()) checkPlayNext(true);
                        break;
                    case 8:
                        DebugLogger.log("DlnaHelper", ">>>>handleMessage WHAT_WAIT_STOP");
                        // obj holds the id that was current when message 8 was queued; if play has
                        // switched tracks since then, the check is skipped.
                        if(currentMusicId==Long.parseLong(msg.obj.toString())) checkPlayNext(false);
                        break;
                    case 6:
                        stop();
                        break;
                }
            }
        };
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // this guards against registering twice across repeated init calls.
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
        }
        // The old control point is destroyed while controlPoint still refers to it, before
        // startControlPoint replaces the field.
        reset(true);
        // Makes the first searchDevices run start the new control point instead of only searching.
        mSearchStarted = false;
        context.registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        startControlPoint();
        workerHandler.removeMessages(4);
        workerHandler.sendEmptyMessage(4);
    }

    /**
     * Ring buffer of the last five position samples in milliseconds; the index starts at -1, so
     * the first sample goes into slot 0.
     */
    private int mPositionIndex = -1;
    private int[] mPositions = new int[5];

    // the track counts as finished when a recent position reached or came close to its duration
    private boolean checkPlayNext(boolean isCheckNext) {
        // Samples the position into the ring and treats the track as finished when the position
        // reached duration or any stored sample lies within the tolerance of it. It returns
        // whether that was the case.
        boolean needNext=false;
        mPositionIndex = (mPositionIndex+1)%mPositions.length;
        int position = getPosition();
        mPositions[mPositionIndex] = position;
        // A position at or past the end ends the track right away; for example, position 200000
        // with duration 200000.
        needNext = position >= duration;
        if(!needNext) {
            for (int p : mPositions) {
                // The tolerance is 3000 ms for the running loop and 6000 ms for a stop check. For
                // example, with duration 200000, a sample of 197500 is 2500 away and matches in
                // both modes; a sample of 195000 is 5000 away and matches only in a stop check.
                if (Math.abs(p - duration) <= (isCheckNext ? 1 : 2) * 3000) {
                    needNext = true;
                    break;
                }
            }
        }
        DebugLogger.log("DlnaHelper", ">>>>mPositions:"+Arrays.toString(mPositions)+","+duration);
        if(needNext) {
            DebugLogger.log("DlnaHelper", ">>>>checkPlayNext needNext,"+isCheckNext);
            // In the loop, a match only arms message 8 to check again in 3 s, tagged with the
            // current id; completion is reported from that second, wider check.
            if (isCheckNext) {
                if (!workerHandler.hasMessages(8))
                    workerHandler.sendMessageDelayed(workerHandler.obtainMessage(8, currentMusicId), 3 * 1000L);
            } else {
                // Clearing samples and the pending stop check ensures one completion per track.
                Arrays.fill(mPositions, 0);
                workerHandler.removeMessages(1);
                playerCallback.onCompletion();
            }
        }
        return needNext;
    }

    /**
     * Only renderers of device type version 1 are kept; the type is compared case-insensitively.
     */
    private boolean isMediaRenderer(Device device) {
        return device != null && "urn:schemas-upnp-org:device:MediaRenderer:1".equalsIgnoreCase(device.getDeviceType());
    }

    private String formatTime(int ms) {
        return formatTimeWithMillis(ms, true);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops the remainder. For example,
     * 3725999 gives "01:02:05", or "01:02:05.000" with appendMillis.
     */
    private String formatTimeWithMillis(int ms, boolean appendMillis) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = (seconds % 3600) % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds) + (appendMillis ? ".000" : "");
    }

    /**
     * Parses an H:MM:SS string into milliseconds. For example, "0:03:25" gives 205000, and
     * "1:00:00.500" fails on its seconds part and gives 0. A null input is not caught here.
     */
    private int parseTime(String timeStr) {
        int result = 0;
        try {
            String[] timeParts = timeStr.split(":");
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            int second = Integer.parseInt(timeParts[2]);
            result = ((hour * 3600 + minute * 60 + second)) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the listener a new snapshot list, so later changes to devices do not show through it.
     */
    private void notifyDevicesChanged() {
        dlnaListener.onDevicesFound(toDlnaDevices(devices));
    }

    private List<DlnaDevice> toDlnaDevices(List<Device> devices) {
        List<DlnaDevice> dlnaDevices = new ArrayList<>();
        for(Device device : devices) {
            dlnaDevices.add(new DlnaDevice(device.getFriendlyName(), device.getSerialNumber()));
        }
        return dlnaDevices;
    }

    private DlnaDevice toDlnaDevice(Device device) {
        return device==null?null:new DlnaDevice(device.getFriendlyName(), device.getSerialNumber());
    }

    public boolean isConnected() {
        return selectedDevice != null;
    }

    /**
     * Selects the known device with a matching serial number. An unknown serial leaves the current
     * selection unchanged, and null deselects without notifying the listener.
     */
    public void selectDevice(DlnaDevice dlnaDevice) {
        if(dlnaDevice!=null) {
            for (Device device : devices) {
                if (device.getSerialNumber().equals(dlnaDevice.getSerialNumber())) {
                    selectedDevice = device;
                    return;
                }
            }
            return;
        }
        selectedDevice = null;
    }

    public DlnaDevice getSelectedDevice() {
        return toDlnaDevice(selectedDevice);
    }

    public List<DlnaDevice> getDevices() {
        return toDlnaDevices(devices);
    }

    /**
     * Removes the first device whose UDN matches case-insensitively. If it was the selected one,
     * the listener gets onDone before the new device list.
     */
    public void removeDevice(Device device) {
        Iterator<Device> devicesIt = devices.iterator();
        while(devicesIt.hasNext()) {
            Device current = devicesIt.next();
            String udn = current.getUDN();
            if(device.getUDN().equalsIgnoreCase(udn)) {
                devicesIt.remove();
                if(selectedDevice!=null && selectedDevice.getUDN().equalsIgnoreCase(current.getUDN())) {
                    boolean existed = selectedDevice!=null;
                    selectedDevice = null;
                    if(existed) dlnaListener.onDone();
                }
                notifyDevicesChanged();
                break;
            }
        }
    }

    /**
     * The listener always receives the now empty list; onDone follows only if a device was
     * selected.
     */
    private void clearDevices() {
        boolean existed = selectedDevice!=null;
        devices.clear();
        selectedDevice = null;
        notifyDevicesChanged();
        if(existed) {
            dlnaListener.onDone();
        }
    }

    /**
     * On wifi loss, the control point is stopped but kept along with its listeners, and the worker
     * thread stays alive, so onNetworkConnected can restart searching.
     */
    private void onNetworkLost() {
        if(isWorkerAlive()) shutdown(false, false);
    }

    /**
     * Clears the device list first, so the listener sees the loss at once, then stops the control
     * point; destroy also detaches the listeners and drops the field.
     */
    private void reset(final boolean destroy) {
        clearDevices();
        stopControlPointAsync(destroy);
    }

    // stopping the control point does network work, so keep it off the main thread
    private void stopControlPointAsync(final boolean destroy) {
        // On the main thread, the current control point is captured before submitting. This way,
        // the background stop targets it even if startControlPoint has replaced the field in the
        // meantime, as happens in init.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            final ControlPoint target = controlPoint;
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    stopControlPoint(target, destroy);
                }
            });
        } else {
            stopControlPoint(destroy);
        }
    }

    /**
     * Synchronized with startControlPoint, so the field cannot be swapped halfway through a stop.
     */
    private synchronized void stopControlPoint(boolean release) {
        stopControlPoint(controlPoint, release);
    }

    private synchronized void stopControlPoint(ControlPoint target, boolean release) {
        if(target!=null) {
            target.stop();
            if(release) {
                target.removeDeviceChangeListener(deviceChangeListener);
                target.removeEventListener(eventListener);
                // The field is cleared only if it still refers to the stopped instance, so a newer
                // control point created by init survives a late background stop.
                if(controlPoint==target) controlPoint = null;
            }
        }
    }

    /**
     * Only creates the control point and attaches listeners; searchDevices starts it on the worker
     * thread.
     */
    private synchronized void startControlPoint() {
        controlPoint = new ControlPoint();
        controlPoint.addDeviceChangeListener(deviceChangeListener);
        controlPoint.addEventListener(eventListener);
    }

    private boolean isWorkerAlive() {
        return workerThread!=null && workerThread.isAlive();
    }

    /**
     * Drops all queued worker messages first, so no poll or stop check runs during teardown. The
     * remaining work, which starts with a network Stop action, is moved off the main thread.
     */
    public void release() {
        if(isWorkerAlive()) {
            workerHandler.removeCallbacksAndMessages(null);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                NeteaseAsyncTask.submit(new Runnable() {
                    @Override
                    public void run() {
                        releaseFromMain();
                    }
                });
            } else releaseFromMain();
        }
    }

    private void releaseFromMain() {
        stop();
        // Teardown clears devices, destroys the control point, removes all queued work,
        // unregisters the receiver and quits the worker thread.
        Runnable teardown = new Runnable() {
            @Override
            public void run() {
                shutdown(true, true);
            }
        };
        // The teardown runs on the thread of the device callbacks. Once that looper has quit no
        // callback runs any more, so it runs here.
        if(mainHandler.getLooper() == Looper.myLooper() || !mainHandler.post(teardown)) teardown.run();
    }

    /**
     * release also unregisters the receiver and quits the worker; stopSubcriber is passed to reset
     * as its destroy flag.
     */
    private void shutdown(boolean release, boolean stopSubcriber) {
        reset(stopSubcriber);
        if(workerHandler!=null) workerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        if(release) {
            try {
                context.unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
            }
            if (null != workerThread && workerThread.isAlive()) workerThread.quit();
        }
    }

    /**
     * Last wifi status seen by the receiver, first read when the helper is built; only changes of
     * this value trigger the handlers.
     */
    private boolean mNetworkAvailable = NetworkUtils.isWifiConnected();

    private EventListener eventListener = new EventListener() {
        @Override
        public void eventNotifyReceived(final String uuid, final long seq, final String varName, final String value) {
            // Handing the event to mainHandler keeps handleEvent on the same thread as the
            // device-list handling.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleEvent(uuid, seq, varName, value);
                }
            });
        }
    };

    private DeviceChangeListener deviceChangeListener = new DeviceChangeListener() {

        @Override
        public void deviceAdded(final Device dev) {
            if (isMediaRenderer(dev)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The control point may report the same renderer again; a device whose UDN
                        // is already listed is ignored.
                        for(Iterator<Device> it = devices.iterator(); it.hasNext();) {
                            String udn = it.next().getUDN();
                            if(dev.getUDN().equalsIgnoreCase(udn)) return;
                        }
                        devices.add(dev);
                        notifyDevicesChanged();
                    }
                });
            }
        }

        @Override
        public void deviceRemoved(final Device dev) {
            if (isMediaRenderer(dev)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDevice(dev);
                    }
                });
            }
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only wifi counts as available; connectivity broadcasts that do not change the wifi
            // status are ignored.
            if(NetworkUtils.isWifiConnected()) {
                if(!mNetworkAvailable) {
                    mNetworkAvailable = true;
                    onNetworkConnected();
                }
            } else {
                if(mNetworkAvailable) {
                    mNetworkAvailable = false;
                    onNetworkLost();
                }
            }
        }
    };

    public void onNetworkConnected() {
        clearDevices();
        // With the control point stopped by onNetworkLost, the next search run must start it again
        // rather than only search.
        mSearchStarted = false;
        restartSearch();
    }

    /**
     * Resets the backoff and queues an immediate search, but only while the worker thread is
     * alive; after release, it does nothing.
     */
    public void restartSearch() {
        if(isWorkerAlive()) {
            retryCount = 0;
            workerHandler.removeMessages(4);
            workerHandler.sendEmptyMessage(4);
        }
    }

    private int retryCount = 0;

    private void refreshDevices() {
        try {
            searchDevices();
        } catch(ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Every run counts, successful or not. With the defaults, runs one and two schedule the
        // next after 15000 ms, and from run three on the delay is backoffIntervalMs.
        retryCount++;
        // Keeps the count past the threshold instead of letting it overflow to a negative value,
        // which would bring back the short interval.
        if(retryCount==Integer.MAX_VALUE) retryCount = failureThreshold+1;
        // Each run schedules the next, so exactly one search chain exists as long as restartSearch
        // and init remove message 4 before sending it.
        if(isWorkerAlive()) workerHandler.sendEmptyMessageDelayed(4, nextPollDelay());
    }

    private int nextPollDelay() {
        // Without wifi, the next run is pushed out by Integer.MAX_VALUE ms, and searching resumes
        // through onNetworkConnected.
        if(!NetworkUtils.isWifiConnected()) {
            return Integer.MAX_VALUE;
        }
        return retryCount>=failureThreshold?backoffIntervalMs:pollIntervalMs;
    }

    private boolean mSearchStarted;

    // the first run starts the control point, later runs send a new search
    private void searchDevices() {
        NeteaseMusicUtils.log("DlnaHelper", (Object) (">>>>>refreshDevices:"+ mSearchStarted));
        if(controlPoint!=null) {
            if (mSearchStarted) {
                controlPoint.search();
            } else {
                // The control point is stopped before starting, so a start after a network loss or
                // after init begins from a clean state. mSearchStarted is set only on success, so
                // a failed start is retried on the next run.
                controlPoint.stop();
                if (controlPoint.start()) {
                    mSearchStarted = true;
                }
            }
        }
    }
}
