/*
 * Shows the signed-in user's received comments in a paged list and opens an action dialog when a
 * row is tapped. The tap handler builds a list of choices: reply, then optional report and delete,
 * then a jump to the commented resource. The chosen index is mapped back to an action, so the
 * build order and the index checks must change together. Paging comes from the base pager list:
 * fetchList asks the API for one page, and on the first load the leading pageValue-count rows are
 * marked new. Deletion runs in a background task that drops the row from the adapter when the
 * server reports it deleted or not found.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.EditCommentActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.adapter.CommentAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.module.update.ApkFiles;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends PagerListFragment<Comment> {
    /**
     * Keeps the latest delete request so that starting another delete can cancel one still
     * running.
     */
    private DeleteCommentTask deleteTask;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The base view creates listView and refreshLayout; both must exist before the listeners
        // and adapter below are attached.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogWriter.logEvent("f128");
                final Comment comment = (Comment) parent.getItemAtPosition(position);
                if (comment != null) {
                    List<Integer> validItems = new ArrayList();
                    // Report is offered only when the comment author's id is not whitelisted by
                    // the anti-spam module.
                    boolean maybeReported = !AntiSpam.isWhitelisted(comment.getUser().getUserId());
                    // Delete is offered only when the commented resource's owner id equals the
                    // signed-in profile's id.
                    boolean deletable = comment.getResourceUserId() == SessionManager.getInstance().getProfile().getUserId();
                    validItems.add(R.string.replyComment);
                    if (maybeReported) {
                        validItems.add(R.string.reportComment);
                    }
                    if (deletable) {
                        validItems.add(R.string.deleteComment);
                    }
                    // The resource type picks the label of the final go-to item; openResource
                    // dispatches on the same codes, so the two switches must stay in step.
                    Integer gotoPage;
                    switch (comment.getResourceType()) {
                        // For this type code no dialog is shown: the install listener is fired
                        // directly and the tap handling ends.
                        case -2147483648:
                            ApkFiles.createInstallListener(getActivity()).onClick(null);
                            return;
                        case 0:
                            gotoPage = R.string.gotoPlaylistPage;
                            break;
                        case 1:
                        case 4:
                            gotoPage = R.string.viewComments;
                            break;
                        case 2:
                            gotoPage = R.string.gotoDynamicPage;
                            break;
                        case 3:
                            gotoPage = R.string.gotoAlbumPage;
                            break;
                        case 5:
                            gotoPage = R.string.gotoMvPage;
                            break;
                        case 6:
                            gotoPage = R.string.gotoSubject;
                            break;
                        // Unlisted resource types show no dialog at all.
                        default:
                            return;
                    }
                    validItems.add(gotoPage);
                    // Item order: reply, optional report, optional delete, go to resource page
                    DialogHelper.showListDialog(getActivity(), null, validItems.toArray(new Integer[validItems.size()]), null, -1,
                            new ChoiceListAdapter.ItemSelectListener() {
                        @Override
                        public void onItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            super.onItemSelected(dialog, itemView, which, text);
                            // validItems holds 2, 3 or 4 entries, so an index means different
                            // things. Example: with report but not delete the list is [reply,
                            // report, go-to], so 1 reports and 2 opens the resource; with both it
                            // is [reply, report, delete, go-to], which puts delete at 2 and go-to
                            // at 3.
                            if (which == 0) {
                                LogWriter.logEvent("f129");
                                EditCommentActivity.start(getActivity(), comment.getCombindId(), comment.getUser().getAliasNone(), "userReply");
                            } else if (which == 1) {
                                // Index 1 means report when report was offered, otherwise delete
                                // when deletable, otherwise the go-to item of a two-entry list.
                                if (maybeReported) {
                                    LogWriter.logEvent("n138");
                                    // Reporting needs a login, so signed-out users are sent to the
                                    // login screen instead.
                                    if (NeteaseMusicUtils.isNotLoggedIn()) {
                                        LoginActivity.start(getActivity());
                                    } else {
                                        ReportDialog.reportComment(getActivity(), 0L, null, String.valueOf(comment.getCombindId()));
                                    }
                                } else if (deletable) {
                                    // Deletion starts only after the user confirms in a message
                                    // dialog.
                                    DialogHelper.showMessageDialog(getActivity(), Integer.valueOf(R.string.commentConfirmDetele), Integer.valueOf(R.string.delete), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            deleteComment(comment);
                                        }
                                    });
                                } else {
                                    openResource(comment);
                                }
                            } else if (which == 2) {
                                // At index 2 a three-entry list ends with go-to, while a
                                // four-entry list has both report and delete, so index 2 is
                                // delete.
                                if (validItems.size() == 3) {
                                    openResource(comment);
                                } else if (validItems.size() == 4) {
                                    DialogHelper.showMessageDialog(getActivity(), Integer.valueOf(R.string.commentConfirmDetele), Integer.valueOf(R.string.delete), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            deleteComment(comment);
                                        }
                                    });
                                }
                            } else {
                                // Index 3 exists only in the four-entry list, where it is the
                                // go-to item.
                                openResource(comment);
                            }

                        }
                    });
                }
            }
        });
        // Assigning the inherited adapter field lets getCommentAdapter, getDataList and
        // getDataCount see this adapter.
        listView.setAdapter(adapter = new CommentAdapter(getActivity()));
        // Signed-out users get no data loader: only the empty message is shown, and
        // pull-to-refresh is turned off.
        if (!NeteaseMusicUtils.isNotLoggedIn()) {

            listView.setDataLoader(new PagerListView.DataLoader<Comment>() {
                @Override
                public void onDataLoaded(PagerListView<Comment> view, List<Comment> data) {
                    // Base handling runs first (empty state, hasMore, page increment). After every
                    // load the host is cast to MessageActivity for getShareBitmap, so the host
                    // must be that activity.
                    CommentFragment.this.onDataLoaded(view, data, R.string.hasNotReceiveComment);
                    // New marks are set only on the first load. pageValue.getIntValue() is used as
                    // the count of leading rows to flag, capped by the data size: a value of 3
                    // marks rows 0 to 2.
                    if (listView.isFirstLoad()) {
                        getCommentAdapter().setNewMarkMode(pageValue.getIntValue());
                        for (int i = 0; i < pageValue.getIntValue(); i++) {
                            if (data != null && i < data.size() && data.get(i) != null && data.get(i) instanceof Comment) {
                                data.get(i).setNew(true);
                            }
                        }
                    }
                    ((MessageActivity) getActivity()).getShareBitmap();
                }

                @Override
                public void onLoadError(Throwable exception) {
                    CommentFragment.this.onLoadError(exception);
                }

                @Override
                public List<Comment> fetchList() {
                    // The offset is (page - 1) * pageSize; for example, page 3 with size 10 skips
                    // 20 comments. The same pageValue object is later read for hasMore and for the
                    // new-mark count.
                    return ApiClient.getInstance().getComments(SessionManager.getInstance().getProfile().getUserId(), pageSize, (page - 1) * pageSize, pageValue);
                }
            });
            // Loading starts here only when the fragment was given arguments.
            if (getArguments() != null) {
                reload(getArguments());
            }
        } else {
            listView.showEmptyResource(R.string.hasNotReceiveComment);
            disableRefresh();
        }
        return view;
    }

    @Override
    protected void loadData(Bundle arguments) {
        // Keeps signed-out users from triggering the base load.
        if (!NeteaseMusicUtils.isNotLoggedIn()) {
            super.loadData(arguments);
        }

    }

    protected CommentAdapter getCommentAdapter() {
        // Falls back to a fresh adapter that is not attached to the list when the field is not a
        // CommentAdapter; changes made to that fallback never reach the screen.
        return adapter != null && adapter instanceof CommentAdapter ? (CommentAdapter) adapter : new CommentAdapter(getActivity());
    }

    private void openResource(final Comment comment) {
        LogWriter.logEvent("f1210");
        // Types 1 and 4 open the comment thread positioned on this comment, and type 2 opens the
        // track detail at this comment. Unlisted types do nothing.
        switch (comment.getResourceType()) {
            case 0:
                PlayListActivity.start(getActivity(), comment.getResourceId());
                break;
            case 1:
            case 4:
                ResourceCommentActivity.startWithCurrentComment(getActivity(), comment.getThreadId(), comment.getResourceUserId(), comment.getResourceId(), comment.getResourceType(), comment.getCommentId());
                break;
            case 2:
                TrackDetailActivity.startByIdsWithComment(getActivity(), comment.getResourceUserId(), comment.getResourceId(), comment.getCommentId());
                break;
            case 3:
                AlbumActivity.start(getActivity(), comment.getResourceId());
                break;
            case 5:
                MVActivity.start(getActivity(), comment.getResourceId(), new PlayExtraInfo(comment.getResourceId(), null, 0, null, "comment"));
                break;
            case 6:
                SubjectActivity.start(getActivity(), comment.getResourceId(), "");
                break;
        }
    }

    private void deleteComment(Comment comment) {
        // Only one delete runs at a time; a pending one is cancelled before the next starts.
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        deleteTask = new DeleteCommentTask(getActivity(), comment);
        deleteTask.executeTask(new Void[0]);
    }

    /**
     * Sends the delete request in the background, then acts on the integer result code on the UI
     * side.
     */
    class DeleteCommentTask extends NeteaseAsyncTask {
        private Comment comment = null;

        public DeleteCommentTask(Context activity, Comment comment) {
            super(activity, "");
            this.comment = comment;
        }

        protected Integer deleteCommentRemote(Void... params) {
            return ApiClient.getInstance().removeComment(comment.getThreadId(), comment.getResourceId(), comment.getResourceType(), comment.getCommentId());
        }

        protected void onDeleteResult(Integer result) {
            // Codes 1 (deleted) and 2 (not found) both drop the row locally. Code 3 shows a system
            // error and keeps the row. Any other code does nothing.
            switch (result) {
                case 1:
                    PlaybackDialogs.showToastRes(context, R.string.delCommentSuc);
                    removeComment(comment);
                    break;
                case 2:
                    PlaybackDialogs.showToastRes(context, R.string.commentNotFound);
                    removeComment(comment);
                    break;
                case 3:
                    PlaybackDialogs.showToastRes(context, R.string.sysError);
                    break;
            }
        }

        @Override
        protected void onResult(Object result) {
            onDeleteResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return deleteCommentRemote((Void[]) params);
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen turns off new-mark mode and redraws, so rows lose their new
        // highlight.
        if (getCommentAdapter() != null) {
            getCommentAdapter().setNewMarkMode(0);
            notifyDataChanged();
        }
        super.onPause();
    }

    /**
     * The share bitmap is requested from the MessageActivity host before the base refresh resets
     * paging.
     */
    @Override
    public void refresh() {
        ((MessageActivity) getActivity()).getShareBitmap();
        super.refresh();
    }

    private void removeComment(Comment comment) {
        if (getCommentAdapter() != null) {
            // Removes the row by equality from the adapter's own list; refreshIfVisible defers the
            // redraw to onResume while the fragment is stopped.
            getDataList().remove(comment);
            refreshIfVisible();
        }
        // When the last row is removed, the empty state uses the private-message empty text.
        if (getDataCount() == 0) {
            listView.showEmptyResource(R.string.privatemsg_no_content);
        }
    }
}
