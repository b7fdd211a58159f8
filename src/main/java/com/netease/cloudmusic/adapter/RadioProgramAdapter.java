/*
 * Shows a radio's programs as rows with serial number, download state, play and like counts, date
 * and duration. Callers feed it per-program download states, the playing program id, the
 * last-played program id and the radio, and ProgramViewHolder binds each row from these. Tapping a
 * row marks it as playing and hands the full program list, with the tapped index, to the player.
 * It then logs a click whose status depends on the radio's lockable program. The action button
 * opens a bottom-sheet menu for the program using the stored ProgramCallback.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.LockableProgram;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RadioProgramAdapter extends BaseListAdapter<Program> {

    public void removeProgram(Program program) {
        removeItem(program);
    }
    private Radio radio;
    /**
     * Maps a program id to its download state in a concurrent map. getDownloadState turns a
     * missing entry into -1, which hides the icon.
     */
    private ConcurrentHashMap<Long, Integer> downloadStates = new ConcurrentHashMap<Long, Integer>();
    private long playingProgramId;
    /**
     * Id of the program flagged as last played. setPlayingProgramId resets it to 0 whenever a
     * non-zero playing id arrives, so the marker is dropped once a program starts playing.
     */
    private long lastProgramId;
    private ProgramCallback actionListener;

    public ConcurrentHashMap<Long, Integer> getDownloadStates() {
        return this.downloadStates;
    }

    public RadioProgramAdapter(Context context) {
        super(context);
    }

    public void setActionListener(ProgramCallback actionListener) {
        this.actionListener = actionListener;
    }

    public void setLastProgramId(long lastProgramId) {
        this.lastProgramId = lastProgramId;
    }

    public void setPlayingProgramId(long playingProgramId) {
        // Only a real change updates state and redraws; passing the current id again does nothing.
        // A non-zero id clears the last-played marker, while 0 leaves it as it is.
        if (this.playingProgramId != playingProgramId) {
            this.playingProgramId = playingProgramId;
            if (playingProgramId != 0) {
                this.lastProgramId = 0;
            }
            notifyDataSetChanged();
        }
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public void setDownloadState(long programId, int state) {
        downloadStates.put(programId, state);
    }

    public int getDownloadState(long programId) {
        return downloadStates.get(programId) != null ? downloadStates.get(programId) : -1;
    }

    @Override
    public void replaceAll(List<Program> newItems) {
        super.replaceAll(newItems);
    }

    @Override
    public void clear2() {
        super.clear2();
    }

    @Override
    public long getItemId(int position) {
        Program item = getItem(position);
        // Rows use the program id, or 0 for a missing item.
        return item == null ? 0 : item.getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ProgramViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (ProgramViewHolder) convertView.getTag();
        } else {
            // Inflated against the parent without attaching, so the row layout's own layout params
            // apply.
            convertView = LayoutInflater.from(context).inflate(R.layout.radio_detail_program_item, parent,
                    false);
            holder = new ProgramViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.bind(position);
        return convertView;
    }

    /**
     * Caches a program row's views. bind sets each of them for every program because rows are
     * recycled.
     */
    private class ProgramViewHolder {
        ImageView statView;
        TextView rankView;
        TextView playCountView;
        TextView likeView;
        TextView timeView;
        TextView dateView;
        TextView nameView;
        View itemContainer;
        ImageView lastProgramMark;
        ImageView actionButton;
        ImageView playingMark;

        public ProgramViewHolder(View convertView) {
            playCountView = (TextView) convertView.findViewById(R.id.programPlayCount);
            statView = (ImageView) convertView.findViewById(R.id.programStat);
            timeView = (TextView) convertView.findViewById(R.id.programTime);
            likeView = (TextView) convertView.findViewById(R.id.programLike);
            dateView = (TextView) convertView.findViewById(R.id.programDate);
            rankView = (TextView) convertView.findViewById(R.id.programRank);
            nameView = (TextView) convertView.findViewById(R.id.programName);
            lastProgramMark = (ImageView) convertView.findViewById(R.id.lastProgramMark);
            itemContainer = convertView.findViewById(R.id.radioProgramItemContainer);
            rankView = (TextView) convertView.findViewById(R.id.programRank);
            actionButton = (ImageView) convertView.findViewById(R.id.actionBtn);
            playingMark = (ImageView) convertView.findViewById(R.id.playingMark);
        }

        public void bind(final int position) {
            final Program program = getItem(position);
            if (program != null) {

                int stat = getDownloadState(program.getId());
                statView.setVisibility(View.VISIBLE);

                // A recycled row may still hold the running progress drawable from state 4, so it
                // is stopped before the icon is replaced.
                if (statView.getDrawable() instanceof Animatable) {
                    ((Animatable) statView.getDrawable()).stop();
                }

                // download state icon
                switch (stat) {
                    case -1:
                        statView.setVisibility(View.GONE);
                        break;
                    case 0:
                    case 1:
                    case 6:
                        statView.setImageResource(R.drawable.list_icn_dld_gray);
                        break;
                    case 2:
                        statView.setImageResource(R.drawable.list_icn_dld_ok);
                        break;
                    case 3:
                        statView.setImageResource(R.drawable.list_icn_err);
                        break;
                    case 4:
                        CustomThemeProgressBar.CustomThemeProgressDrawable drawable = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
                        statView.setImageDrawable(drawable);
                        drawable.start();
                        break;
                }

                int serialNum = program.getSerial();
                // Text shrinks as the serial gains digits: serial 7 at 15dp, 42 at 14dp, 120 at
                // 13dp, and 1000 or more at 12dp.
                if (serialNum < 10) {
                    rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(15));
                } else if (serialNum >= 10 && serialNum < 100) {
                    rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(14));
                } else if (serialNum >= 100 && serialNum < 1000) {
                    rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(13));
                } else {
                    rankView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NeteaseMusicUtils.dpToPx(12));
                }

                // The playing row shows the playing mark in place of its serial; the serial text
                // is refreshed only when the serial is shown.
                if (program.getId() == playingProgramId) {
                    playingMark.setVisibility(View.VISIBLE);
                    rankView.setVisibility(View.GONE);
                } else {
                    playingMark.setVisibility(View.GONE);
                    rankView.setVisibility(View.VISIBLE);
                    rankView.setText("" + serialNum);
                }

                // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not
                // shift.
                lastProgramMark.setVisibility(program.getId() == lastProgramId ? View.VISIBLE : View.INVISIBLE);

                playCountView.setText(NeteaseMusicUtils.formatCount(program.getListenerCount()));
                likeView.setText(NeteaseMusicUtils.formatCount(program.getLikedCount()));
                nameView.setText(program.getName());
                dateView.setText(DateUtils.formatDate(program.getCreateTime()));
                timeView.setText(DateUtils.formatDuration(program.getDuration() / 1000));

                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a radio set through setRadio the tap does nothing, since the
                        // play source and the log need its id and name.
                        if (radio == null)
                            return;

                        // Marks this row as playing first, which redraws the list, before the
                        // player is started.
                        setPlayingProgramId(program.getId());
                        // The cast requires getItems to return an ArrayList, and the position is
                        // the start index within that same list.
                        PlayerActivity.playProgramList(context, (ArrayList<Program>) getItems(),
                                position,
                                new PlayExtraInfo(radio.getRadioId(),
                                        NeteaseMusicApplication.getInstance().getString(R.string.playSourceProgramRadio, radio.getName()),
                                        2, null, "djradio"),
                                false);

                        LockableProgram lockableProgram = radio.getLockableProgram();
                        if (lockableProgram != null) {
                            String onlyPlayByVip;
                            // Logged status is 0 when the radio has no lockable program, 2 when
                            // the lockable status is 1, and 1 otherwise.
                            if (lockableProgram.getStatus() == 1) {
                                onlyPlayByVip = "2";
                            } else {
                                onlyPlayByVip = "1";
                            }
                            LogWriter.logWithArgs("click", "type", "djradio", "name", "user", "id", "" + radio.getRadioId(),
                                    "status", onlyPlayByVip, "programid", lockableProgram.getProgramId());
                        } else {
                            LogWriter.logWithArgs("click", "type", "djradio", "name", "user", "id", "" + radio.getRadioId(),
                                    "status", "0");
                        }
                    }
                });

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu items receive actionListener as set through setActionListener.
                        MusicActionDialog.show(context, getFormattedString(R.string.programName, program.getName()),
                                BottomSheetMenuFactory.getProgramMenuItems(context, program, 2, actionListener));
                    }
                });
            }
        }
    }
}
