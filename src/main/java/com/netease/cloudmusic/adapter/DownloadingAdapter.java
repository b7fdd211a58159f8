/*
 * Shows in-progress downloads of songs (type 1), programs (type 2) and MVs (type 3). Each row's
 * text, icons and progress come from its entry's resource and from a state read from the entries
 * map. updateState and removeEntries change that map, and getState reads it during bind; an
 * Identifier missing from the map gives -1, which is shown like an unknown state. User actions go
 * to the DownloadListener: the cancel button calls onCancel, and tapping a row calls onItemClick
 * or onStart depending on the state seen at bind time. nightMode is read once, at construction.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.DownloadingEntry;
import com.netease.cloudmusic.meta.virtual.Identifier;
import com.netease.cloudmusic.meta.virtual.LocalMV;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadingAdapter extends BaseListAdapter<DownloadingEntry> {
    /**
     * getEntries returns this same map, and setEntries replaces it outright, so the caller shares
     * ownership.
     */
    private ConcurrentHashMap<Identifier, DownloadingEntry> entries = new ConcurrentHashMap<>();
    private Set<Identifier> knownIds = new HashSet<>();

    private boolean nightMode;
    private DownloadListener listener;

    public interface DownloadListener {
        void onStart(DownloadingEntry downloadingEntry);
        void onCancel(DownloadingEntry downloadingEntry);
        void onItemClick(DownloadingEntry downloadingEntry);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadingAdapter(Context context) {
        super(context);
        nightMode = ThemeResourceManager.getInstance().isNightMode();
    }

    public ConcurrentHashMap<Identifier, DownloadingEntry> getEntries() {
        return entries;
    }

    public void setEntries(ConcurrentHashMap<Identifier, DownloadingEntry> entries) {
        this.entries = entries;
    }

    /**
     * An unknown id is ignored. The fail reason is written only for state 3; any other state
     * leaves the previous reason in place.
     */
    public void updateState(Identifier id, int state, int failReason) {
        DownloadingEntry entry = entries.get(id);
        if (entry != null) {
            entry.setState(state);
            // 3: download failed
            if (state == 3) {
                entry.setDownloadFailReason(failReason);
            }
        }
    }

    /**
     * Removes only entries from the map; the base list's items are untouched, so their rows then
     * read state -1.
     */
    public void removeEntries(Collection<Identifier> collection) {
        entries.keySet().removeAll(collection);
    }

    public int getState(Identifier id) {
        DownloadingEntry entry = entries.get(id);
        return entry == null ? -1 : entry.getState();
    }

    /**
     * A key-set view of the map: removing a key through it also removes the entry.
     */
    public Set<Identifier> getIdentifiers() {
        return entries.keySet();
    }

    @Override
    public void clear2() {
        entries.clear();
        super.clear2();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadingItemHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.downloading_list_item, parent, false);
            holder = new DownloadingItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DownloadingItemHolder)convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    public class DownloadingItemHolder {
        View root;
        ImageView typeIcon;
        TextView nameText;
        TextView infoText;
        ImageView labelIcon;
        CustomThemeTextView markText;
        ProgressBar progressBar;
        ImageView statusIcon;
        ImageView cancelButton;

        public DownloadingItemHolder(View view) {
            root = view;

            typeIcon = (ImageView)view.findViewById(R.id.type);
            nameText = (TextView)view.findViewById(R.id.name);
            infoText = (TextView)view.findViewById(android.support.design.R.id.info);
            labelIcon = (ImageView)view.findViewById(R.id.songLabel);
            markText = (CustomThemeTextView)view.findViewById(R.id.mark);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            statusIcon = (ImageView)view.findViewById(R.id.icon);

            cancelButton = (ImageView)view.findViewById(R.id.cancelBtn);
            // The selector is chosen from the night-mode flag captured at construction and is not
            // refreshed on a theme change.
            cancelButton.setBackgroundResource(nightMode ? R.drawable.list_selector_night_transprent
                    : R.drawable.list_selector);

        }

        public void bind(int position) {
            final DownloadingEntry entry = getItem(position);
            final Identifier identifier = entry.getIdentifier();
            // The resource is cast by identifier type below: LocalProgram for 2, LocalMV for 3,
            // and LocalMusicInfo otherwise.
            final Serializable res = entry.getDownloadingRes();
            long progress = entry.getProgress();

            nameText.setText(getTitle(identifier, res));
            // type 2: program, type 3: MV, otherwise song
            if (identifier.type == 2) {
                typeIcon.setImageResource(R.drawable.music_icn_program_dis);
                markText.setVisibility(View.VISIBLE);
                markText.setText(R.string.djprogram);
                markText.setBackgroundDrawableOriginal(context.getResources().getDrawable(R.drawable.list_tag_icn));
                labelIcon.setVisibility(View.GONE);
            } else if (identifier.type == 3) {
                typeIcon.setImageResource(R.drawable.music_icn_mv_dis);
                markText.setVisibility(View.VISIBLE);
                markText.setText(DownloadHelper.getResolutionName(context, ((LocalMV)res).getCurrentBitrate()));
                markText.setBackgroundDrawableOriginal(context.getResources().getDrawable(R.drawable.list_tag_clear));
                labelIcon.setVisibility(View.GONE);
            } else {
                typeIcon.setImageResource(R.drawable.music_icn_song_dis);
                markText.setVisibility(View.GONE);
                labelIcon.setVisibility(View.VISIBLE);
                LocalMusicInfo music = (LocalMusicInfo)res;
                // HD needs both the current bitrate and the song's max bitrate above 400000; a
                // 320000 download of a 999000 song is not HD.
                boolean hd = music.getCurrentBitRate() > 400000 && music.getSp().getMaxbr() > 400000;
                boolean vip = music.getSp().isVipFee();
                // VIP and HD together get the square VIP icon, VIP alone gets the small VIP icon,
                // HD alone gets the list square icon, and neither hides the label.
                if (vip && hd) {
                    labelIcon.setImageDrawable(VipIconHelper.getSquareVipIcon());
                } else if (vip) {
                    labelIcon.setImageDrawable(VipIconHelper.getVipIconSmall());
                } else if (hd) {
                    labelIcon.setImageDrawable(VipIconHelper.getListSquareIcon());
                } else {
                    labelIcon.setVisibility(View.GONE);
                }
            }

            // Reset on every bind because a previous state's branch may have hidden these views on
            // a recycled row.
            progressBar.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("d14633");
                    if (listener != null) {
                        listener.onCancel(entry);
                    }
                }
            });

            // State comes from the map rather than from the list item, so updateState is reflected
            // on the next bind.
            final int state = getState(identifier);
            // download doing
            if (state == 4) {
                updateProgress(identifier, progress, entry.getFileSize());
            // not downloading yet
            } else if (state == 0 || state == 6) {
                statusIcon.setImageResource(R.drawable.list_icn_dld_gray);
                progressBar.setVisibility(View.GONE);
                infoText.setText(getSubtitle(identifier, res));
            // paused
            } else if (state == 1) {
                statusIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                infoText.setText(R.string.pausedAndClickToDownload);
            // download fail
            } else if (state == 3) {
                statusIcon.setImageResource(R.drawable.list_icn_err);
                progressBar.setVisibility(View.GONE);
                int failReason = entry.getDownloadFailReason();
                String error = context.getString(R.string.downloadFail);
                // Any code not listed keeps the generic download-failed text.
                switch (failReason) {
                    case 1:
                        error = context.getString(R.string.downloadFailSinceNetwork);
                        break;
                    case 12:
                        error = context.getString(R.string.downloadFailSinceResourceNotFound);
                        break;
                    case 4:
                        error = context.getString(R.string.downloadFailSinceNoSpaceLeft);
                        break;
                    case 9:
                        error = context.getString(R.string.downloadFailSincePurchaseExpired);
                        break;
                    case 7:
                        error = context.getString(R.string.downloadFailSinceSettingDeny);
                        break;
                    case 5:
                        error = context.getString(R.string.downloadFailSinceUnwritable);
                        break;
                    case 11:
                        error = context.getString(R.string.downloadFailSinceDatabaseOperateError);
                        break;
                    case 14:
                        error = context.getString(R.string.downloadFailSinceNeedPayForQuality);
                        break;
                    case 6:
                        error = context.getString(R.string.downloadFailSinceServerError);
                        break;
                    case 2:
                        error = context.getString(R.string.downloadFailSinceNeedPay);
                        break;
                    case 10:
                        error = context.getString(R.string.downloadFailSincePointNotEnough);
                        break;
                    case 3:
                        error = context.getString(R.string.downloadFailSinceOverCountLimit);
                        break;
                    case 8:
                        error = context.getString(R.string.downloadFailSinceLowLevel);
                        break;
                }
                infoText.setText(error);
            } else {
                statusIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                infoText.setText(getSubtitle(identifier, res));
            }

            // The click uses the state captured at this bind, not the current one.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("d14635");
                    if (listener != null) {
                        // Downloading (4) and state 0 go to onItemClick; every other state, such
                        // as paused, failed or 6, asks the listener to start.
                        if (state == 4 || state == 0) {
                            listener.onItemClick(entry);
                        } else {
                            listener.onStart(entry);
                        }
                    }

                }
            });
        }

        /**
         * Can refresh just the progress of an already-bound row without a full rebind.
         */
        public void updateProgress(Identifier identifier, long progress, long total) {
            statusIcon.setVisibility(View.GONE);

            // If either value is not positive, the bar shows 0 of 100 and a computing-size
            // message. Otherwise the raw byte counts become max and progress, e.g. 3145728 of
            // 10485760, and the text is both sizes joined by "/".
            boolean computing = total <= 0 || progress <= 0;
            progressBar.setMax((int)(computing ? 100 : total));
            progressBar.setProgress(computing ? 0 : (int)progress);
            infoText.setText(computing ?
                    context.getString(R.string.computingFileSize) :
                    NeteaseMusicUtils.formatFileSize(progress, false) +
                            "/" + NeteaseMusicUtils.formatFileSize(total, false));
        }

        /**
         * Songs show their name with translated names; any type outside 1 to 3 gets an empty
         * title.
         */
        private CharSequence getTitle(Identifier identifier, Serializable res) {
            CharSequence title;
            switch (identifier.type){
                case 1:
                    LocalMusicInfo music = (LocalMusicInfo)res;
                    title = music.getMusicNameAndTransNames(null, null);
                    break;
                case 2:
                    title = ((LocalProgram)res).getName();
                    break;
                case 3:
                    title = ((LocalMV)res).getName();
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }

        private String getSubtitle(Identifier identifier, Serializable res) {
            String subtitle;
            switch (identifier.type) {
                case 1:
                    subtitle = getMusicArtistAlbum((LocalMusicInfo)res);
                    break;
                case 2:
                    LocalProgram program = (LocalProgram)res;
                    subtitle = context.getString(R.string.programInfoFormat, program.getDj().getNickname(), program.getSerial());
                    break;
                case 3:
                    LocalMV mv = (LocalMV)res;
                    subtitle = mv.getArtistName();
                    break;
                default:
                    subtitle = "";
                    break;
            }
            return subtitle;
        }

        /**
         * Appends " - album" only when the album name is not blank, and replaces hyphens in the
         * album with spaces: singer "A" with album "X-Y" gives "A - X Y".
         */
        private String getMusicArtistAlbum(LocalMusicInfo music){
            String info = music.getSingerName();
            if(StringUtils.isNotBlank(music.getAlbumName())){
                info += " - " + StringUtils.replace(music.getAlbumName(),"-"," ");
            }
            return info;
        }
    }
}
