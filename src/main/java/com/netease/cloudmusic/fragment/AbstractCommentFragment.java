/*
 * Shows a paged comment thread for one resource, with its input bar, and handles replying,
 * sharing, copying, reporting and deleting comments. loadData reads the Bundle, sets up the list,
 * footer and adapter, and starts PagerListView loading. The list's fetchList calls loadComments,
 * which calls the API and builds a flat list of CommentListEntry rows: section headers, the
 * highlighted current comment, pinned and hot comments, an optional concert or topic row, and the
 * latest comments. onCommentsLoaded then moves the paging cursor (loadOffset and lastTime). The
 * send and delete callbacks edit that same adapter list in place, computing insert and remove
 * positions from the adapter's hot count, highlight flag and header flag, so those values must
 * stay in step with how loadComments laid out the rows.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.Promise;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MoreHotCommentActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.adapter.CommentListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.SpecialComment;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.CommentLoadTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ShareDialog;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the hooks, which run in a set order. loadData calls readArguments and then
 * setupAdapter. fetchList calls prepareLoad before the first page. onCommentsLoaded calls
 * onDataPrepared on the first load. shouldReload calls clearData.
 */
public abstract class AbstractCommentFragment extends CommentBarFragment {
    protected View extraView;
    protected View editBlock;
    protected PagerListView<CommentListEntry> listView;
    protected CommentListAdapter adapter;
    /**
     * Number of rows already requested, raised by the page size of 30 after each page; 0 together
     * with lastTime marks the first page.
     */
    protected int loadOffset = 0;
    /**
     * Paging cursor: the time of the last comment of the previous page, passed to the API so the
     * next page continues after it; 0 forces a first-page load.
     */
    protected long lastTime = 0;
    protected PageValue pageValue = new PageValue();
    /**
     * 1 means a new top-level comment and 2 means a reply to replyCommentId; sendComment2 maps
     * these to CommentLoadTask modes 1 and 3.
     */
    protected int replyMode = 1;
    protected boolean dataLoaded = false;
    private SpannableString defaultHint;

    protected View footerView;

    protected String threadId;
    protected long creatorId;
    protected long currentCommentId;
    protected long resourceId;
    protected Serializable resObj;
    protected int resourceType;
    protected long replyCommentId;
    /**
     * Number of pinned comments in the first page; they are shown in the hot section and
     * subtracted from the total count.
     */
    protected int topCommentCount = 0;
    protected List<Comment> hotComments;
    /**
     * True only when hot comments exist and the API flagged more of them, in which case a MORE_HOT
     * row follows the hot list and takes one extra row slot.
     */
    private boolean hasSpecialEntry;

    /**
     * When set from the arguments, the keyboard is opened shortly after loadData.
     */
    protected boolean popKeyboard;

    @Override
    protected int getMaxTextLength() {
        return 140;
    }

    @Override
    protected boolean sendComment() {
        sendComment2();
        return true;
    }

