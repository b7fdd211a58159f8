/*
 * Shows a numbered song list whose look and logging vary with the integer adapterType passed to
 * the base MusicListAdapter. getView uses the inherited getItemView with the music_item layout,
 * and createViewHolder supplies a MusicHolder whose overridden hooks carry the per-type behavior.
 * Per type, the holder inflates optional view stubs and swaps the rank number for a play indicator
 * on the song whose id equals the inherited selectedId. It also logs impression events and picks
 * menu items. Type 16 drops the usual click binding and gives the action button a restore menu
 * instead.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.DailyRcmdMusicFragment;
import com.netease.cloudmusic.fragment.TrashMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRankAdapter extends MusicListAdapter<MusicInfo> {
    /**
     * Used only by type 16, whose menu items come from getRestoreMenuItems.
     */
    private TrashMusicFragment.OnDeleteListener feedbackListener;
    /**
     * Passed to the daily-recommendation menu items that type 15 builds.
     */
    private DailyRcmdMusicFragment.MusicChangeListener dailyRcmdListener;
    /**
     * Compared with the session user's id; type 18 shows play counts only when the two match.
     */
    private long userId;

    public void setFeedbackListener(TrashMusicFragment.OnDeleteListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void setItemClickListener(DailyRcmdMusicFragment.MusicChangeListener listener) {
        this.dailyRcmdListener = listener;
    }

    /** replaceAll under the name the song identify page calls. */
    public void setData(List<MusicInfo> musics) {
        replaceAll(musics);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public MusicRankAdapter(Context context, int adapterType) {
        super(context, adapterType);
    }

    public MusicRankAdapter(Context context, int adapterType, PlayExtraInfo extraInfo) {
        this(context, adapterType);
        this.extraInfo = extraInfo;
    }

    @Override
    public MusicItemHolder createViewHolder(View view) {
        return new MusicHolder(view);
    }

    @Override
    public long getItemId(int position) {
        MusicInfo musicInfo = getItem(position);
        // The row id is the song's id, or 0 when there is no item at the position.
        return musicInfo == null ? 0 : musicInfo.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, R.layout.music_item);
    }

    private class MusicHolder extends MusicItemHolder {

        TextView rankText;
        View playView;
        TextView playCountText;
        SimpleDraweeView newMusicImage;
        View rankContainer;

        public MusicHolder(View view) {
            super(view);
            playView = view.findViewById(R.id.songRankPlay);
            rankText = (TextView) view.findViewById(R.id.songRank);
            rankContainer = view.findViewById(R.id.songRankContainer);
            // Each view stub is inflated only for its type, so playCountText stays null except in
            // type 18, and newMusicImage stays null except in type 13. Later code reads
            // playCountText only under type 18 and checks newMusicImage for null.
            if (adapterType == 18)
                playCountText = (TextView) ((ViewStub) view.findViewById(R.id
                        .listenMusicRankPlayCount)).inflate();

            if (adapterType == 13) {
                ((ViewStub) view.findViewById(R.id.new_music_viewstub_image)).inflate();
                // After the stub is replaced, the image is looked up by its own id rather than
                // through the stub.
                newMusicImage = (SimpleDraweeView) view.findViewById(R.id.newMusicImg);
            }
        }

        @Override
        public void bind(MusicInfo mi, int position) {
            super.bind(mi, position);
        }

        @Override
        public void logImpression(MusicInfo mi, int position) {
            super.logImpression(mi, position);

            // Type 11 logs g142 plus a recommendclick record built from the
            // json_type_similar_recommend string. The record holds the position, the song's
            // algorithm tag, its id and the scene song-song-recommend.
            if (adapterType == 11) {
                LogWriter.logEvent("g142");
                LogWriter.logJson("recommendclick", NeteaseMusicApplication
                        .getInstance().getResources().getString(R.string
                                .json_type_similar_recommend, position, mi.getAlg(), mi.getId(),
                                "song-song-recommend"));
            } else if (adapterType == 9) {
                LogWriter.logEvent("g3165");
            } else if (adapterType == 15) {
                // Type 15 builds its JSON by hand, and a null song gives empty strings for id and
                // alg. A JSONException is only printed, and because c361 is logged after the puts,
                // a failing put logs nothing at all.
                try {
                    JSONObject logInfo = new JSONObject();
                    logInfo.put("scene", "user-song-recommend");
                    logInfo.put("id", mi != null ? mi.getId() : "");
                    logInfo.put("alg", mi != null ? mi.getAlg() : "");
                    logInfo.put("position", position);
                    LogWriter.logEvent("c361");
                    LogWriter.logJson("recommendclick", logInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (adapterType == 19) {
                LogWriter.logEvent("c248");
            } else if (adapterType == 5) {
                LogWriter.logEvent("c246");
            } else if (adapterType == 105) {
                LogWriter.logEvent("f11m41");
            }
        }

        @Override
        public void bindClickListener(MusicInfo mi, int position) {
            // Type 16 gets no click binding from this override. Type 18 binds as usual, then hides
            // the action button, which has to happen after the base call.
            if (adapterType != 16) {
                if (adapterType == 18) {
                    super.bindClickListener(mi, position);
                    actionButton.setVisibility(View.GONE);
                } else
                    super.bindClickListener(mi, position);
            }
        }

        @Override
        public void bindActionButton(final MusicInfo mi) {
            // In type 16 the action button logs n112 and opens a MusicActionDialog titled with the
            // song name, formatted through musicTitle and the filterPlayable setting, with this
            // holder's menu items, which are the restore items.
            if (adapterType == 16) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        LogWriter.logEvent("n112");
                        MusicActionDialog.show(context, NeteaseMusicApplication.getInstance()
                                        .getString(R.string.musicTitle, mi
                                                .getMusicNameAndTransNames(null, filterPlayable,
                                                        true)), null,
                                buildMenuItems(mi), false);
                    }
                });
            } else {
                super.bindActionButton(mi);
            }
        }

        @Override
        public void onItemBound(MusicInfo mi, int position) {
            // The container is shown again on every bind, because in types 105 and 13 unselected
            // rows hide it and the view may be reused.
            rankContainer.setVisibility(View.VISIBLE);
            // Types 105 and 13 show no rank number at all: the selected song gets the play view,
            // and every other row hides the container. In type 13, those other rows show the album
            // image instead.
            if (adapterType == 105) {
                if (selectedId == mi.getId()) {
                    rankText.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);
                    setContainerPadding(false, true);
                } else {
                    rankContainer.setVisibility(View.GONE);
                    setContainerPadding(false, false);
                }
            } else if (adapterType == 13) {
                if (selectedId == mi.getId()) {
                    rankText.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);
                    if (newMusicImage != null) {
                        newMusicImage.setVisibility(View.GONE);
                    }
                } else {
                    rankContainer.setVisibility(View.GONE);
                    if (newMusicImage != null) {
                        newMusicImage.setVisibility(View.VISIBLE);
                        FrescoImageHelper.setImage(newMusicImage, mi.getAlbum().getImage());
                    }
                }
            } else {
                rankText.setVisibility(View.VISIBLE);
                // Ranks are 1-based, so position 0 shows "1", and setIndexTextSize sizes the text
                // from that rank.
                int rank = position + 1;
                setIndexTextSize(rankText, rank);
                rankText.setText("" + (rank));
                playView.setVisibility(View.GONE);

                // Only these four types mark the selected song, showing the play view in place of
                // its number; all other types always show the number.
                if (adapterType == 17 || adapterType == 15 || adapterType == 9
                        || adapterType == 18) {
                    if (selectedId == mi.getId()) {
                        rankText.setVisibility(View.GONE);
                        playView.setVisibility(View.VISIBLE);
                        setContainerPadding(true, true);
                    } else {
                        setContainerPadding(true, false);
                    }
                } else {
                    setContainerPadding(true, false);
                }


            }


        }



        @Override
        public ArrayList<? extends BottomSheetItem> buildMenuItems(MusicInfo mi) {
            // Type 15 uses the daily-recommendation menu with dailyRcmdListener, type 16 the
            // restore menu with feedbackListener, and all others the base menu.
            if (adapterType == 15) {
                return BottomSheetMenuFactory.getDailyRcmdMenuItems(context, mi, dailyRcmdListener,
                        null);
            } else if (adapterType == 16) {
                return BottomSheetMenuFactory.getRestoreMenuItems(context, mi, feedbackListener);
            } else {
                return super.buildMenuItems(mi);
            }
        }

        @Override
        public void onItemPositionBound(MusicInfo mi, int position) {
            if (adapterType == 19) {

            }

            // Types 15 and 11 log a recommendimpress record with the same fields as their click
            // records, with the scenes user-song-recommend and song-song-recommend.
            if (adapterType == 15) {
                LogWriter.logJson("recommendimpress", NeteaseMusicApplication
                        .getInstance().getResources().getString(R.string
                                .json_type_similar_recommend, position, mi.getAlg(), mi.getId(),
                                "user-song-recommend"));
            }
            if (adapterType == 18) {
                // The count is formatted through xCount from the song's hear time, and stays
                // hidden unless the list belongs to the logged-in user.
                playCountText.setText(context.getString(R.string.xCount, mi.getHearTime()));
                playCountText.setVisibility(SessionManager.getInstance().getUserId() != userId ?
                        View.GONE : View.VISIBLE);
            }
            if (adapterType == 11) {
                LogWriter.logJson("recommendimpress", NeteaseMusicApplication
                        .getInstance().getResources().getString(R.string
                                .json_type_similar_recommend, position, mi.getAlg(), mi.getId(),
                                "song-song-recommend"));
            }

        }
    }
}
