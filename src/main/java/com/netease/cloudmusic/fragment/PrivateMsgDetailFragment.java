/*
 * Shows a one-to-one private chat: a paged list of messages from the server merged with locally
 * stored unsent ones, a bar to type text or pick pictures, and menu actions to blacklist, report
 * or set an alias for the other user. The list's data loader does the first fetch and starts
 * refreshRunnable, which polls for newer messages every 15 seconds through LoadMessagesTask;
 * scrolling to the top loads older pages through the same task. SendTextTask and SendPicTask post
 * messages in the background. Failed sends go into pendingMessages and the local DAO, so
 * mergeMessagesInRange can splice them into later server results. Picture upload progress travels
 * by local broadcast to uploadReceiver, which repaints the matching visible cell.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.PictureChooserActivity;
import com.netease.cloudmusic.activity.SetAliasActivity;
import com.netease.cloudmusic.adapter.PrivateMsgAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.dao.PrivateMessageDao;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.FrequencyLimitException;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.PrivatePicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.module.transfer.common.ProgressListener;
import com.netease.cloudmusic.module.transfer.upload.nos.NosUploader;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.BlacklistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.ImageUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Fields such as editText, sendTextView, emotionButton, emotionView, themeManager and nightMode
 * are not declared here and come from the superclass; this class fills them in bindExtraView and
 * overrides its text watcher and send hook.
 */
public class PrivateMsgDetailFragment extends CommentBarFragment {
    /**
     * Paged list that owns the data loader for the first page; getRealAdapter returns the
     * PrivateMsgAdapter whose item list every merge below reads and edits in time order.
     */
    private PagerListView<PrivateMessageDetail> messageList;
    private PrivateMsgAdapter adapter;

    /**
     * Set by the scroll listener when an older-page load starts and cleared in onMessagesLoaded,
     * so reaching the top twice cannot start two overlapping loads.
     */
    private boolean isLoadingMore = false;
    /**
     * Becomes false whenever a fetched page has fewer than pageSize items; after that the scroll
     * listener stops asking for older pages.
     */
    private boolean hasMoreMessages = true;
    /**
     * Used for both the first page and every older page; a page shorter than this means the
     * history has run out.
     */
    private int pageSize = 10;

    private Profile targetProfile;
    private Profile selfProfile;
    private View loadingHeader;

    /**
     * Passed to every fetch so the API can fill it; showEntryHint reads its entry text and
     * showRecommendHint its long value.
     */
    private PageValue pageValue = new PageValue();
    /**
     * Polling task for new messages; refreshRunnable skips starting another while this one is
     * RUNNING, and onDestroy cancels it.
     */
    private LoadMessagesTask refreshTask;
    /**
     * Task loading an older page when the list is scrolled to the top; cancelled in onDestroy if
     * still unfinished.
     */
    private LoadMessagesTask loadMoreTask;

    /**
     * Id of the other party, copied from targetProfile in onCreate; stays 0 when the activity has
     * no extras. Used for every fetch and as the single recipient in sends.
     */
    private long userId;
    private View hintBlock;
    private TextView hintText;

    /**
     * Main-thread handler that schedules refreshRunnable; its callbacks are removed in onDestroy
     * so polling stops with the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Chat bar container whose top padding is switched between showPictureButton and
     * showPostButton.
     */
    private View editBlock;
    private ImageView pictureButton;
    // 保存待发送的消息
    private ArrayList<PrivateMessageDetail> pendingMessages = new ArrayList<PrivateMessageDetail>();

    /**
     * Maps each picture message being uploaded to its task, so cancelSending can reach the task
     * and fetchList can skip local cleanup while any upload is in flight; entries are removed in
     * both the result and error paths of SendPicTask.
     */
    private ConcurrentHashMap<PrivateMessageDetail, SendPicTask> sendingTasks = new ConcurrentHashMap<PrivateMessageDetail, SendPicTask>();
    /**
     * Listens for the local BLACKLIST_CHANGE broadcast and keeps targetProfile's blacklist and
     * following flags in step with it.
     */
    private BroadcastReceiver blacklistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which cannot match a real profile, so such broadcasts
            // fall through the check below.
            long userId = intent.getLongExtra("user_id", 0);

            if (targetProfile == null || targetProfile.getUserId() != userId) {
                return;
            }

            int action = intent.getIntExtra("action_type", 0);

            // Action 1 puts the user on the blacklist and also clears following; any other action
            // only clears the blacklist flag.
            if (action == 1) {
                targetProfile.setInBlacklist(true);
                targetProfile.setFollowing(false);
            } else {
                targetProfile.setInBlacklist(false);
            }