    /**
     * Copies a changed alias onto every loaded comment written by that user, and redraws only if
     * at least one row changed; a user id of 0 matches nothing.
     */
    public void onProfileUpdated(Profile profile) {
        if (profile != null) {
            long userId = profile.getUserId();
            boolean updated = false;
            for (CommentListEntry entry : adapter.getItems()) {
                Comment unliked = entry.getComment();
                if (unliked == null || unliked.getUser() == null) continue;
                if (userId != 0 && unliked.getUser().getUserId() == userId) {
                    unliked.getUser().setAlias(profile.getAlias());
                    updated = true;
                }
            }
            if (updated) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_comment, container, false);
        // The list is a PagerListView, which calls the DataLoader below for each page and hands
        // the rows back to onDataLoaded.
        listView = (PagerListView) fragment.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // adapterView 的位置包含 header，所以实际位置要减掉 header 数量
                int headerCount = listView.getHeaderViewsCount();
                if (position >= headerCount) {
                    // The type is looked up with the header offset removed, while
                    // getItemAtPosition below takes the raw position because it counts headers
                    // itself; type -1 rows ignore taps.
                    int type = adapter.getItemViewType(position - headerCount);
                    if (type == -1) return;
                    if (type == CommentListEntry.TYPE.MORE_HOT) {
                        MoreHotCommentActivity.start(getContext(), threadId, creatorId, resourceId, resourceType, replyCommentId, isShareable(), resObj);
                        LogWriter.logEvent("");
                        LogWriter.logWithArgs("page", "type", "interestcomment", "sourceid", "" + resourceId);
                        return;
                    } else if (type == CommentListEntry.TYPE.CONCERT) {
                        ConcertInfo info = ((CommentListEntry) adapterView.getItemAtPosition(position)).getConcertInfo();
                        EmbedBrowserActivity.startWithShareTarget(getActivity(), info.getUrl());
                        LogWriter.logWithArgs("click", "type", "concert", "page", "comment", "", "" + info.getId(), "sourceid", "" + resourceId);
                        LogWriter.logEvent("");
                        return;
                    } else if (type == CommentListEntry.TYPE.SUBJECT) {
                        Subject subject = ((CommentListEntry) adapterView.getItemAtPosition(position)).getSubject();
                        LogWriter.logEvent("");
                        LogWriter.logWithArgs("click", "type", "topic", "", subject.getId(), "page", "comment", "sourceid", resourceId);
                        SubjectActivity.start(getActivity(), subject.getId(), subject.getTitle());
                        return;
                    }
                    // Plain comment rows open an action dialog whose entries depend on who wrote
                    // the comment and who is signed in.
                    final Comment cmt = ((CommentListEntry) adapterView.getItemAtPosition(position)).getComment();
                    LogWriter.logEvent("");
                    long userId = SessionManager.getInstance().getUserId();
                    long userIdFromCmt = 0;
                    if (cmt != null && cmt.getUser() != null) {
                        userIdFromCmt = cmt.getUser().getUserId();
                    }
                    final boolean shareable = isShareable();
                    // Reporting is offered for someone else's comment not on the anti-spam
                    // whitelist; deleting is offered for the user's own comment or to the thread
                    // creator.
                    final boolean reportable = userIdFromCmt != userId && !AntiSpam.isWhitelisted(userIdFromCmt);
                    final boolean deletable = userIdFromCmt == userId || creatorId == userId;
                    // textList and actionList are filled in step, so the dialog index "which" maps
                    // to an action code. For example, when not shareable, reportable and not
                    // deletable, the rows are reply, copy and report, and which = 2 yields action
                    // 4.
                    final List<Integer> textList = new ArrayList<Integer>();
                    final List<Integer> actionList = new ArrayList<Integer>();
                    textList.add(R.string.replyComment);
                    actionList.add(1);
                    if (shareable) {
                        textList.add(R.string.shareComment);
                        actionList.add(2);
                    }
                    textList.add(R.string.copyComment);
                    actionList.add(3);
                    if (reportable) {
                        textList.add(R.string.reportComment);
                        actionList.add(4);
                    }
                    if (deletable) {
                        textList.add(R.string.deleteComment);
                        actionList.add(5);
                    }

                    DialogHelper.showListDialog(getActivity(), null, textList.toArray(new Integer[textList.size()]), null, -1, new ChoiceListAdapter.ItemSelectListener() {
                        @Override
                        public void onItemSelected(MaterialDialog dialog, View v, int which, CharSequence text) {
                            super.onItemSelected(dialog, v, which, text);
                            Activity activity = getActivity();
                            // The activity may have finished while the dialog was open, so nothing
                            // runs in that case.
                            if (activity != null && !activity.isFinishing() && cmt != null) {
                                switch (actionList.get(which)) {
                                    case 1:// 回复
                                        // position is the raw list position including headers,
                                        // which replyTo later passes to setSelection.
                                        replyTo(cmt.getCommentId(), cmt.getUser().getAliasNone(), position);
                                        break;
                                    case 2:// 分享
                                        LogWriter.logEvent("");
                                        // The share dialog needs the thread and resource context,
                                        // so it is copied onto the comment before sharing.
                                        cmt.setThreadId(threadId);
                                        cmt.setResourceType(resourceType);
                                        cmt.setResObj(resObj);
                                        new ShareDialog(activity, cmt, 13, null)
                                                .show();
                                        break;
                                    case 3:// 复制
                                        LogWriter.logEvent("");
                                        NeteaseMusicUtils.copyText(activity, cmt.getContent(), true);
                                        break;
                                    case 4:// 举报
                                        LogWriter.logEvent("");
                                        // Reporting requires a signed-in user; otherwise the login
                                        // screen opens instead.
                                        if (NeteaseMusicUtils.needLogin()) {
                                            LoginActivity.start(getActivity());
                                            break;
                                        }
                                        ReportDialog.reportComment(activity, cmt.getCommentId(), threadId, null);
                                        break;
                                    case 5:// 删除
                                        LogWriter.logEvent("");
                                        // Rows of item type 7 cannot be deleted from here; a toast
                                        // explains this instead.
                                        if (type == 7) {
                                            Promise.showToastResId(R.string.musicianTopToast);
                                        } else {
                                            // Only one delete request runs at a time; a pending
                                            // one is cancelled before the new one starts.
                                            if (deleteTask != null) {
                                                deleteTask.cancel(true);
                                            }
                                            deleteTask = new DeleteCommentTask(activity);
                                            deleteTask.doExecute(new Long[]{cmt.getCommentId()});
                                        }
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        });
        listView.setDataLoader(new PagerListView.DataLoader<CommentListEntry>() {
            @Override
            public void onDataLoaded(PagerListView<CommentListEntry> listView, List<CommentListEntry> addData) {
                onCommentsLoaded(listView, addData);
            }

            @Override
            public void onLoadError(Throwable throwable) {
                // API error code 3 means the thread is gone: the user sees a not-found toast and
                // the hosting activity closes.
                if (throwable instanceof ApiException && ((ApiException) throwable).getErrorCode() == 3) {
                    Promise.showToastRes(getActivity(), R.string.notFound404);
                    getActivity().finish();
                } else {
                    // For other errors the failure state is shown only when nothing is loaded yet,
                    // so a failed later page keeps the rows already shown.
                    if (adapter.getItems().isEmpty())
                        listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List<CommentListEntry> fetchList() {
                // Same first-page test as loadComments, so the subclass can prepare before the
                // header rows are built.
                if (loadOffset == 0 || lastTime == 0) {
                    prepareLoad();
                }
                return loadComments();
            }
        });
        bindExtraView(fragment);
        if (getArguments() != null) {
            reload(getArguments());
        }
        return fragment;
    }

    /**
     * Subclasses can return false to keep the input area hidden except while replying or sending.
     */
    protected boolean isInputAlwaysVisible() {
        return true;
    }

    /**
     * Runs after each page. It updates the more-data flag, does the one-time first-page setup, and
     * then moves the paging cursor.
     */
    protected void onCommentsLoaded(PagerListView<CommentListEntry> listView, List<CommentListEntry> addData) {
        this.listView.setIfHasMoreData(pageValue.isHasMore());
        if (this.listView.isFirstLoad()) {
            dataLoaded = true;
            // The reported total includes pinned comments, which sit in the hot section, so they
            // are removed from the latest count; for example 120 total with 2 pinned shows 118.
            int count = pageValue.getIntValue() - topCommentCount;
            updateCommentCount(count);
            // buildThreadId fills in a missing thread id from the resource fields before the
            // adapter uses it.
            adapter.setThreadId(buildThreadId());
            onDataPrepared();
            adapter.setCurrentUserId(creatorId);
            if (count == 0) {
                this.listView.showEmptyResource(R.string.hasNotComment);
            }
        }
        // Matches the page size of 30 requested in loadComments.
        loadOffset += 30;
        // The last row's comment time becomes the cursor for the next request; header-only rows
        // have no comment and leave lastTime unchanged.
        Comment comment = addData.get(addData.size() - 1).getComment();
        if (comment != null) {
            lastTime = comment.getTime();
        }
    }

    @Override
    protected boolean usesThemeIcons() {
        return true;
    }

    @Override
    protected void bindExtraView(View extraView) {
        editBlock = extraView.findViewById(R.id.editBlock);
        int padding = themeManager.getDimen(R.dimen.commentBgPaddingTop);
        editBlock.setPadding(editBlock.getPaddingLeft(), padding, editBlock.getPaddingRight(), editBlock.getPaddingBottom());
        editText = (EditText) extraView.findViewById(R.id.edit);
        emotionButton = (ImageView) extraView.findViewById(R.id.emotionBtn);
        sendTextView = (TextView) extraView.findViewById(R.id.post);
        View line = extraView.findViewById(R.id.line);
        emotionView = (EmotionView) extraView.findViewById(R.id.emotionView);
        Drawable drawable = themeManager.getDrawable(R.drawable.comment_post_bg);
        if (nightMode) {
            editBlock.setBackgroundResource(R.color.nightY0);
            ThemeUtils.tintDrawable(drawable, 0xFF5D5D63);
        } else {
            editBlock.setBackgroundDrawable(themeManager.getDrawable(R.drawable.commentbar_bg));
        }
        styleEditText(editText, R.string.writeComment, R.drawable.comment_hint_label);
        updateEmotionIcon(true);
        sendTextView.setBackgroundDrawable(drawable);
        sendTextView.setTextColor(SelectorDrawables.createTextColor(themeManager.getColor(R.color.commentBarPostDisableTextColor)
                , themeManager.getColor(R.color.commentBarPostTextColor)));
        line.setBackgroundColor(nightMode ? themeManager.getColor(R.color.nightLineColor) : themeManager.getColor(R.color.commentBarLineColor));
        // The send button starts disabled; taps on it go to sendComment2.
        sendTextView.setEnabled(false);
        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment2();
            }
        });
        if (!isInputAlwaysVisible()) {
            editBlock.setVisibility(View.GONE);
        }
        // bindListeners from the base class runs last, because it needs the edit text, emotion
        // button and send view set above.
        bindListeners();
    }

    @Override
    protected void onHashTyped() {
        LogWriter.logEvent("");
    }

    /**
     * Switches the input into reply mode for one comment, then focuses the field and scrolls to
     * the comment.
     */
    protected void replyTo(final long commentId, final String name, final int position) {
        // checkNetworkOrLogin returns true when the user must first connect or sign in, so the
        // reply only proceeds when it returns false.
        if (!Promise.checkNetworkOrLogin(getActivity())) {
            if (!canDismissOnTouch()) return;
            editText.setHint(NeteaseMusicApplication.getInstance().getString(R.string.replyCommentOfSomeOne, name));
            replyMode = 2;
            replyCommentId = commentId;
            // 延时弹出输入区域和软键盘，并定位到被回复的评论
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isInputAlwaysVisible()) {
                        editBlock.setVisibility(View.VISIBLE);
                    }
                    editText.requestFocus();
                    ((InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
                    listView.setSelection(position);
                }
            }, 300);
        }
    }

    private CommentLoadTask sendTask;

    /**
     * Validates and sends the typed text, then inserts the new comment into the list locally
     * instead of reloading.
     */
    protected void sendComment2() {
        if (Promise.checkNetworkOrLogin(getActivity())) {
            return;
        }
        // Sending before the first page has loaded is refused, because the thread id and counts
        // are not known yet.
        if (!dataLoaded) {
            Promise.showToastResId(R.string.commitCommentNotAvailable);
        } else if (canDismissOnTouch()) {
            String content = editText.getText().toString().trim();
            LogWriter.logEvent("");
            NeteaseMusicUtils.trackComment(content, "");
            int len = content.length();
            if (len > getMaxTextLength()) {
                Promise.showToastRes(getActivity(), R.string.commentTooLong);
            } else if (len == 0) {
                Promise.showToastRes(getActivity(), R.string.inputComment);
            } else {
                // A send still in flight is cancelled, so at most one CommentLoadTask is kept.
                if (sendTask != null) {
                    sendTask.cancel(true);
                }
                sendTask = new CommentLoadTask(getActivity(), this, replyMode == 1 ? 1 : 3);
                sendTask.setThreadId(threadId).setResourceId(resourceId).setMode(resourceType).setExtraId(replyCommentId).setTarget(resObj).setListener(new CommentLoadTask.CommentCallback() {
                    @Override
                    public void onComment(Comment comment) {
                        // The insert index follows the layout built by loadComments. It adds 2 for
                        // the current header and comment when highlighted. If hot rows exist it
                        // adds the hot rows plus the hot and latest headers, and one more for
                        // MORE_HOT; otherwise it adds 1 for the latest header. It adds 1 more for
                        // a concert or topic row. Example: highlighted, hot count 5, no MORE_HOT,
                        // no extra row gives 2 + 5 + 2 = 9, the first slot after the latest
                        // header.
                        if (shouldRefreshList()) {
                            CommentListAdapter adapter = (CommentListAdapter) listView.getRealAdapter();
                            List<CommentListEntry> addData = adapter.getItems();
                            // When the list is empty the new comment is not added locally; only
                            // the empty-state toast is reset.
                            if (addData != null && addData.size() > 0) {
                                int hotCount = AbstractCommentFragment.this.adapter.getHotCount();
                                int latestCount = AbstractCommentFragment.this.adapter.getLatestCount();
                                int addPos = 0;
                                if (AbstractCommentFragment.this.adapter.isHighlighted()) {
                                    addPos += 2;
                                }
                                latestCount++;
                                if (hotCount > 0) {
                                    if (hasSpecialEntry) {
                                        hotCount += 3;
                                    } else {
                                        hotCount += 2;
                                    }
                                    addPos += hotCount;
                                } else {
                                    addPos += 1;
                                }
                                if (AbstractCommentFragment.this.adapter.isShowHeader()) {
                                    addPos++;
                                }
                                addData.add(addPos, new CommentListEntry(comment));
                                updateCommentCount(latestCount);
                            }
                            listView.resetEmptyToast();
                            AbstractCommentFragment.this.adapter.notifyDataSetChanged();
                        }

                        onSendSuccess();
                        if (!isInputAlwaysVisible()) {
                            editBlock.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onEmpty() {
                        onSendSuccess();
                    }
                });
                sendTask.doExecute(new String[]{editText.getText().toString().trim().replaceAll("", "")});
                // Focus is cleared right after the task starts, without waiting for the result.
                editText.clearFocus();
                if (!isInputAlwaysVisible()) {
                    editBlock.setVisibility(View.GONE);
                }
            }
        }
    }

    protected boolean shouldRefreshList() {
        return true;
    }

    /**
     * The latest-comment count is kept on the adapter; both the insert and delete logic read it
     * back from there.
     */
    protected void updateCommentCount(int count) {
        adapter.setLatestCount(count);
    }

    /**
     * Returns the input to new-comment mode and clears the text, hint and emotion panel after a
     * successful send.
     */
    protected void onSendSuccess() {
        replyMode = 1;
        editText.setText("");
        editText.setHint(defaultHint);
        Promise.showToastResId(R.string.commentPublishSuc);
        hideEmotionPanel();
    }

    /**
     * Fetches one page of 30. Only on the first page does it also build the current comment block,
     * the hot and pinned section, the section headers and any concert or topic row; later pages
     * return only latest comments.
     */
    protected List<CommentListEntry> loadComments() {
        final HashMap<String, ArrayList<Comment>> data = ApiClient.getInstance().getComments(threadId, resourceId, resourceType, 30, lastTime, pageValue, currentCommentId);
        final ArrayList<CommentListEntry> comments = new ArrayList<CommentListEntry>();
        if (loadOffset == 0 || lastTime == 0) {
            final List<Comment> currentComments = data.get("current");
            List<Comment> topComments = data.get("top");
            topCommentCount = topComments == null ? 0 : topComments.size();

            // The comment the screen was opened for is shown first, under its own header, at
            // indexes 0 and 1.
            final Comment currentComment = currentComments != null && currentComments.size() > 0 ? currentComments.get(0) : null;
            if (currentComment != null) {
                comments.add(0, new CommentListEntry(CommentListEntry.TYPE.CURRENT_HEADER));
                // 如果置顶评论中包含当前评论，则使用置顶的样式
                boolean contains = false;
                if (topCommentCount > 0) {
                    for (Comment comment : topComments) {
                        if (comment.getCommentId() == currentComment.getCommentId()) {
                            comments.add(1, new CommentListEntry(currentComment, CommentListEntry.TYPE.TOP_COMMENT));
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        comments.add(1, new CommentListEntry(currentComment));
                    }
                } else {
                    comments.add(1, new CommentListEntry(currentComment));
                }
            } else if (currentCommentId > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Promise.showToastResId(R.string.currentCommentDeleted);
                    }
                });
            }
            adapter.setHighlighted(currentComment != null);
            adapter.setSource(resourceType, resourceId);
            hotComments = data.get("hot");
            // Pinned comments are counted into the adapter's hot count and listed before the hot
            // comments in the same section.
            int hotCount = hotComments.size();
            // The page's extra object is read as a Boolean flag for whether a MORE_HOT row is
            // added.
            hasSpecialEntry = hotCount > 0 && pageValue.getObject() != null && (Boolean) pageValue.getObject();
            adapter.setHotCount(topCommentCount + hotCount);
            if (hotCount > 0) {
                comments.add(new CommentListEntry(CommentListEntry.TYPE.HOT_HEADER));
                if (topCommentCount > 0) {
                    comments.addAll(buildMentionText(topComments));
                }
                comments.addAll(buildMentionText(hotComments));
                if (hasSpecialEntry) {
                    comments.add(new CommentListEntry(CommentListEntry.TYPE.MORE_HOT));
                }
            } else if (topCommentCount > 0) {
                // With only pinned comments, the hot section still gets a header and holds just
                // those comments.
                adapter.setHotCount(topCommentCount);
                comments.add(new CommentListEntry(CommentListEntry.TYPE.HOT_HEADER));
                comments.addAll(buildMentionText(topComments));
            }
            comments.add(new CommentListEntry(CommentListEntry.TYPE.LATEST_HEADER));
            // 插入演唱会或话题信息
            final List<Comment> cInfos = data.get("concertInfo");
            SpecialComment specialComment = cInfos != null && cInfos.size() > 0 ? (SpecialComment) cInfos.get(0) : null;
            int insCount;
            if (specialComment != null) {
                // Index 1 is the row after the first section header when there is no current
                // comment. Index 3 is the row after the first header that follows the current
                // comment block.
                insCount = currentComment == null ? 1 : 3;
                comments.add(insCount, new CommentListEntry(specialComment.getConcertInfo()));
                // showHeader records that this extra row exists, so the send insert index accounts
                // for it.
                adapter.setShowHeader(true);
                LogWriter.logWithArgs("concertimpress", "", "" + specialComment.getConcertInfo().getId(), "page", "comment", "sourceid", "" + resourceId);
            } else {
                final List<Comment> sInfos = data.get("subjectInfo");
                specialComment = sInfos != null && sInfos.size() > 0 ? (SpecialComment) sInfos.get(0) : null;
                if (specialComment != null) {
                    insCount = currentComment == null ? 1 : 3;
                    comments.add(insCount, new CommentListEntry(specialComment.getSubject(), specialComment.getSubjectCount()));
                    adapter.setShowHeader(true);
                } else {
                    adapter.setShowHeader(false);
                }
            }
        }
        // The latest comments are appended on every page, after any first-page rows.
        comments.addAll(buildMentionText(data.get("latest")));
        return comments;
    }

    /**
     * Wraps each comment in a list row; comments with a non-zero top comment id get the pinned
     * style.
     */
    protected ArrayList<CommentListEntry> buildMentionText(List<Comment> comments) {
        ArrayList<CommentListEntry> result = new ArrayList<CommentListEntry>();
        for (final Comment comment : comments) {
            if (comment.getTopCommentId() != 0) {
                result.add(new CommentListEntry(comment, CommentListEntry.TYPE.TOP_COMMENT));
            } else {
                result.add(new CommentListEntry(comment));
            }
        }
        return result;
    }

    @Override
    public void setLoaded(boolean loaded) {
        super.setLoaded(loaded);
        if (!loaded) {
            shouldReload(null);
        }
    }

    @Override
    public boolean shouldReload(Bundle bundle) {
        listView.clearData();
        clearData();
        loadOffset = 0;
        lastTime = 0;
        return true;
    }

    @Override
    public void loadData(Bundle bundle) {
        creatorId = bundle.getLong("creatorId", -1);
        currentCommentId = bundle.getLong("currentComment");
        threadId = bundle.getString("threadId");
        resourceId = bundle.getLong("resourceId", -1);
        resourceType = bundle.getInt("resourceType", Integer.MIN_VALUE);
        popKeyboard = bundle.getBoolean("popKeyboard", false);
        // 延时弹出键盘
        if (popKeyboard) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AbstractCommentFragment.this.editText.requestFocus();
                    ((InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(AbstractCommentFragment.this.editText, 0);
                }
            }, 300);
        }
        readArguments(bundle);
        // The empty toast, footer and adapter are created only once, so calling loadData again for
        // a new thread does not stack them.
        if (listView.getEmptyToast() == null) {
            listView.addEmptyToast();
            listView.getEmptyToast().show();
            listView.getEmptyToast().setText(R.string.hasNotComment);
            setupEmptyToast(listView.getEmptyToast());
        }
        listView.addLoadingFooter();
        setupAdapter();
        if (footerView == null) {
            // A blank clickable footer the height of the input bar keeps the last comments from
            // being hidden behind the bar.
            footerView = new View(getActivity());
            footerView.setClickable(true);
            // 列表底部留出输入区域的高度
            int footerHeight;
            if (themeManager.isFixedHeightEnabled()) {
                footerHeight = getResources().getDimensionPixelSize(R.dimen.commentBlockHeight);
            } else {
                footerHeight = getView().findViewById(R.id.editBlock).getBackground().getIntrinsicHeight();
            }
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
            listView.addFooterView(footerView);
        }
        if (listView.getRealAdapter() == null) {
            adapter = new CommentListAdapter(getActivity());
            listView.setAdapter(adapter);
        }
        // The cursor is reset right before loading, so loadComments builds the first-page layout.
        listView.clearData();
        loadOffset = 0;
        lastTime = 0;
        listView.loadData();
    }

    protected abstract boolean isShareable();

    @Override
    protected abstract boolean canDismissOnTouch();

    protected abstract void readArguments(Bundle bundle);

    protected abstract void setupAdapter();

    protected abstract void prepareLoad();

    protected abstract void clearData();

    protected abstract void onDataPrepared();

    /**
     * Deletes one comment in the background and removes every local row that shows it, fixing the
     * section counts to match.
     */
    class DeleteCommentTask extends NeteaseAsyncTask {
        private long commentId;

        public DeleteCommentTask(Context context) {
            super(context, "");
        }

        protected Integer deleteComment(Long... cid) {
            // The id is stored so onDeleteResult can find the matching rows after the request
            // returns.
            commentId = cid[0];
            return ApiClient.getInstance().removeComment(threadId, resourceId, resourceType, cid[0]);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return deleteComment((Long[]) params);
        }

        @Override
        protected void onResult(Object result) {
            onDeleteResult((Integer) result);
        }

        protected void onDeleteResult(Integer result) {
            // Result 1 is success, 2 means no permission, 3 is a system error, and anything else
            // is unknown.
            if (result == 1) {
                // Other screens are told the thread lost one comment.
                CommentLoadTask.broadcastCommentCountChange(-1, threadId, 0, 0);
                final List<CommentListEntry> data = adapter.getItems();
                int hotCount = adapter.getHotCount();
                int latestCount = adapter.getLatestCount();
                // hidePos is the size of the current comment block: 2 when highlighted, else 0.
                int hidePos = 0;
                if (adapter.isHighlighted()) {
                    hidePos += 2;
                }
                latestCount--;
                boolean removeTop = false;
                boolean removeTitle = false;
                int i = -1;
                // The same comment can appear in several sections, so matches in the current block
                // or hot range keep the loop going, and only a match in the latest section stops
                // it. i counts rows by their position before any removal.
                for (Iterator<CommentListEntry> iterator = data.iterator(); iterator.hasNext(); ) {
                    Comment comment = iterator.next().getComment();
                    i++;
                    if (comment != null && comment.getCommentId() == commentId) {
                        iterator.remove();
                        boolean remove = true;
                        if (hidePos > 0 && i < hidePos) {
                            removeTop = true;
                            remove = false;
                        }
                        // Hot comment rows sit just after the hot header at hidePos. With hidePos
                        // 2 and hot count 3, they are indexes 3 to 5, which is what 2 < i < 6
                        // selects.
                        if (hotCount > 0 && i < hidePos + hotCount + 1 && i > hidePos) {
                            hotCount--;
                            if (hotCount == 0) removeTitle = true;
                            remove = false;
                        }
                        if (remove) {
                            break;
                        }
                    }
                }
                // Removing the current comment also removes its header at index 0 and turns off
                // highlighting.
                if (removeTop) {
                    data.remove(0);
                    adapter.setHighlighted(false);
                }
                // When the hot section became empty and has no MORE_HOT row, the entry now at
                // index 0 is dropped as its header.
                if (removeTitle && !hasSpecialEntry) {
                    data.remove(0);
                }
                adapter.setHotCount(hotCount);
                updateCommentCount(latestCount);
                // When no latest comments are left, the empty toast is shown.
                if (latestCount == 0) {
                    listView.showEmptyToast();
                }
                adapter.notifyDataSetChanged();
                Promise.showToastRes(context, R.string.delCommentSuc);
            } else if (result == 2) {
                Promise.showToastRes(context, R.string.noDelCommentPermission);
            } else if (result == 3) {
                Promise.showToastRes(context, R.string.sysError);
            } else {
                Promise.showToastRes(context, R.string.unknownErr);
            }
        }
    }

    protected DeleteCommentTask deleteTask;

    // 从 threadId 中解析出资源 id 和资源类型
    protected void updateResourceFromThreadId() {
        long[] parsed = parseResourceId(threadId);
        if (parsed != null) {
            resourceId = parsed[0];
            resourceType = (int) parsed[1];
        }
    }

    /**
     * Chooses a resource type code by the id's prefix, then parses the numeric id. For type 2 the
     * id is the text between the underscore found from index 5 and the last underscore; for every
     * other type it is the text after the last underscore. Returns null for an empty string, and
     * Long.parseLong throws NumberFormatException if that text is not a number.
     */
    protected long[] parseResourceId(String resourceId) {
        long realId;
        long resourceType = 0;
        int typeEnd = -1;
        if (!TextUtils.isEmpty(resourceId)) {
            if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 0;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 5;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 6;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 1;
            } else if (resourceId.startsWith("")) {
                typeEnd = resourceId.indexOf("_", 5);
                resourceType = 2;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 3;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 4;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 11;
            } else if (resourceId.startsWith("")) {
                typeEnd = -1;
                resourceType = 14;
            }
            realId = Long.parseLong(typeEnd != -1 ? resourceId.substring(typeEnd + 1, resourceId.lastIndexOf("_")) : resourceId.substring(resourceId.lastIndexOf("_") + 1));
        } else {
            return null;
        }
        return new long[]{realId, resourceType};
    }

    /**
     * When no thread id was given, builds one as type_id, or type_id_creatorId for type 2. For
     * example, type 2 with id 99 and creator 7 gives "2_99_7". Types not listed leave threadId
     * unchanged.
     */
    private String buildThreadId() {
        if (TextUtils.isEmpty(threadId)) {
            switch (resourceType) {
                case 0:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 1:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 2:
                    threadId = "" + resourceType + "_" + resourceId + "_" + creatorId;
                    break;
                case 3:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 4:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 5:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 6:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 11:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
                case 14:
                    threadId = "" + resourceType + "_" + resourceId;
                    break;
            }
        }
        return threadId;
    }

    /**
     * Stops the list's paging load through the base class helper.
     */
    public void rebindViewsNow() {
        stopPagerLoading(listView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
