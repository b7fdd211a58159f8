/*
 * Shows a bottom sheet with a local track's details: title, file name, duration, bit rate or
 * quality label, size and folder. For tracks whose matched online id is not positive, it also
 * shows an edit button. The constructor snapshots the track's title, artist and album, with null
 * turned into empty strings, and setupContent builds the views and wires that button. Tapping edit
 * closes the sheet and opens a themed dialog filled with the snapshot. On submit, if any trimmed
 * field differs, it updates the in-memory MusicInfo, writes tags into the audio file, saves
 * through LocalMusicManager, calls the listener and refreshes the hosting ScanMusicActivity.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ScanMusicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EditTextWithClear;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AudioTagIO;
import com.netease.cloudmusic.utils.FileUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalMusicInfoDialog extends BaseBottomSheetDialog {

    /**
     * Assigned only when the edit dialog is built, so they stay null until edit is tapped; the
     * submit callback reads them.
     */
    private EditTextWithClear nameInput,artistInput, albumInput;
    /**
     * Snapshot taken at construction and never null; used both to fill the inputs and to decide
     * whether anything changed. This class does not refresh them after a save.
     */
    private String originalArtistName, originalAlbumName, originalMusicName;
    private Context context;
    private MusicInfo music;
    /**
     * May be null; it is called only after a submit that actually changed a field.
     */
    private BottomSheetMenuItem.ClickAction listener;
    private TextView editButton;

    public LocalMusicInfoDialog(Context context, MusicInfo music, BottomSheetMenuItem.ClickAction listener) {
        super(context, R.style.BottomSheet_Dialog);
        this.music = music;
        this.context = context;
        setCanceledOnTouchOutside(true);
        originalMusicName = this.music.getMusicName(false);
        if(originalMusicName == null){
            originalMusicName = "";
        }
        originalArtistName = this.music.getSingerName(false);
        if(originalArtistName == null){
            originalArtistName = "";
        }
        originalAlbumName = this.music.getAlbumName(false);
        if(originalAlbumName == null){
            originalAlbumName = "";
        }
        this.listener = listener;

    }

    @Override
    protected void setupContent() {
        // The content is inflated without a parent and then placed in the base class's
        // slidingLayout. setContentView has to run before the findViewById calls below, because
        // they search the dialog's content.
        View content = LayoutInflater.from(context).inflate(R.layout.localmusic_info_dialog, null);
        slidingLayout.addView(content);
        slidingLayout.contentView = content;
        setContentView(slidingLayout);

        ThemeResourceManager mgr = ThemeResourceManager.getInstance();

        LinearLayout musicInfoContainer = (LinearLayout) findViewById(R.id.musicInfoContainer);
        musicInfoContainer.setBackgroundResource(mgr.isNightMode() ? R.color.bottomSheetNormalBackgroundNight : R.color.bottomSheetNormalBackground);

        editButton = (TextView) findViewById(R.id.musicInfoEditBtn);
        editButton.setBackgroundResource(mgr.isNightMode() ? R.drawable.list_selector_white_night : R.drawable.list_selector);
        // Editing is offered only when the matched id is 0 or negative.
        editButton.setVisibility(music.getMatchedMusicId() > 0 ? View.GONE : View.VISIBLE);
        // The music passed in must be a LocalMusicInfo, otherwise this cast throws
        // ClassCastException.
        final LocalMusicInfo localMusic = ((LocalMusicInfo) this.music);

        // Captured once and used both for writing tags and for the folder shown at the bottom of
        // the sheet.
        final String filePath = localMusic.getFilePath();
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is cancelled before the edit dialog is shown, so the two are never on
                // screen together.
                cancel();
                View layout = LayoutInflater.from(context).inflate(R.layout.edit_localmusic_info, null);

                nameInput = (EditTextWithClear) layout.findViewById(R.id.
                        editMusicName);

                nameInput.setText(originalMusicName);
                artistInput = (EditTextWithClear) layout.findViewById(R.id.
                        editArtistName);
                artistInput.setText(originalArtistName);

                albumInput = (EditTextWithClear) layout.findViewById(R.id.
                        editAlbumName);
                albumInput.setText(originalAlbumName);

                // originalMusicName is never null after the constructor, so this always runs and
                // puts the cursor after the prefilled title.
                if(originalMusicName != null){
                    nameInput.setSelection(nameInput.getText().length());
                }

                ThemeResourceManager mgr = NeteaseMusicApplication.getInstance().getThemeManager();

                boolean isDark = mgr.isNightMode();
                int textColor = mgr.getColor(R.color.normalC7);

                // The selector switches between the focused and normal input backgrounds. It is
                // only applied in night mode; in day mode the layout's own backgrounds stay.
                StateListDrawable bg =  (isDark ? SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus_night, R.drawable.login_ipt_night)
                    : SelectorDrawables.createSelector(0, 0, R.drawable.login_ipt_focus, R.drawable.login_ipt));

                if (isDark) {
                    albumInput.setTextColor(mgr.getNightColor(albumInput.getTextColors().getDefaultColor()));
                    albumInput.setHintTextColor(mgr.getNightColor(albumInput.getHintTextColors().getDefaultColor()));
                    artistInput.setTextColor(mgr.getNightColor(artistInput.getTextColors().getDefaultColor()));
                    artistInput.setHintTextColor(mgr.getNightColor(artistInput.getHintTextColors().getDefaultColor()));
                    nameInput.setTextColor(mgr.getNightColor(nameInput.getTextColors().getDefaultColor()));
                    nameInput.setHintTextColor(mgr.getNightColor(nameInput.getHintTextColors().getDefaultColor()));
                    nameInput.setBackgroundDrawable(bg);
                    // Each input needs its own Drawable instance because a Drawable holds state
                    // for one view. newDrawable on the constant state gives a separate instance
                    // that shares the same resources.
                    albumInput.setBackgroundDrawable(bg.getConstantState().newDrawable());
                    artistInput.setBackgroundDrawable(bg.getConstantState().newDrawable());
                    // Index 0 of getCompoundDrawables is the left drawable of each input, tinted
                    // with the themed normalC7 colour.
                    ThemeUtils.tintDrawable(nameInput.getCompoundDrawables()[0], textColor);
                    ThemeUtils.tintDrawable(albumInput.getCompoundDrawables()[0], textColor);
                    ThemeUtils.tintDrawable(artistInput.getCompoundDrawables()[0], textColor);
                }

                DialogHelper.createThemedBuilder(context)
                        .title(R.string.editLocalMusicInfo)
                        .positiveText(R.string.editLocalMusicInfoSubmit)
                        .negativeText(R.string.cancel)
                        .customView(layout, false)
                        .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Values are trimmed before comparing, so " Song " against an original
                        // "Song" counts as unchanged and nothing is written.
                        String musicName = nameInput.getText().toString().trim();
                        String albumName = albumInput.getText().toString().trim();
                        String artistName = artistInput.getText().toString().trim();
                        if (!albumName.equals(originalAlbumName) || !musicName.equals(originalMusicName) || !artistName.equals(originalArtistName)) {
                            music.setMusicName(musicName);
                            // A blank title is replaced in memory by a name taken from the file
                            // name. The tag map and saveMusicFile below still receive the trimmed
                            // input.
                            if(StringUtils.isBlank(musicName)){
                                localMusic.setMusicNameWithFileName();
                            }
                            // Assumes getAlbum() is non-null for local tracks.
                            music.getAlbum().setName(albumName);
                            // The whole artist list is replaced by a single Artist holding the raw
                            // input, so "A / B" becomes one artist named "A / B".
                            Artist artist = new Artist();
                            artist.setName(artistName);
                            List<Artist> artists = new ArrayList<Artist>();
                            artists.add(artist);
                            music.setArtists(artists);

                            // AlbumArtist gets the same value as ArtistName, except for files with
                            // a flac extension.
                            HashMap<AudioTagIO.AudioTagKey, String> updataTag = new HashMap<AudioTagIO.AudioTagKey, String>();
                            updataTag.put(AudioTagIO.AudioTagKey.SongName, musicName);
                            updataTag.put(AudioTagIO.AudioTagKey.ArtistName, artistName);
                            // FLAC files get no album artist tag
                            if(!FileUtils.getExtension(localMusic.getFilePath()).equalsIgnoreCase("flac")){
                                updataTag.put(AudioTagIO.AudioTagKey.AlbumArtist, artistName);
                            }
                            updataTag.put(AudioTagIO.AudioTagKey.AlbumName, albumName);
                            // The tags are written synchronously inside the button callback.
                            AudioTagIO.writeTags(filePath, FileUtils.getExtension(filePath), updataTag);

                            // Persists the new values under the track's id. This runs after the
                            // in-memory fields and file tags have been updated.
                            LocalMusicManager.getInstance().saveMusicFile(musicName,artistName,albumName, music.getId(), localMusic);
                            if (listener != null) {
                                listener.onClick();
                            }
                            ((ScanMusicActivity) context).refreshFragments();
                        }
                    }
                }).show();
            }
        });
        TextView musicNameView = (TextView) findViewById(R.id.musicName);
        musicNameView.setText(localMusic.getMusicName());

        TextView fileNameView = (TextView) findViewById(R.id.fileName);
        // When the stored file name is blank, the last segment of the file path is shown instead.
        fileNameView.setText(StringUtils.isBlank(localMusic.getFileName()) ? FileUtils.getFileName(localMusic.getFilePath()) : localMusic.getFileName());

        TextView musicDurationView = (TextView) findViewById(R.id.musicDuration);
        musicDurationView.setText(NeteaseMusicUtils.formatDuration((localMusic.getDuration())));

        // Bit rate fallback chain: the current bit rate, then LocalMusicInfo's own bit rate if it
        // is positive, then the app default. The instanceof test always holds here, since the cast
        // above already succeeded.
        int bitrate = music.getCurrentBitRate();
        if(bitrate == 0 && (music instanceof LocalMusicInfo) && ((LocalMusicInfo)music).getBitrate() > 0){
            bitrate = ((LocalMusicInfo)music).getBitrate();
        }
        if (bitrate == 0){
            bitrate = NeteaseMusicUtils.getDefaultBitrate();
        }
        String quality = null;
        // Integer division truncates: 128500 shows as "128 kbit/s" and exactly 400000 as "400
        // kbit/s", while 400001 and above show the superQuality label.
        if(bitrate > 400000){
            quality = context.getResources().getString(R.string.superQuality);
        }else {
            quality = bitrate / 1000 + " kbit/s";
        }
        TextView musicQuality = (TextView) findViewById(R.id.musicQuality);
        musicQuality.setText(quality);

        // A stored size of 0 falls back to the length of the file on disk. File.length returns 0
        // if the file is missing.
        long playbackSize = localMusic.getCurrentfilesize() == 0 ? new File(localMusic.getFilePath()).length() : localMusic.getCurrentfilesize();
        TextView musicSize = (TextView) findViewById(R.id.musicSize);
        String size = NeteaseMusicUtils.formatSize(playbackSize, false, true);
        musicSize.setText(size);

        TextView musicPath = (TextView) findViewById(R.id.musicPath);
        // Shows the folder part of the path: "/sdcard/Music/a.mp3" gives "/sdcard/Music". A path
        // with no separator leaves the view unchanged, and a null or empty path is set as is.
        if(filePath != null && filePath.length() > 0){
            int folderEndPos =filePath.lastIndexOf(File.separator);
            if(folderEndPos > -1 && folderEndPos < filePath.length()){
                musicPath.setText(filePath.substring(0, folderEndPos));
            }
        }else {
            musicPath.setText(filePath);
        }
    }

    /**
     * Both sheet hooks are required by the base class and do nothing here.
     */
    @Override
    protected void onSheetShown() {

    }

    @Override
    protected void onSheetDismissed() {

    }

}
