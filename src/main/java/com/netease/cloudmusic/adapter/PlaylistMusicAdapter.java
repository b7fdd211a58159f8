/*
 * List adapter for the songs of a playlist. Each row is a SongViewHolder, whose left column and
 * padding depend on displayMode. In mode 0 the column shows a 1-based rank or a play icon for the
 * song now playing. For billboard-type playlists it also shows a movement badge computed from each
 * song's previous rank. Other modes hide the column except on the playing row, and mode 4 also
 * replaces the row click so that it plays the song and opens the player at once. The held PlayList
 * feeds the play-source info, the rank data and the song menu; section lookup scans songs by their
 * category character.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistMusicAdapter extends MusicListAdapter<MusicInfo> implements SectionIndexer {
    private Paint paint = null;
    /**
     * Read by each holder both when it is created (initial padding) and on every bind. Value 0
     * shows the rank column, and 4 additionally changes the row click.
     */
    private int displayMode = 0;

    /**
     * Stays null until a non-null playlist is passed to setPlayList, and can never be cleared back
     * to null afterwards.
     */
    private PlayList playList;
    /**
     * Read once in the constructor, so a theme change after creation does not reach the rank
     * colours.
     */
    private boolean nightMode;

    public PlaylistMusicAdapter(Context context) {
        super(context, 1);
        nightMode = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme();
    }

    /**
     * Triggers a rebind so onItemBound re-applies padding and column visibility for the new mode.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        super.notifyDataSetChanged();
    }

    /**
     * Only stores the mode; rows keep their current look until the caller refreshes the list.
     */
    public void setDisplayModeQuietly(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public PlayExtraInfo getExtraInfo() {
        // Uses the playlist id when a playlist is set, else the inherited listId. The title
        // formats the playlist-source label and the playlist name through messageNoticeHint when
        // the name is not blank; otherwise it is just the source label. The type passed is 1, and
        // the billboard flag is taken from isSpecialPlayList.
        return new PlayExtraInfo(playList != null ? playList.getId() : listId, playList != null && StringUtils.isNotBlank(playList.getName()) ? context.getString(R.string.messageNoticeHint, context.getString(R.string.playSourcePlayList), playList.getName()) : context.getString(R.string.playSourcePlayList), 1, isSpecialPlayList());
    }

    public boolean isSpecialPlayList() {
        return playList != null && playList.getSpecialType() == PlayList.SPECIAL_TYPE_BILLBOARD;
    }

    public void setPlayList(PlayList playList) {
        if (playList != null) {
            this.playList = playList;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getItemView(position, convertView, parent, R.layout.playlist_music_item);
    }

    @Override
    public MusicItemHolder createViewHolder(final View view) {
        return new SongViewHolder(view);
    }

    @Override
    public void playFromPosition(List<? extends MusicInfo> sourceMusicList, int startPos, PlayExtraInfo info) {
        // Tells the hosting playlist screen's fragment that playback started before the inherited
        // play runs; other hosts skip this.
        if (context != null && context instanceof PlayListActivity && ((PlayListActivity) context).getPlayListFragment() != null) {
            ((PlayListActivity) context).getPlayListFragment().setPlayStarted(true);
        }
        super.playFromPosition(sourceMusicList, startPos, info);
    }

    private class SongViewHolder extends MusicItemHolder {
        TextView rankText;
        CustomThemeTextView rankChangeText;
        ImageView playIcon;
        View rankContainer;


        public SongViewHolder(View view) {
            super(view);
            rankText = (TextView) view.findViewById(R.id.songRank);
            playIcon = (ImageView) view.findViewById(R.id.songRankPlay);
            rankChangeText = (CustomThemeTextView) view.findViewById(R.id.songRankChangeTv);
            // The rank-change text size is fixed in pixels, converted from 9.33dp.
            rankChangeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(9.33f));
            rankContainer = view.findViewById(R.id.songRankContainer);

            // Initial padding depends on the mode at creation time; onItemBound corrects it on
            // each bind if the mode has changed since.
            if (displayMode == 0) {
                container.setPadding(0, 0, 0, 0);
            } else {
                container.setPadding(playAllPadding, 0, 0, 0);
                container.applyPadding(playAllPadding, false);
            }
        }

        @Override
        public void bind(final MusicInfo m, final int position) {
            super.bind(m, position);
        }

        @Override
        public void bindClickListener(final MusicInfo m, final int position) {
            // In mode 4, a tap logs the impression, starts this song with this adapter's
            // play-source info and opens the player, and then notifies any item listener.
            if (displayMode == 4) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logImpression(m, position);
                        PlayControlActivity.playMusicAndOpenPlayer(context, m, getExtraInfo());
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position, m);
                        }
                    }
                });
            } else {
                super.bindClickListener(m, position);
            }
        }

        @Override
        public void logImpression(MusicInfo m, int position) {
            super.logImpression(m, position);
            // This extra click log is written only for one build channel, and it reads id and song
            // count from playList.
            if (NeteaseMusicUtils.isChannel("baidu")) {
                LogWriter.logWithArgs("playClick", "resourceId", playList.getId(), "position", position, "count", playList.getMusicCount(), "type", "playlist");
            }
            // Lets the playlist screen's fragment prepare before playback begins.
            if (context instanceof PlayListActivity && ((PlayListActivity) context).getPlayListFragment() != null) {
                ((PlayListActivity) context).getPlayListFragment().prepareForPlay();
            }
        }

        @Override
        public void bindSongName(MusicInfo m) {
            songNameText.setText(m.getMusicNameAndTransNames(null, filterPlayable));
        }

        @Override
        public void onItemBound(MusicInfo m, int position) {
            // Mode 0 always shows the rank column, with no content padding and the background
            // inset by countWidth.
            if (displayMode == 0) {

                // Padding is only set when it differs from the target, so a recycled view that
                // already matches is left alone.
                if (container.getPaddingLeft() != 0) {
                    container.setPadding(0, 0, 0, 0);
                }

                if (container.getBgPaddingLeft() != countWidth) {
                    container.applyPadding(countWidth, false);
                }

                rankContainer.setVisibility(View.VISIBLE);
                // Ranks shown are 1-based; for example, position 0 displays as 1.
                int pos = position + 1;
                // The top three rows of a billboard playlist use an 18dp rank; other rows are
                // sized by setIndexTextSize for their rank.
                if (isSpecialPlayList() && pos <= 3) {
                    rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(18f));
                } else {
                    setIndexTextSize(rankText, pos);
                }
                // A row counts as playing when this playlist is the current list and the song is
                // the selected one. The play icon then replaces the rank and its change badge.
                if (playList != null && playList.getId() == listId && m.getId() == selectedId) {
                    playIcon.setVisibility(View.VISIBLE);
                    rankText.setVisibility(View.GONE);
                    rankChangeText.setVisibility(View.GONE);
                } else {
                    playIcon.setVisibility(View.GONE);
                    rankText.setVisibility(View.VISIBLE);
                    rankChangeText.setVisibility(View.VISIBLE);
                }
                // Reset on every bind because holders are recycled; only the up/down/stop case
                // below adds 3dp back.
                rankChangeText.setCompoundDrawablePadding(0);
                // This makes the change badge visible even on the playing row, overriding the GONE
                // set just above.
                if (isSpecialPlayList()) {
                    rankChangeText.setVisibility(View.VISIBLE);
                    rankText.setText("" + (pos));
                    // The top three ranks use the theme colour (nightY1 at night); the rest use a
                    // normal rank colour (nightY6 at night).
                    if (pos <= 3) {
                        if (nightMode) {
                            rankText.setTextColor(context.getResources().getColor(R.color.nightY1));
                        } else {
                            rankText.setTextColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor());
                        }
                    } else {
                        if (nightMode) {
                            rankText.setTextColor(context.getResources().getColor(R.color.nightY6));
                        } else {
                            rankText.setTextColor(context.getResources().getColor(R.color.rankNumNomalColor));
                        }
                    }
                    // A value of -1 stands for no previous rank, and is also used when no playlist
                    // is set.
                    int lastRank = -1;
                    if (playList != null) {
                        lastRank = playList.getLastRankById(m.getId());
                    }
                    // On a soaring billboard the stored value is shown as a percentage, with an up
                    // arrow when positive and a down arrow otherwise; for example, 12 gives "12%"
                    // with an up arrow.
                    if (playList != null && playList.isSoaringBillboard()) {
                        rankChangeText.setText(lastRank + "%");
                        rankChangeText.setCompoundDrawablesWithIntrinsicBounds(lastRank > 0 ? R.drawable.list_icn_up_gray : R.drawable.list_icn_down, 0, 0, 0);
                    } else {
                        // The previous rank is stored 0-based, so it is incremented before
                        // comparing. For example, a stored 4 (old rank 5) at pos 2 gives delta 3,
                        // shown as "3" with an up arrow. At pos 7 the delta is -2, shown as "2"
                        // with a down arrow.
                        if (lastRank != -1) {
                            lastRank++;
                            int delta = lastRank - pos;
                            if (delta == 0) {
                                rankChangeText.setText("0");
                                rankChangeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_stop, 0, 0, 0);
                            } else if (delta < 0) {
                                rankChangeText.setText("" + (-delta));
                                rankChangeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_down, 0, 0, 0);
                            } else {
                                rankChangeText.setText("" + (delta));
                                rankChangeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icn_up, 0, 0, 0);
                            }
                            rankChangeText.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(3f));
                        } else {
                            // No previous rank: the badge has no text and shows the "new" icon in
                            // the right-hand drawable slot.
                            rankChangeText.setText("");
                            rankChangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icn_new, 0);
                        }
                    }
                } else {
                    rankChangeText.setVisibility(View.GONE);
                    // Non-billboard lists show only the 1-based index, without a change badge.
                    rankText.setText("" + (position + 1));
                }
            } else {
                // In the other modes, only the playing row shows the column (play icon only) with
                // zero padding. All other rows hide it and indent the content by playAllPadding.
                if (playList != null && playList.getId() == listId && m.getId() == selectedId) {
                    rankContainer.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    rankText.setVisibility(View.GONE);
                    rankChangeText.setVisibility(View.GONE);
                    if (container.getPaddingLeft() != 0) {
                        container.setPadding(0, 0, 0, 0);
                    }
                } else {
                    rankContainer.setVisibility(View.GONE);
                    if (container.getPaddingLeft() != playAllPadding) {
                        container.setPadding(playAllPadding, 0, 0, 0);
                    }
                }
                // The background inset stays at playAllPadding in these modes, whichever row state
                // applies.
                if (container.getBgPaddingLeft() != playAllPadding) {
                    container.applyPadding(playAllPadding, false);
                }
            }
        }

        @Override
        public ArrayList<? extends BottomSheetItem> buildMenuItems(MusicInfo musicInfo) {
            // The song menu varies with whether the playlist is the user's own and whether it is a
            // billboard; this reads playList directly.
            return BottomSheetMenuFactory.getSongMenuItems(context, playList.isMyPL(), playList.isBillboard(), musicInfo, sourceProvider);
        }
    }

    @Override
    public Object[] getSections() {
        // No section objects are exposed; only getPositionForSection does real work.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan that returns the first song whose category string starts with the character
        // whose code equals sectionIndex. For example, 65 matches the first category starting with
        // 'A'. It returns -1 when none match.
        for (int position = 0; position < getCount(); position++) {
            MusicInfo info = getItem(position);
            char c = info.getCategoryChar().charAt(0);
            if (c == sectionIndex) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
