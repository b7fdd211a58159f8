/*
 * Adapter for a list of NewForwardData items: each row picks a view type from its at-type and is
 * bound through the track view holders inherited from TrackAdapter. getView reuses or builds the
 * row view, then branches on getAtType: type 1 binds the embedded event, type 2 binds it with a
 * clickable activity header, type 3 binds the item itself, and any other type falls back to a
 * plain bind. For types 2 and 3, a tap opens a two-choice list dialog. Its first choice replies to
 * the mentioned comment; its second opens either the event detail or the resource's comment list,
 * scrolled to that comment.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.EditCommentActivity;
import com.netease.cloudmusic.activity.ResourceCommentActivity;
import com.netease.cloudmusic.activity.TrackDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.LogWriter;

public class NewForwardAdapter extends TrackAdapter {
    public NewForwardAdapter(Context context) {
        super(context);
        // Sets the inherited mode to 4 in the constructor, before any row view is created.
        setMode(4);
    }

    @Override
    public Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    /**
     * Static so the mapping can be used without an adapter instance. It gives 5 for null or an
     * unknown at-type, 8 for -1, and the embedded event's TrackAdapter view type for 1 and 2. For
     * 3 it gives 1 when an MV is present, else 7 when a subject is present, else 0.
     */
    public static int resolveViewType(NewForwardData item) {
        if (item == null) {
            return 5;
        }
        switch (item.getAtType()) {
            case -1: {
                return 8;
            }
            case 1: {
                return TrackAdapter.getViewType(item.getEventOrCommentEvent());
            }
            case 2: {
                return TrackAdapter.getViewType(item.getEventOrCommentEvent());
            }
            case 3: {
                // MV is checked first, so an item carrying both an MV and a subject resolves to 1.
                if (item.getMv() != null) {
                    return 1;
                } else if (item.getSubject() != null) {
                    return 7;
                } else {
                    return 0;
                }
            }
            default: {
                return 5;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return resolveViewType(getItemData(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        // A recycled view is only reused when it carries a tag, because the holder is read back
        // from the tag on the next line.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createItemView(viewType, context2, false, this);
        }
        TrackViewHolder holder = (TrackViewHolder) convertView.getTag();
        // Without data or a holder, the view is returned without any binding.
        if (getItemData(position) == null || holder == null) {
            return convertView;
        }
        final NewForwardData data = getItemData(position);
        // The "more" button is turned off for every user-track row this adapter shows.
        if (holder instanceof UserTrackHolder) {
            ((UserTrackHolder) holder).showMoreBtn = false;
        }
        if (data.getAtType() == 1) {
            UserTrack track = data.getEventOrCommentEvent();
            // Resource holders get all six flags set to true; any other holder uses the generic
            // bind.
            if (holder instanceof ResourceTrackHolder) {
                ((ResourceTrackHolder) holder).bindWithFlags(track, viewType, true, true, true, true, true, true);
            } else {
                holder.bind(track, viewType);
            }
        } else if (data.getAtType() == 2) {
            // For at-type 2, content is bound only when the holder is a resource holder, and then
            // with all six flags false. The header shows the mentioning user and time under the
            // comment label.
            if (holder instanceof ResourceTrackHolder) {
                final Comment atComment = data.getAtComment();
                UserTrack track = data.getEventOrCommentEvent();
                ((ResourceTrackHolder) holder).bindWithFlags(track, viewType, false, false, false, false, false, false);
                ((ResourceTrackHolder) holder).bindActivityHeader(data.getAtUser(), data.getAtTime(), data.getEventOrCommentEvent(), NeteaseMusicApplication.getInstance().getString(R.string.comment), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("");
                        // The dialog's which index follows the order of this array: 0 is reply, 1
                        // opens the event detail at the mentioned comment id.
                        DialogHelper.showListDialog(context2, null, new int[]{R.string.replyComment, R.string.gotoDynamicPage}, null, -1, new ChoiceListAdapter.ItemSelectListener() {
                            @Override
                            public void onItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                super.onItemSelected(dialog, itemView, which, text);
                                if (which == 0) {
                                    // With no mentioned comment, the reply choice does nothing.
                                    if (atComment != null) {
                                        EditCommentActivity.start(context2, atComment.getThreadId(), atComment.getCommentId(), atComment.getUser().getAliasNone(), "reply");
                                    }
                                } else if (which == 1) {
                                    TrackDetailActivity.start(context2, data.getEventOrCommentEvent(), data.getAtCommentId(), false);
                                }
                            }
                        });
                    }
                });
                ((ResourceTrackHolder) holder).bindAtForward(data);
            }
            // This runs for any CommonTrackHolder, independently of the resource-holder branch
            // above.
            if (holder instanceof CommonTrackHolder) {
                ((CommonTrackHolder) holder).refreshBackground(data);
            }
        } else if (data.getAtType() == 3) {
            // For at-type 3, the NewForwardData itself is bound rather than an embedded event,
            // with the last flag false. The whole row opens a reply / view-comments dialog.
            final Comment atComment = data.getAtComment();
            ((ResourceTrackHolder) holder).bindWithFlags(data, viewType, true, true, true, true, true, false);
            ((ResourceTrackHolder) holder).setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("");
                    DialogHelper.showListDialog(context2, null, new int[]{R.string.replyComment, R.string.viewComments}, null, -1, new ChoiceListAdapter.ItemSelectListener() {
                        @Override
                        public void onItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            super.onItemSelected(dialog, itemView, which, text);
                            if (which == 0) {
                                if (atComment != null) {
                                    EditCommentActivity.start(context2, atComment.getThreadId(), atComment.getCommentId(), atComment.getUser().getAliasNone(), "reply");
                                }
                            } else if (which == 1 && atComment != null) {
                                // The resource owner's id is sent to the comment screen: for
                                // resource type 1 it is the program's DJ, for type 0 the playlist
                                // creator. It stays 0 for other types or when either object is
                                // missing.
                                long userId = 0;
                                if (data.getResourceType() == 1) {
                                    if (data.getProgram() != null && data.getProgram().getDj() != null) {
                                        userId = data.getProgram().getDj().getUserId();
                                    }
                                } else if (data.getResourceType() == 0) {
                                    if (data.getPlayList() != null && data.getPlayList().getCreateUser() != null) {
                                        userId = data.getPlayList().getCreateUser().getUserId();
                                    }
                                }
                                // Opens the comment list of the resource's thread, positioned at
                                // the mentioned comment id.
                                ResourceCommentActivity.startWithCurrentComment(context2, atComment.getThreadId(), userId, atComment.getResourceId(), data.getResourceType(), data.getAtCommentId());
                            }
                        }
                    });
                }
            });
        } else {
            // Covers at-type -1 and every unknown type, binding the item directly.
            holder.bind(data, viewType);
        }
        return convertView;
    }

    /**
     * Casts the parent's item, so a list holding anything other than NewForwardData fails here
     * with ClassCastException.
     */
    public NewForwardData getItemData(int position) {
        return (NewForwardData) super.getItem(position);
    }

}