            ((BaseActivity)getActivity()).invalidateOptionsMenu();
        }
    };

    /**
     * Receives the upload broadcasts sent by SendPicTask through the broadcast helpers below:
     * state 5 carries a progress percentage, any other state asks the cell to rebind to the
     * message's new send state.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("upload_state", -1);
            int progress = intent.getIntExtra("upload_progress", -1);
            // The message is located with indexOf, which relies on PrivateMessageDetail's equals
            // to match the broadcast extra against the adapter's items.
            PrivateMessageDetail data = (PrivateMessageDetail)intent.getSerializableExtra("update_list");
            //使用IndexOf方法，判断属于哪一个cell
            int cellPosition = adapter.getItems().indexOf(data);
            // A message no longer in the list, for example one removed after a resend, is ignored.
            if (cellPosition < 0)
                return;

            // Progress is first stored on the message's PrivatePicInfo so a cell rebound later
            // while scrolling shows the current percentage, then pushed to the cell if it is on
            // screen.
            if (5 == state) {
                //更新PrivateMessageDetail对象中的PrivatePicInfo对象
                if(adapter != null && adapter.getItems() !=null && adapter.getItems().size() > cellPosition){
                    Object object = data.getMsgObject();
                    if(object != null && object instanceof  PrivatePicInfo)
                        ((PrivatePicInfo)object).setProgress(progress);
                }

                // The list's positions count header views but adapter indexes do not. Example: one
                // header, first visible position 3, cellPosition 4 gives list position 5 and child
                // index 4 - 3 + 1 = 2.
                if (cellPosition >= messageList.getFirstVisiblePosition() - messageList.getHeaderViewsCount()
                        && cellPosition <= messageList.getLastVisiblePosition()) {
                    int position = cellPosition - messageList.getFirstVisiblePosition()
                            + messageList.getHeaderViewsCount();
                    // getChildAt returns null for an index outside the attached children, so
                    // off-screen cells are skipped and pick up the stored progress when they are
                    // bound.
                    View cell = messageList.getChildAt(position);
                    if (cell != null) {
                        Object tag = cell.getTag();
                        // Only picture rows carry a PicHolder tag; any other holder at this index
                        // is left alone.
                        if (tag instanceof PrivateMsgAdapter.PicHolder) {
                            ((PrivateMsgAdapter.PicHolder) tag).showUploadProgress(progress);
                        }
                    }
                }
            } else {
                // Non-progress states use the same visible-range arithmetic, but rebind the whole
                // cell so its sending or failed look follows the message's current id.
                if (cellPosition >= messageList.getFirstVisiblePosition() - messageList.getHeaderViewsCount()
                        && cellPosition <= messageList.getLastVisiblePosition()) {
                    int position = cellPosition - messageList.getFirstVisiblePosition()
                            + messageList.getHeaderViewsCount();
                    View cell = messageList.getChildAt(position);

                    if (cell != null) {
                        Object tag = cell.getTag();
                        if (tag instanceof PrivateMsgAdapter.PicHolder) {
                            ((PrivateMsgAdapter.PicHolder) tag).rebind(data);
                        }
                    }
                }
            }
        }
    };


    /**
     * Orders messages by ascending time for Collections.sort; compareTime returns 1 only when the
     * first time is strictly later, and -1 otherwise, including when the times are equal.
     */
    public class MessageTimeComparator implements Comparator {
        public int compareTime(PrivateMessageDetail feed1, PrivateMessageDetail feed2) {
            return (feed1.getTime() - feed2.getTime()) > 0?1:-1;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTime((PrivateMessageDetail)lhs, (PrivateMessageDetail)rhs);
        }
    }

    /**
     * Loads messages in one of two modes: polling fetches messages newer than the newest
     * server-backed one and appends them, otherwise it fetches the page before the oldest
     * server-backed one and prepends it. Both modes splice pending messages into the result before
     * it reaches the UI thread.
     */
    class LoadMessagesTask extends NeteaseAsyncTask {
        /**
         * Time baseline of the last poll; it stays 0 while the list is empty, so the merge then
         * accepts every pending message.
         */
        private long latestTime = 0;
        private boolean isPolling;

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostResult(Object result) {
            onMessagesLoaded((List<PrivateMessageDetail>) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return loadMessages((Void[]) params);
        }

        public LoadMessagesTask(Context context, boolean isPolling) {
            super(context);
            this.isPolling = isPolling;
        }

        /**
         * Runs on the background thread through runInBackground and returns null on any failure,
         * which onMessagesLoaded treats as a failed load.
         */
        protected List<PrivateMessageDetail> loadMessages(Void... params) {
            try {
                PrivateMsgAdapter adapter = (PrivateMsgAdapter) messageList.getRealAdapter();
                List<PrivateMessageDetail> items = adapter.getItems();
                List<PrivateMessageDetail> outNetMessages = null;
                int messageTotalNumbers = items.size();

                long lastRequestTime = -1;

                // Polling takes the newest time among items with a positive id, skipping locally
                // created rows whose ids are negative. Example: items (100, id 5), (200, id 6),
                // (250, id -2) give lastRequestTime 200.
                if (isPolling) {
                    // 取已发送消息中最新的时间，只拉取之后的新消息
                    if (items != null && items.size() > 0) {
                        int i = messageTotalNumbers - 1;
                        lastRequestTime = -1;
                        while (i >= 0) {
                            PrivateMessageDetail detail = items.get(i);
                            lastRequestTime = detail.getId() > 0 && lastRequestTime < detail.getTime() ? detail.getTime():lastRequestTime;
                            i--;
                        }
                        latestTime = lastRequestTime;
                    }

                    // With no qualifying item, lastRequestTime is still -1 when passed to the API.
                    outNetMessages = ApiClient.getInstance().fetchNewMessages(userId,
                            lastRequestTime, pageValue);
                    // Adds pending messages newer than the poll baseline and sorts by time, so a
                    // failed local message keeps its place among new arrivals.
                    mergeMessagesInRange(outNetMessages, latestTime, 0);
                } else {
                    // 取已发送消息中最早的时间，加载更早的记录
                    if (items != null && items.size() > 0) {
                        // Older-page mode looks for the oldest positive-id time. The first loop
                        // seeds the value with the time of the last positive-id item, the second
                        // lowers it to the minimum. Example: (150, id 3), (120, id -2), (180, id
                        // 4) seed 180 and end at 150.
                        lastRequestTime = -1;
                        int j = 0;
                        while (j < items.size()) {
                            lastRequestTime = items.get(j).getId() > 0 ? items.get(j).getTime():lastRequestTime;
                            j++;
                        }

                        j = 0;
                        while (j < items.size()) {
                            PrivateMessageDetail detail = items.get(j);
                            lastRequestTime = detail.getId() > 0 && detail.getTime() < lastRequestTime ? detail.getTime():lastRequestTime;
                            j++;
                        }

                    }

                    outNetMessages = ApiClient.getInstance().fetchMessages(
                            userId, lastRequestTime, pageSize, pageValue);

                    // A full page means more history may exist; a short one stops further older
                    // loads.
                    if (outNetMessages != null) {
                        if (outNetMessages.size() < pageSize)
                            hasMoreMessages = false;
                        else
                            hasMoreMessages = true;

                        // topTime is the smaller of the first and last times, so the page's span
                        // is known without assuming its order. Pending messages between topTime
                        // and lastRequestTime are merged in. Example: page times 90 to 140 with
                        // lastRequestTime 150 accepts a pending message at 145 but not one at 160,
                        // which is already shown.
                        if (outNetMessages.size() > 0) {
                            PrivateMessageDetail oldDetail = outNetMessages.get(0);
                            PrivateMessageDetail newDetail = outNetMessages.get(outNetMessages.size() - 1);
                            if(newDetail != null && oldDetail != null){
                                long topTime = Math.min(newDetail.getTime(),oldDetail.getTime());
                                mergeMessagesInRange(outNetMessages, topTime, lastRequestTime);
                            }

                        }
                    }
                }

                return outNetMessages;
            } catch (Exception e) {
                // A failed poll reschedules itself here, since onMessagesLoaded's null branch does
                // not; without this the 15-second polling would stop after the first error.
                e.printStackTrace();
                if (isPolling) {
                    handler.postDelayed(refreshRunnable, 15000L);
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread with whatever loadMessages returned.
         */
        protected void onMessagesLoaded(List<PrivateMessageDetail> data) {
            if (data != null) {
                int messageSize = data.size();
                // For a poll, fetched pictures that already sit in the list as local rows are
                // dropped by mergeLocalPictures, which moves their server id and time onto the
                // existing rows. The rest are appended and the caller's result is refreshed.
                if (isPolling) {
                    if (messageSize > 0) {
                        List<PrivateMessageDetail> alreadyMessages = ((PrivateMsgAdapter)messageList.getRealAdapter()).getItems();
                        mergeLocalPictures(data, alreadyMessages);
                        adapter.addMessages(data);

                        setActivityResult(false);
                    }

                    // Each poll schedules the next one whether or not anything arrived, which
                    // keeps the 15-second chain going.
                    handler.postDelayed(refreshRunnable, 15000L);
                } else {
                    // Older messages are inserted at index 0 from last to first, so they end up at
                    // the top in the order the page came in.
                    int topOffset = 0;
                    if (messageSize > 0) {
                        for (int item = messageSize - 1; item >= 0; item--) {
                            adapter.insert(0, data.get(item));
                        }

                        // The top of child 1 is the pixel offset used to restore the position
                        // after the insert; without that child the method stops here.
                        if (messageList == null || messageList.getChildAt(1) == null) {
                            return;
                        }

                        topOffset = messageList.getChildAt(1).getTop();
                    }

                    // The header is removed for good when no older pages remain, and only hidden
                    // otherwise.
                    updateLoadingHeader(hasMoreMessages ? false:true);
                    isLoadingMore = false;
                    // The adapter is told how many rows were just prepended; 20 ms later this is
                    // reset to Integer.MAX_VALUE, at the same time as the transcript mode is
                    // restored.
                    adapter.setTimeLineStartPosition(messageSize);
                    adapter.notifyDataSetChanged();
                    int headNumber = messageList.getHeaderViewsCount();
                    // Selecting the row at header count plus the number of inserted rows, at the
                    // old offset, keeps the previously visible message still. Example: 1 header
                    // and 10 new rows select position 11.
                    messageList.setSelectionFromTop(headNumber + messageSize, topOffset);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The scroll listener switched to normal transcript mode before
                            // loading so the prepend would not jump to the bottom; always-scroll
                            // is restored only after the position is set.
                            messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            adapter.setTimeLineStartPosition(Integer.MAX_VALUE);
                        }
                    }, 20);
                }

                // The fetch has refreshed pageValue, so the hint may now have text to show.
                showHint();

            } else {

                // On a null result transcript mode is restored at once. A failed older-page load
                // also collapses the header, clears the loading flag and shows a toast, while a
                // failed poll stays silent.
                messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                if (!isPolling) {
                    updateLoadingHeader(false);
                    isLoadingMore = false;
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                }
            }
        }
    }

    /**
     * Sends one text message. The params are type, recipient ids as a JSON array, and content. The
     * server returns the messages after lastTime into outNetMessages, which replace the matching
     * tail of the list.
     */
    class SendTextTask extends NeteaseAsyncTask {
        private boolean resending = false;
        private PrivateMessageDetail pendingMessage = null;
        private String content = "";
        /**
         * Starts at 1 and becomes the time of the list's last item before sending; it is the point
         * after which the server's returned messages take over.
         */
        private long lastTime = 1;
        private List<PrivateMessageDetail> outNetMessages = new ArrayList<PrivateMessageDetail>();

        @Override
        protected void onPostResult(Object result) {
            onSendResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return sendText((String[]) params);
        }

        public SendTextTask(Context context) {
            super(context);
        }

        /**
         * Turns the task into a resend of an existing failed row, which is removed from the list
         * and store when the send succeeds.
         */
        public void setPendingMessage(PrivateMessageDetail pendingMessage) {
            this.pendingMessage = pendingMessage;
            resending = true;
        }

        protected Integer sendText(String... params) {
            int error;

            try {
                // The content is kept so a failed first send can still be shown as a local
                // message.
                this.content = params[2];
                NeteaseMusicUtils.logEventWithContent(content, "n141");
                List<PrivateMessageDetail> items = adapter.getItems();

                // The last item is used whatever its id, so local pending rows also move the
                // baseline.
                if (items.size() != 0) {
                    this.lastTime = items.get(items.size()-1).getTime();
                }

                int code = ApiClient.getInstance().sendMessage(0, params[0],
                        params[1], params[2],
                        lastTime, null, null, outNetMessages);

                // Pending messages later than lastTime are merged into the returned list, so they
                // stay visible after the tail is replaced.
                if (code == 200 && outNetMessages.size() != 0) {
                    mergeMessagesInRange(outNetMessages, lastTime, 0);
                }
                error = code;
            } catch (Throwable ex) {
                // API error codes 3, 4 and 5 and FrequencyLimitException are rethrown out of the
                // background method instead of being reported as result 0; every other failure
                // becomes 0, which onSendResult treats as a failed send.
                boolean shouldForward = false;

                if (ex instanceof ApiException) {
                    int errorCode = ((ApiException)ex).getCode();
                    if (errorCode == 5
                            || errorCode == 4
                            || errorCode == 3
                            ) {
                        shouldForward = true;
                    }
                } else if (ex instanceof FrequencyLimitException) {
                    shouldForward = true;
                }

                if (shouldForward) {
                    throw ex;
                }

                ex.printStackTrace();
                error = 0;
            }

            return error;
        }

        protected void onSendResult(Integer result) {
            if (result == 200) {
                // A successful resend removes the old row from pendingMessages, from the local
                // store keyed by sender, receiver and time, and from the list. When the server
                // returned messages, trailing rows later than lastTime are removed first, since
                // the returned list covers them.
                if (resending) {
                    if (pendingMessage != null) {
                        pendingMessages.remove(pendingMessage);
                        PrivateMessageDao.getInstance().deleteMessage(pendingMessage.getFromUser().getUserId(),
                                pendingMessage.getToUser().getUserId(), pendingMessage.getTime());

                        List<PrivateMessageDetail> items = ((PrivateMsgAdapter)messageList.getRealAdapter()).getItems();
                        items.remove(pendingMessage);

                        if (outNetMessages.size() > 0) {
                            // The loop walks back from the end and stops at the first row not
                            // later than lastTime. Example: lastTime 500 and tail times 480, 520,
                            // 530 remove 530 and 520 and keep 480.
                            int i = items.size();
                            if (items != null && i > 0) {
                                i--;
                                while (i >= 0) {
                                    if (items.get(i).getTime() > lastTime) {
                                        items.remove(i);
                                        i--;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }

                        adapter.addMessages(this.outNetMessages);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // A successful first send trims the tail the same way before appending the
                    // server's list.
                    if (outNetMessages.size() > 0) {
                        List<PrivateMessageDetail> items = adapter.getItems();
                        int i = items.size();
                        if (items != null && i > 0) {
                            i--;
                            while (i >= 0) {
                                if (items.get(i).getTime() > lastTime) {
                                    items.remove(i);
                                    i--;
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    adapter.addMessages(outNetMessages);
                    // Clearing the text fires afterTextChanged, which swaps the post button back
                    // to the picture button.
                    editText.setText("");
                }
            } else {
                // A failed first send becomes a local row with id -2, type 6 and the current time;
                // it is added to the list, to pendingMessages and to the local store so later
                // loads can show it again. A failed resend changes nothing, and the row stays
                // pending.
                if (!resending) {
                    PrivateMessageDetail detail = new PrivateMessageDetail(-2L,
                            selfProfile, targetProfile, null,
                            6, content,
                            System.currentTimeMillis());

                    adapter.addMessage(detail);
                    pendingMessages.add(detail);
                    PrivateMessageDao.getInstance().insertMessage(detail, "", -2);
                    editText.setText("");
                }
            }
            // The caller's result is refreshed with sendMsg true whether the send worked or not.
            setActivityResult(true);
        }

        @Override
        protected void onError(Throwable e) {
            // sendComment disabled the post button before the task ran; only this error path turns
            // it back on.
            sendTextView.setEnabled(true);
        }
    }

    /**
     * Sends one picture message. The file is first uploaded through NosUploader, then a message
     * carrying the returned picture id is posted. Progress and outcome are broadcast for
     * uploadReceiver, and on failure the row is kept as pending.
     */
    class SendPicTask extends NeteaseAsyncTask {
        private boolean resending = false;
        private PrivateMessageDetail resendMessage = null;

        /**
         * The row being sent; messageTime keeps its original time because the local store keys the
         * row by that time.
         */
        private PrivateMessageDetail message = null;
        private long messageTime = 1;
        /**
         * Starts at 1 and becomes the newest positive-id time in the list; it is the baseline for
         * the server's returned messages.
         */
        private long latestTime = 1;

        /**
         * Lets the uploader stop once cancelSending has cancelled this task.
         */
        CancelSignal cancelChecker = new CancelSignal() {

            @Override
            public boolean shouldCancel() {
                return SendPicTask.this.isCancelled();
            }

        };

        private List<PrivateMessageDetail> outNetMessages;

        @Override
        protected void onPostResult(Object result) {
            onSendResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return uploadAndSend(params);
        }

        /**
         * The constructor takes the row so progress broadcasts can name it; the returned list
         * starts empty.
         */
        public SendPicTask(Context context, PrivateMessageDetail detail) {
            super(context);
            this.message = detail;
            this.messageTime = detail.getTime();
            outNetMessages = new ArrayList<PrivateMessageDetail>();
        }

        /**
         * Marks this as a resend: the same row is both the message and the one to remove from
         * pending on success.
         */
        public void setResendMessage(PrivateMessageDetail resendMessage) {
            this.resendMessage = resendMessage;
            this.message = resendMessage;
            this.messageTime = resendMessage.getTime();
            this.resending = true;
        }

        /**
         * The params are "pic", the PrivatePicInfo, and the recipient ids as a JSON array; any
         * other first value leaves the info null, which ends the upload with -1.
         */
        protected Integer uploadAndSend(Object... params) {
            int error;
            try {
                PrivatePicInfo pictureInfo = null;

                if("pic".equals(params[0]))
                    pictureInfo = (PrivatePicInfo)params[1];

                List<PrivateMessageDetail> privateMessageDetails = adapter.getItems();
                // Newest time among positive-id items, so locally created rows never move the
                // baseline. Example: (300, id 8), (400, id -3) give 300.
                for (int i = 0 ; i < privateMessageDetails.size(); i++) {
                    PrivateMessageDetail detail = privateMessageDetails.get(i);
                    latestTime = detail.getId() > 0 && latestTime < detail.getTime() ? detail.getTime():latestTime;
                }

                //广播
                broadcastUploadState(7, message);
                File imgFile;
                // A missing info or a file no longer on disk ends the send with -1, which the
                // result path treats as a failure.
                if (pictureInfo!= null && (imgFile = new File(pictureInfo.getPath())).exists()) {
                    long id;
                    id = NosUploader.upload(imgFile,
                            "image",
                            "image/jpeg",
                            null, false, new ProgressListener() {

                                @Override
                                public void onProgress(long current, long total) {
                                    // Float division keeps the fraction before scaling. Example:
                                    // 256000 of 1024000 bytes gives 25, where integer division
                                    // would give 0.
                                    int progress = (int) ((float)current / total * 100);
                                    //广播
                                    broadcastUploadProgress(progress,message);
                                }

                            }, cancelChecker);

                    // A non-positive id or a cancelled task ends with -1; otherwise the upload id
                    // is stored as a string on the picture info.
                    if (id > 0 && !isCancelled()) {
                        pictureInfo.setPicIdStr(String.valueOf(id));
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }

                // The info, now holding its picture id, is attached to the row before posting, so
                // a failure path can still read that id.
                message.setMsgObject(pictureInfo);
                int code = ApiClient.getInstance().sendMessage(0, "pic",
                        (String) params[2],
                        null,
                        latestTime, null,
                        pictureInfo.toJSONObject(false).toString(), outNetMessages);

                // Pending messages later than latestTime are merged into the returned list, as in
                // the text path.
                if (code == 200 && outNetMessages.size() != 0) {
                    mergeMessagesInRange(outNetMessages, latestTime, 0);
                }
                error = code;
            } catch (Throwable ex) {
                ex.printStackTrace();

                // The same codes and FrequencyLimitException are rethrown; other failures become
                // result 0.
                boolean shouldForward = false;
                if (ex instanceof ApiException) {
                    int errorCode = ((ApiException)ex).getCode();
                    if (errorCode == 5
                            || errorCode == 4
                            || errorCode == 3
                            ) {
                        shouldForward = true;
                    }
                } else if (ex instanceof FrequencyLimitException) {
                    shouldForward = true;
                }

                if (shouldForward) {
                    throw ex;
                }
                error = 0;
            }

            return error;
        }

        @Override
        protected void onError(Throwable e) {
            // The row is marked failed with id -2, and its stored status is updated under its
            // original time together with whatever picture id it has.
            message.setId(-2L);

            PrivatePicInfo object = (PrivatePicInfo)message.getMsgObject();
            PrivateMessageDao.getInstance().updateSendStatus(message.getFromUser().getUserId(), message.getToUser().getUserId(),
                    messageTime, -2, object.getPicIdStr());

            // Added to pendingMessages only once, so repeated failures of the same row do not
            // duplicate it.
            if (pendingMessages != null && !pendingMessages.contains(message)) {
                pendingMessages.add(message);
            }
            if (getActivity() != null) {
                setActivityResult(true);
            }

            // The task leaves sendingTasks and state 6 is broadcast so the visible cell rebinds to
            // its failed look.
            sendingTasks.remove(message);
            //广播
            broadcastUploadResult(6, message);
        }

        protected void onSendResult(Integer result) {
            if (result == 200) {
                // A successful resend sets id -1, drops the row from pending, from the local store
                // and from the list, and deletes its scaled temp file. The server's list is then
                // appended, minus pictures already present.
                if (resending) {
                    if (resendMessage != null) {
                        resendMessage.setId(-1);
                        pendingMessages.remove(resendMessage);
                        PrivateMessageDao.getInstance().deleteMessage(resendMessage.getFromUser().getUserId(),
                                resendMessage.getToUser().getUserId(), resendMessage.getTime());
                        deleteTempPicture(resendMessage);

                        List<PrivateMessageDetail> items = ((PrivateMsgAdapter)messageList.getRealAdapter()).getItems();
                        items.remove(resendMessage);

                        mergeLocalPictures(outNetMessages, items);
                        adapter.addMessages(outNetMessages);
                    }
                } else {
                    // A successful first send sets id -1. The stored row and temp file are removed
                    // only when the server returned messages, which are then merged against the
                    // list.
                    message.setId(-1);
                    if (outNetMessages.size() > 0) {
                        List<PrivateMessageDetail> items = adapter.getItems();
                        PrivateMessageDao.getInstance().deleteMessage(message.getFromUser().getUserId(),
                                message.getToUser().getUserId(), messageTime);
                        deleteTempPicture(message);

                        mergeLocalPictures(outNetMessages, items);
                    }

                    if (!outNetMessages.isEmpty()) {
                        adapter.addMessages(outNetMessages);
                    }
                }
            } else {
                // Any other result, including -1 from a failed upload and 0 from a swallowed
                // exception, marks the row failed and pending, as onError does.
                LogWriter.logEvent("n144");
                message.setId(-2L);

                PrivatePicInfo object = (PrivatePicInfo)message.getMsgObject();
                PrivateMessageDao.getInstance().updateSendStatus(message.getFromUser().getUserId(), message.getToUser().getUserId(),
                        messageTime, -2, object.getPicIdStr());
                if (pendingMessages != null && !pendingMessages.contains(message)) {
                    pendingMessages.add(message);
                }
            }

            // The task runs on the application context and can finish after the fragment is
            // detached, so the activity result is only set while an activity is attached.
            if (getActivity() != null) {
                setActivityResult(true);
            }

            sendingTasks.remove(message);
            //广播
            broadcastUploadResult(6, message);
        }
    }

    /**
     * Applies an alias change for the current chat partner only: the profile's alias is copied,
     * and the title shows it or falls back to the nickname when it is blank.
     */
    public void updateAlias(Profile profile) {
        if (profile != null) {
            long userId = profile.getUserId();
            if (targetProfile.getUserId() == userId) {
                targetProfile.setAlias(profile.getAlias());

                if (StringUtils.isNotBlank(profile.getAlias())) {
                    getActivity().setTitle(profile.getAlias());
                } else {
                    getActivity().setTitle(profile.getNickname());
                }
            }
        }
    }

    /**
     * Reads the partner's profile from the activity's extras; a missing profile shows a toast and
     * finishes the activity. Without extras, targetProfile stays null and userId stays 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            targetProfile = (Profile)extras.getSerializable("userProfile");
            if (targetProfile == null) {
                PlaybackDialogs.showToastRes(getActivity(), R.string.userCantFind);
                getActivity().finish();
                return;
            }
            getActivity().setTitle(targetProfile.getAliasNone());
            userId = targetProfile.getUserId();
        }

        // The signed-in user's profile is used as the sender of locally created rows.
        selfProfile = SessionManager.getInstance().getProfile();
    }

    /**
     * Hands the launching activity the newest message and whether a send happened. An empty list
     * yields a placeholder row with id Long.MIN_VALUE, empty content and time 0, sent from the
     * partner to the user.
     */
    public void setActivityResult(boolean isAdded) {
        PrivateMessageDetail detail = null;
        List<PrivateMessageDetail> items = adapter.getItems();
        if (items != null) {
            if (items.size() == 0) {
                detail = new PrivateMessageDetail(Long.MIN_VALUE, targetProfile,
                        selfProfile, null, 6,
                        "", 0L);
            } else {
                detail = items.get(items.size() - 1);
            }

            Intent intent = new Intent();
            intent.putExtra("updateMsg", detail);
            intent.putExtra("sendMsg", isAdded);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Builds the list with its loading header, empty toast and chat bar before the adapter is set,
     * then installs the loader, registers both receivers and starts loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.fragment_privatemsg_detail,
                container, false);
        hintBlock = root.findViewById(R.id.hintBlock);
        hintText = (TextView)root.findViewById(R.id.hint);
        messageList = (PagerListView<PrivateMessageDetail>)root
                .findViewById(android.R.id.list);
        addLoadingHeader();
        messageList.addEmptyToast();
        bindRetryListener(messageList.getEmptyToast());
        bindExtraView(root);

        adapter = new PrivateMsgAdapter(getActivity(), this, messageList);
        messageList.setAdapter(adapter);
        messageList.setDividerHeight(0);
        messageList.setOnScrollListener(scrollListener);
        messageList.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        messageList.setDataLoader(new PagerListView.DataLoader<PrivateMessageDetail>() {
            @Override
            public void onDataLoaded(PagerListView<PrivateMessageDetail> v,
                    List<PrivateMessageDetail> data) {

                // The title is set again because fetchList may have replaced targetProfile with a
                // fetched one.
                getActivity().setTitle(targetProfile.getAliasNone());
                setActivityResult(false);
                // A short first page means there is no older history, so the loading header is
                // removed.
                if (data != null && data.size() < pageSize) {
                    hasMoreMessages = false;
                    removeLoadingHeader();
                }

                // The first successful load starts the 15-second polling chain.
                handler.postDelayed(refreshRunnable, 15000L);

                showHint();
            }

            @Override
            public List<PrivateMessageDetail> fetchList() {
                if (StringUtils.isBlank(targetProfile.getNickname())) {
                    // opened with the user id alone (PrivateMsgDetailActivity.startChatWithUserId)
                    targetProfile = ApiClient.getInstance().getProfile(userId);
                }
                // A time of -1 asks for the newest page.
                List<PrivateMessageDetail> data = ApiClient.getInstance().fetchMessages(userId,
                        -1, pageSize, pageValue);
                // Locally stored rows for this pair of users, which hold unsent or failed
                // messages.
                List<PrivateMessageDetail> localDetails = PrivateMessageDao.getInstance().queryMessages(SessionManager
                        .getInstance().getUserId(), userId);

                ArrayList<PrivateMessageDetail> overlap = new ArrayList<PrivateMessageDetail>();
                // Cleanup runs only while no picture upload is in flight. A stored picture whose
                // id also appears in the server page is deleted from the store and its temp file
                // removed. Rows still marked -3 are switched to -2, since no task is sending them.
                if (sendingTasks == null || sendingTasks.isEmpty()) {
                    for (int i = 0; i < localDetails.size(); i++) {
                        PrivateMessageDetail detail = localDetails.get(i);

                        String filename = null;

                        Object object = detail.getMsgObject();
                        if(object != null && object instanceof PrivatePicInfo){
                            filename = ((PrivatePicInfo)object).getPicIdStr();
                        }

                        if (StringUtils.isNotBlank(filename)) {
                            for (PrivateMessageDetail fetched : data) {
                                Object fetchedObject = fetched.getMsgObject();
                                if (fetchedObject != null && fetchedObject instanceof PrivatePicInfo
                                        && ((PrivatePicInfo)fetchedObject).getPicIdStr().equals(filename)) {
                                    PrivateMessageDao.getInstance().deleteMessage(detail.getFromUser().getUserId(),
                                            detail.getToUser().getUserId(), detail.getTime());
                                    deleteTempPicture(detail);

                                    overlap.add(detail);
                                }
                            }
                        }

                        if(detail.getId() == -3L){
                            detail.setId(-2L);
                        }
                    }
                }

                // The remaining local rows are appended to the server page.
                localDetails.removeAll(overlap);
                data.addAll(localDetails);

                if (data != null) {
                    // The size check counts server and local rows together. Example: 8 server and
                    // 3 local rows give 11, so more history is assumed.
                    if (data.size() < pageSize)
                        hasMoreMessages = false;
                    else
                        hasMoreMessages = true;

                    if (data.size() > 0) {
                        PrivateMessageDetail oldDetail = data.get(0);
                        PrivateMessageDetail newDetail = data.get(data.size() - 1);
                        if(newDetail != null && oldDetail != null){
                            long topTime = Math.min(newDetail.getTime(),oldDetail.getTime());
                            // Pending messages newer than the page's oldest time are added and the
                            // whole list is sorted by time.
                            mergeMessagesInRange(data, topTime, 0);
                        }

                    }
                }

                return data;
            }

            @Override
            public void onLoadError(Throwable e) {
                // The toast is shown only while the activity is alive; an empty list also switches
                // the empty view to a tap-to-retry state.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.privatemsg_detail_failed);
                }

                if (messageList.getRealAdapter().isEmpty()) {
                    messageList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        // Both receivers are registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blacklistReceiver,
                new IntentFilter("com.netease.cloudmusic.action.BLACKLIST_CHANGE"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver,
                new IntentFilter("com.netease.cloudmusic.action.UPLOAD_PRIVATE_MESSAGE_PICTURE"));

        reload(getArguments());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blacklistReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);

        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }

        if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (loadMoreTask != null && loadMoreTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
    }

    /**
     * Handles the picture chooser result, which uses request code 10009. While the empty toast
     * shows the first load failed, and sending is refused.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10009 && resultCode == Activity.RESULT_OK) {
            if (messageList.getEmptyToast().getVisibility() == View.VISIBLE) {
                PlaybackDialogs.showToastRes(getActivity(), R.string.privatemsg_send_failed);
            } else {
                ArrayList<String> pictures = data.getStringArrayListExtra("pictures");

                if (pictures.size() > 0) {
                    LogWriter.logEvent("n1433");
                }
                JSONArray ids = new JSONArray();
                ids.put(userId);

                // Each path becomes a row via sendPicture and gets its own task on the application
                // context. The task is recorded in sendingTasks and the row stored with status -3
                // and the picture info's JSON.
                for (int i = 0; i < pictures.size(); i++) {
                    PrivateMessageDetail detail = sendPicture(pictures.get(i));
                    
                    SendPicTask task = new SendPicTask(NeteaseMusicApplication.getInstance(), detail);
                    task.doExecute("pic",detail.getMsgObject(), ids.toString());
                    sendingTasks.put(detail, task);

                    PrivateMessageDao.getInstance().insertMessage(detail, 
                            ((PrivatePicInfo)detail.getMsgObject()).toJSONObject(true).toString(),
                            -3);
                }
            }
        }
    }

    /**
     * Builds a picture row for a file path. Only the bounds are decoded, so size and MIME type are
     * read without loading pixels. The format is the MIME subtype, then the file extension, then
     * "jpg". Example: "image/png" gives "png". With no MIME type, "a/b.webp" gives "webp".
     */
    public PrivateMessageDetail sendPicture(String path) {
        PrivatePicInfo info = new PrivatePicInfo();
        info.setPath(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;

        info.setWidth(width);
        info.setHeight(height);

        String format = null;
        String mimeType = options.outMimeType;
        if (mimeType != null) {
            format = mimeType.substring(mimeType.lastIndexOf("/") + 1);
        }

        if (StringUtils.isBlank(format)) {
            format = path.substring(path.lastIndexOf(".") + 1);
        }

        if (StringUtils.isBlank(format)) {
            format = "jpg";
        }

        info.setFormat(format);
        // Large non-gif images are swapped for a scaled JPEG copy before the row is built.
        info = compressPicture(info);

        // The new row has id -3, type 16 and the current time; it is shown at once and the
        // activity result refreshed before any upload starts.
        PrivateMessageDetail detail = new PrivateMessageDetail(-3L, selfProfile,
                targetProfile, info, 16, "",
                System.currentTimeMillis());

        adapter.addMessage(detail);
        setActivityResult(true);

        return detail;
    }

    /**
     * The account matching AntiSpam.getAppId gets only a settings item (id 3). Other accounts that
     * are not whitelisted get a blacklist toggle (1), a report item (2) and, when followed, an
     * alias item (4) ordered first.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (targetProfile != null) {
            long id = targetProfile.getUserId();
            if (id == AntiSpam.getAppId()) {
                MenuItemCompat.setShowAsAction(menu.add(0, 3, 3, R.string.secretarySetting).setIcon(R.drawable.toolbar_icn_msgset),
                        MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            } else if (!AntiSpam.isWhitelisted(id)) {
                MenuItemCompat.setShowAsAction(menu.add(0, 1, 1, targetProfile.isInBlacklist() ? R.string.removeFromBlacklist
                        : R.string.addToBlacklist).setIcon(R.drawable.actionbar_menu_icn_black),
                        MenuItemCompat.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(menu.add(0, 2, 2, R.string.report).setIcon(R.drawable.actionbar_menu_icn_report),
                        MenuItemCompat.SHOW_AS_ACTION_NEVER);

                if (targetProfile.isFollowing()) {
                    MenuItemCompat.setShowAsAction(menu.add(0, 4, 0, R.string.comments).setIcon(R.drawable.actionbar_menu_icn_alias),
                            MenuItemCompat.SHOW_AS_ACTION_NEVER);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final BaseActivity activity = (BaseActivity)getActivity();

        // Removing from the blacklist updates the local flag and menu only when the task's
        // callback reports 200. Adding passes no callback, so this branch does not change
        // targetProfile.
        if (id == 1) {
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.launch(activity);
                return true;
            }

            if (targetProfile.isInBlacklist()) {
                LogWriter.logEvent("n183");
                new BlacklistTask(activity, -1, true,
                        new BlacklistTask.BlacklistCallback() {
                    @Override
                    public void onResult(int action) {
                        if (action == 200) {
                            targetProfile.setInBlacklist(false);
                            activity.invalidateOptionsMenu();
                        }
                    }
                }).doExecute(new Long[]{targetProfile.getUserId()});
            } else {
                LogWriter.logEvent("n182");
                new BlacklistTask(activity, 1, true,
                        null).doExecute(new Long[]{targetProfile.getUserId()});
            }
        } else if (id == 2) {
            // Reporting requires login, like the blacklist and alias actions.
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.launch(getActivity());
                return true;
            }

            ReportDialog.reportCollection(activity, targetProfile.getUserId());
        } else if (id == 3) {
            // Item 3 opens the message settings page in the embedded browser.
            EmbedBrowserActivity.startWithShareTarget(activity, ApiRequest.httpBase + "/m/message/setting");
        } else if (id == 4) {
            LogWriter.logEvent("f121a");
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.launch(activity);
                return true;
            }
            SetAliasActivity.launch(activity, targetProfile);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
        // Triggers the list's data loader, which runs fetchList and then onDataLoaded.
        messageList.loadData();
    }

    @Override
    protected boolean usesThemeIcons() {
        return true;
    }

    /**
     * Wires the chat bar: finds its views, applies theme or night-mode colours, adds a footer
     * spacer and installs the click and focus listeners. It starts in picture-button mode because
     * the text is empty.
     */
    @Override
    protected void bindExtraView(View view) {
        editText = (EditText)view.findViewById(R.id.edit);
        emotionButton = (ImageView)view.findViewById(R.id.emotionBtn);
        updateEmotionIcon(true);
        sendTextView = (TextView)view.findViewById(R.id.post);
        pictureButton = (ImageView)view.findViewById(R.id.pictureBtn);

        emotionView = (EmotionView)view.findViewById(R.id.emotionView);

        ImageView closed = (ImageView)view.findViewById(R.id.close);
        editBlock = view.findViewById(R.id.editBlock);
        View line = view.findViewById(R.id.line);

        StateListDrawable s = SelectorDrawables.createResourceSelector(R.drawable.toplay_btn_close_prs,
                0, 0, R.drawable.toplay_btn_close);

        Drawable postBg = themeManager.getDrawable(R.drawable.chat_post_bg);
        // Night mode tints the close icon and post background and uses a flat bar colour;
        // otherwise themed backgrounds are used for the page and the bar.
        if (nightMode) {
            ThemeUtils.tintDrawable(s, getResources()
                    .getColor(R.color.nightY7));
            editBlock.setBackgroundResource(R.color.nightY0);
            ThemeUtils.tintDrawable(postBg, -10658461);
        } else {
            view.setBackgroundDrawable(themeManager.getDrawable(R.drawable.chat_bg));
            editBlock.setBackgroundDrawable(themeManager.getDrawable(R.drawable.chatbar_bg));
        }

        hintBlock.setBackgroundColor(themeManager.getThemeColor(-1));
        hintText.setTextColor(themeManager.getThemeColor(-10066330));

        closed.setImageDrawable(s);
        // Closing an entry hint (tag 1) records the user as ignored, so showEntryHint skips them
        // later; a recommend hint (tag 2) is only hidden.
        closed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hintBlock.setVisibility(View.GONE);
                if ((Integer)hintBlock.getTag() == 1) {
                    AntiSpam.addIgnoredUser(targetProfile.getUserId());
                }
            }
        });

        editBlock.setPadding(editBlock.getPaddingLeft(), themeManager
                .getDimensionPixelSize(R.dimen.chatBgPaddingTop), editBlock.getPaddingRight(),
                editBlock.getPaddingBottom());

        styleEditText(editText, R.string.write_private_msg, R.drawable.chat_hint_label);

        sendTextView.setBackgroundDrawable(postBg);
        sendTextView.setTextColor(SelectorDrawables.createColorSelector(themeManager
                .getColor(R.color.chatBarPostDisableTextColor), themeManager
                .getColor(R.color.chatBarPostTextColor)));

        line.setBackgroundColor(nightMode ? themeManager.getColor(R.color.nightLineColor)
                : themeManager.getColor(R.color.chatBarLineColor));

        // Clickable spacer at the end of the list with the height of the chat bar, or a fixed
        // dimension under a custom background, so the list reserves room for the bar.
        final View footerView = new View(getActivity());
        footerView.setClickable(true);
        footerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                themeManager.isCustomBackground() ? getResources().getDimensionPixelSize(
                        R.dimen.commentBlockHeight) : editBlock.getBackground()
                        .getIntrinsicHeight()));
        messageList.addFooterView(footerView);

        // The first focus clears the placeholder hint and its drawable.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == editText) {
                    if (hasFocus) {
                        editText.setHint("");
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f125");

                // While the empty toast shows the first load failed, so sending is refused with a
                // toast.
                if (messageList.getEmptyToast().getVisibility() == View.VISIBLE) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.privatemsg_send_failed);
                } else {
                    sendComment();
                }
            }
        });
        
        pictureButton.setImageDrawable(SelectorDrawables.createDrawableSelector(themeManager.getDrawable(R.drawable.msg_btn_pic_big_prs), null, null, themeManager
                .getDrawable(R.drawable.msg_btn_pic_big)));
        
        // Opens the picture chooser with no preselected pictures; the chosen paths come back
        // through onActivityResult.
        pictureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NeteaseMusicUtils.needLogin()) {
                    LoginActivity.launch(getActivity());
                } else {
                    LogWriter.logEvent("n143");
                    ArrayList<String> pictures = new ArrayList<String>();
                    Intent intent = new Intent(getActivity(), PictureChooserActivity.class);
                    intent.putStringArrayListExtra("checked_pictures", pictures);
                    intent.putExtra("from_priv_msg", true);
                    startActivityForResult(intent, 10009);
                }
            }

        });

        showPictureButton();
        bindListeners();
    }

    /**
     * Fades the post button out over 200 ms if it is visible, then hides and disables it and shows
     * the picture button, with the picture-mode top padding.
     */
    private void showPictureButton() {
        if (sendTextView.getVisibility() == View.VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            sendTextView.startAnimation(anim);
        }

        editBlock.setPadding(editBlock.getPaddingLeft(), themeManager
                .getDimensionPixelSize(R.dimen.chatPicturePaddingTop), editBlock.getPaddingRight(),
                editBlock.getPaddingBottom());

        sendTextView.setEnabled(false);
        sendTextView.setVisibility(View.GONE);

        pictureButton.setEnabled(true);
        pictureButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows and enables the post button in place of the picture button, with the text-mode top
     * padding.
     */
    private void showPostButton() {
        editBlock.setPadding(editBlock.getPaddingLeft(), themeManager
                .getDimensionPixelSize(R.dimen.chatBgPaddingTop), editBlock.getPaddingRight(),
                editBlock.getPaddingBottom());

        sendTextView.setEnabled(true);
        sendTextView.setVisibility(View.VISIBLE);

        pictureButton.setEnabled(false);
        pictureButton.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        if (sendTextView != null) {
            if (s != null && s.toString().length() > 0) {
                showPostButton();
            } else {
                showPictureButton();
            }
        }
    }

    @Override
    protected boolean sendComment() {
        Editable text = editText.getText();
        String content = "";
        if (text != null) {
            content = text.toString().trim();
        }

        if (!StringUtils.isBlank(content)) {
            JSONArray ids = new JSONArray();
            ids.put(userId);

            new SendTextTask(getActivity()).doExecute(new String[] {
                    "text", ids.toString(), content
            });

            sendTextView.setEnabled(false);
        }

        return true;
    }

    @Override
    protected int getMaxTextLength() {
        return 200;
    }

    /**
     * Inflates and adds the loading header, then collapses it at once; showLoadingHeader reveals
     * it during older-page loads.
     */
    public void addLoadingHeader() {
        loadingHeader = LayoutInflater.from(getActivity())
                .inflate(R.layout.listview_footer_loading, null);
        loadingHeader.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        messageList.addHeaderView(loadingHeader);
        updateLoadingHeader(false);
    }

    public void removeLoadingHeader() {
        // Removal needs both a header in the list and a known header view.
        if (messageList.getHeaderViewsCount() > 0 && loadingHeader != null) {
            messageList.removeHeaderView(loadingHeader);
        }
    }

    /**
     * Collapses the header with -200 top padding and GONE visibility; with remove set, it also
     * takes the header out of the list, so later loads cannot show it.
     */
    private void updateLoadingHeader(boolean remove) {
        if (messageList.getHeaderViewsCount() > 0 && loadingHeader != null) {
            messageList.setHeaderDividersEnabled(false);
            loadingHeader.setPadding(loadingHeader.getPaddingLeft(), -200,
                    loadingHeader.getPaddingRight(), loadingHeader.getPaddingBottom());
            loadingHeader.setVisibility(View.GONE);

            if (remove) {
                removeLoadingHeader();
            }
        }
    }

    /**
     * Restores the header with 10 px top padding and shows it while an older page loads.
     */
    private void showLoadingHeader() {
        if (messageList.getHeaderViewsCount() > 0 && loadingHeader != null) {
            loadingHeader.setVisibility(View.VISIBLE);
            loadingHeader.setPadding(loadingHeader.getPaddingLeft(), 10, loadingHeader.getPaddingRight(),
                    loadingHeader.getPaddingBottom());
            messageList.setHeaderDividersEnabled(true);
        }
    }

    /**
     * Drops from list every incoming message already represented in items. A picture with the same
     * non-blank id takes the local paths, and the existing row takes the incoming id and time. Any
     * incoming message whose id equals an existing row's id is dropped too. Example: a local row
     * (id -1, picture 77) and incoming (id 900, picture 77, time 1000) leave the row at id 900 and
     * time 1000.
     */
    private void mergeLocalPictures(List<PrivateMessageDetail> list, List<PrivateMessageDetail> items) {
        if (list.size() > 0) {
            ArrayList<PrivateMessageDetail> overlap = new ArrayList<PrivateMessageDetail>();
            for (PrivateMessageDetail detail : list) {
                for (int i = 0; i < items.size(); i++) {
                    PrivateMessageDetail item = items.get(i);

                    Object itemObject = detail.getMsgObject();
                    //原有列表item
                    Object listObject = item.getMsgObject();
                    if(itemObject != null && listObject != null && itemObject instanceof PrivatePicInfo && listObject instanceof PrivatePicInfo){
                        String fileName = null;
                        PrivatePicInfo listInfo = (PrivatePicInfo)detail.getMsgObject();
                        PrivatePicInfo itemInfo = (PrivatePicInfo)item.getMsgObject();

                        fileName = itemInfo.getPicIdStr();
                        String detailFileName = listInfo.getPicIdStr();
                        if(StringUtils.isNotBlank(fileName) && StringUtils.isNotBlank(detailFileName) && fileName.equals(detailFileName)){
                            //同一张图片：沿用本地路径，原有列表item取新消息的id和时间，新消息不再加入
                            listInfo.setPath(itemInfo.getPath());
                            listInfo.setOrginalpath(itemInfo.getOrginalpath());
                            item.setId(detail.getId());
                            item.setTime(detail.getTime());

                            overlap.add(detail);
                            // A picture match skips the id check for this pair; overlap may then
                            // hold the same message twice, which removeAll handles.
                            continue;
                        }
                    }

                    //原有列表中对应的item
                    if (item.getId() == detail.getId()) {
                        overlap.add(detail);
                    }
                }
            }
            list.removeAll(overlap);
        }
    }

    /**
     * Adds to list each pending message that has no picture-id match in it and whose time is after
     * start, and before end when end is positive; then sorts list by time. Example: start 100, end
     * 0 and pending times 90 and 150 add only 150.
     */
    private void mergeMessagesInRange(List<PrivateMessageDetail> list, long start, long end) {
        if (list != null && list.size() > 0) {

            MessageTimeComparator timeComparator = new MessageTimeComparator();
            int messageSize = pendingMessages.size();
            if (messageSize > 0) {

                for (int i = 0; i < messageSize; i++) {
                    PrivateMessageDetail pendingMessage = pendingMessages.get(i);

                    boolean exist = false;

                    for (PrivateMessageDetail detail : list) {
                        Object pendingObject = pendingMessage.getMsgObject();
                        Object detailObject = detail.getMsgObject();
                        //当都为PicMsg时
                        if(pendingObject != null && detailObject != null && pendingObject instanceof PrivatePicInfo && detailObject instanceof PrivatePicInfo){
                            PrivatePicInfo pendingInfo = (PrivatePicInfo)pendingObject;
                            PrivatePicInfo detailInfo = (PrivatePicInfo)detailObject;

                            //获得NOSID
                            String pendingFileName = pendingInfo.getPicIdStr();
                            String detailFileName = detailInfo.getPicIdStr();

                            // Only picture messages with equal non-blank ids count as already
                            // present; pending text messages are judged by time alone.
                            if(StringUtils.isNotBlank(pendingFileName) && StringUtils.isNotBlank(detailFileName) && pendingFileName.equals(detailFileName)){
                                //不处理
                                exist = true;
                                break;
                            }
                        }
                    }

                    if (!exist) {
                        if (end > 0) {
                            if (pendingMessage.getTime() > start && pendingMessage.getTime() < end) {
                                list.add(pendingMessage);
                            }
                        } else {
                            if (pendingMessage.getTime() > start) {
                                list.add(pendingMessage);
                            }
                        }
                        
                    }
                }

                // Both branches sort, so callers always get a time-ordered list.
                Collections.sort(list, timeComparator);
                
            } else {
                Collections.sort(list, timeComparator);
            }
        }
    }

    // 非gif且超过512的图片先缩小再上传
    private PrivatePicInfo compressPicture(PrivatePicInfo mpi) {
        // Non-gif images over 512 px on either side are decoded with the sample size from
        // ImageUtils.calculateSampleSize, reoriented, and saved as JPEG at quality 80 to a
        // timestamped temp file. Example: 2048×1536 with ratio 4 records 512×384. With a ratio of
        // 1 the original is kept.
        boolean isError = false;

        // The comparison is case-sensitive, and the format comes from the MIME subtype or
        // extension set in sendPicture.
        if (!mpi.getFormat().equals("gif")) {
            if (mpi.getWidth() > 512 || mpi.getHeight() > 512) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mpi.getPath(), opts);

                int ratio = ImageUtils.calculateSampleSize(opts, 512,
                        512);

                if (ratio > 1) {
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = ratio;
                    Bitmap bitmap = BitmapFactory.decodeFile(mpi.getPath(), opts);
                    bitmap = ImageUtils.fixOrientation(mpi.getPath(), bitmap);

                    String scaledPath = AppConstants.IMAGE_TEMP_FILE_BASE + File.separator
                            + System.currentTimeMillis() + ".jpg";

                    File scaledFile = new File(scaledPath);
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(scaledFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isError = true;
                    } finally {
                        // The bitmap is recycled and the stream closed whether or not the write
                        // succeeded.
                        bitmap.recycle();
                        StreamUtils.closeQuietly(fos);
                    }

                    // On a write error the info is left unchanged and the original file is
                    // uploaded.
                    if (!isError) {
                        // Recording the original path marks the current path as a temp copy, which
                        // deleteTempPicture relies on.
                        mpi.setOrginalpath(mpi.getPath());
                        mpi.setFormat("jpg");
                        mpi.setPath(scaledPath);
                        mpi.setWidth(mpi.getWidth() / ratio);
                        mpi.setHeight(mpi.getHeight() / ratio);
                    }
                }
            }
        }

        return mpi;
    }

    /**
     * Deletes the picture's current file only when an original path is set, so only scaled copies
     * made by compressPicture are removed and user files stay.
     */
    public static void deleteTempPicture(PrivateMessageDetail detail) {
        Object messageObject = detail.getMsgObject();
        if(messageObject instanceof PrivatePicInfo){
            PrivatePicInfo mpi = (PrivatePicInfo) detail.getMsgObject();
            if (StringUtils.isNotBlank(mpi.getOrginalpath())) {
                File file = new File(mpi.getPath());
                file.delete();
            }
        }

    }

    /**
     * All three helpers send the same action through the application context, so they still work
     * after the fragment detaches; uploadReceiver tells them apart by upload_state.
     */
    private void broadcastUploadState(int status,PrivateMessageDetail detail){
        Intent intent = new Intent("com.netease.cloudmusic.action.UPLOAD_PRIVATE_MESSAGE_PICTURE");
        intent.putExtra("upload_state", status);
        intent.putExtra("update_list", detail);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    private void broadcastUploadResult(int result,PrivateMessageDetail detail){
        Intent intent = new Intent("com.netease.cloudmusic.action.UPLOAD_PRIVATE_MESSAGE_PICTURE");
        intent.putExtra("upload_state", result);
        intent.putExtra("update_list", detail);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent); 
    }

    /**
     * State 5 is the one uploadReceiver reads as progress.
     */
    private void broadcastUploadProgress(int progress,PrivateMessageDetail detail){
        Intent intent = new Intent("com.netease.cloudmusic.action.UPLOAD_PRIVATE_MESSAGE_PICTURE");
        intent.putExtra("upload_state", 5);
        intent.putExtra("update_list", detail);
        intent.putExtra("upload_progress", progress);
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * When scrolling stops with the first row visible, more history, a non-empty list, no error
     * toast and no load running, it shows the header, switches to normal transcript mode and
     * starts an older-page load.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (hasMoreMessages && !isLoadingMore && messageList.getRealAdapter() != null) {
                        if ((!messageList.getRealAdapter().isEmpty()) &&
                                messageList.getEmptyToast().getVisibility() != View.VISIBLE) {
                            if (view.getFirstVisiblePosition() == 0) {

                                showLoadingHeader();

                                isLoadingMore = true;

                                messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

                                loadMoreTask = new LoadMessagesTask(getActivity(),
                                        false);
                                loadMoreTask.doExecute(new Void[0]);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

    };

    /**
     * Cancels the upload task for a picture row if one is registered; cancelChecker makes the
     * uploader notice.
     */
    public void cancelSending(PrivateMessageDetail detail) {
        if (sendingTasks.containsKey(detail)) {
            sendingTasks.get(detail).cancel(true);
        }
    }

    /**
     * One step of the polling chain: skipped once the activity is gone, and no new task starts
     * while the previous poll is RUNNING. Each poll schedules the next in onMessagesLoaded or in
     * loadMessages' catch.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (refreshTask == null || refreshTask.getStatus() != AsyncTask.Status.RUNNING) {
                refreshTask = new LoadMessagesTask(getActivity(), true);

                refreshTask.doExecute(new Void[0]);
            }
        }
    };

    

    /**
     * Only one hint is shown at a time: the account matching AntiSpam.getAppId gets the recommend
     * hint, any other the entry hint from the last fetch.
     */
    private void showHint() {
        if (hintBlock.getVisibility() != View.VISIBLE) {
            long id = targetProfile.getUserId();
            if (id == AntiSpam.getAppId()) {
                showRecommendHint();
            } else {
                showEntryHint(id)  ;
            }
        }
    }

    /**
     * The entry hint appears for users who are neither whitelisted nor ignored, and only when the
     * fetch returned entry text; tag 1 marks it for the close button.
     */
    private void showEntryHint(long id) {
        String entry = pageValue.getEntry();
        if (!AntiSpam.isWhitelisted(id) && !AntiSpam.isIgnoredUser(id)
                                    && !TextUtils.isEmpty(entry)) {
            hintBlock.setVisibility(View.VISIBLE);
            hintBlock.setTag(1);

            hintText.setText(entry);
        }
    }

    /**
     * The recommend hint appears when more than a week has passed since it was last shown or the
     * current week of the month is later. The stored count must also be below pageValue's value;
     * when shown, the new count and time are stored. 7 * 24 * 3600 * 1000 is 604800000 ms, which
     * fits in an int.
     */
    private void showRecommendHint() {
        Pair<Long, Long> pair = AntiSpam.getRecommendTimes();

        Calendar cal = Calendar.getInstance();

        Calendar recommendCal = Calendar.getInstance();
        recommendCal.setTimeInMillis(pair.second);

        long now = cal.getTimeInMillis();

        if (now - pair.second > 7 * 24 * 3600 * 1000 || cal.get(Calendar.WEEK_OF_MONTH) > recommendCal
                .get(Calendar.WEEK_OF_MONTH)) {
            if (pair.first < pageValue.getLongValue()) {
                AntiSpam.setRecommendTimes(pageValue.getLongValue(), now);

                hintBlock.setVisibility(View.VISIBLE);
                hintBlock.setTag(2);

                String closeRecommendText = getString(R.string.closeRecommendHit);

                SpannableString spannableString = new SpannableString(closeRecommendText);
                // The icon replaces five characters, from ten before the end to five before the
                // end. Example: a 30-character string draws characters 20 to 24 as the icon.
                spannableString.setSpan(new ImageSpan(getActivity(),
                        R.drawable.chat_icn_msgset), closeRecommendText.length() - 10,
                        closeRecommendText.length() - 5,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                hintText.setText(spannableString);
            }
        }
    }

    // 重发消息
    public void resendMessage(PrivateMessageDetail detail) {
        // Resends a failed row. Pictures (type 16) are set back to -3 and go through a resend
        // SendPicTask registered in sendingTasks. Anything else goes through SendTextTask with the
        // row's original content. The recipient comes from the row's toUser.
        if (detail != null) {
            if (16 == detail.getType()) {
                LogWriter.logEvent("n146");
                int pos = adapter.getItems().indexOf(detail);
                adapter.getItems().get(pos).setId(-3L);

                SendPicTask task = new SendPicTask(NeteaseMusicApplication.getInstance(), detail);
                task.setResendMessage(detail);

                long id = detail.getToUser().getUserId();
                JSONArray ids = new JSONArray();
                ids.put(id);

                task.doExecute("pic",detail.getMsgObject(), ids.toString());
                sendingTasks.put(detail, task);
            } else {
                SendTextTask task = new SendTextTask(getActivity());

                task.setPendingMessage(detail);
                String content = detail.getMsgContent();
                long id = detail.getToUser().getUserId();
                JSONArray ids = new JSONArray();
                ids.put(id);

                task.doExecute(new String[] {
                        "text", ids.toString(), content
                });
            }
        }
    }

    @Override
    public void hideKeyboard() {
        // Hides the soft keyboard using the edit field's window token.
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText
                .getApplicationWindowToken(), 0);
    }
}
