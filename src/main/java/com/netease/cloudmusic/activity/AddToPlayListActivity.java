/*
 * Shows a narrowed dialog-style window listing the signed-in user's own playlists under a "create
 * playlist" header row, then either hands the chosen playlist id back to the caller or adds the
 * passed songs to it. The static start methods pack song ids, file ids, naming and mode flags into
 * the intent and record launchContext; onCreate reads those extras back to pick a mode. Adding
 * runs through AddMusicTask, which resolves negative ids locally, calls the API, updates the local
 * store and cover, and optionally queues downloads before onResult shows a toast and closes the
 * activity. Static counters and the step helpers decide when an anonymous user is shown a login
 * prompt.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.UserPlayListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.PlaylistFetchTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddToPlayListActivity extends BaseActivity {
    private PagerListView playListView;
    private AddMusicTask addTask;
    /**
     * musicIds comes from the "musicIds" extra and userIds from the "userIds" extra, which
     * putSongExtras fills from the caller's music file ids; both lists are handed to AddMusicTask
     * without copying, so the task's removals show up here too.
     */
    private List<Long> musicIds, userIds;
    /**
     * In pick mode this comes from the "musicCount" extra, otherwise it is musicIds.size(); the
     * adapter gets it, and item clicks use it for the 10000-song limit.
     */
    private int musicCount;
    private boolean justReturnPlayListId;
    /**
     * Set only in the create-playlist path for anonymous users, but passed to every later
     * AddMusicTask, so an item click reuses whatever value the last creation left (false by
     * default).
     */
    private boolean anonymousOverLimit;
    private String defaultName;
    private boolean autoCreate;
    /**
     * Running total of songs added in this process, grown by AddMusicTask on each success;
     * countAllMusic falls back to it when the local entries report zero songs.
     */
    private static int addedCount = 0;
    /**
     * Set by each static start method and cleared in finish(); AddMusicTask uses it as the context
     * for login dialogs and for enqueuing downloads.
     */
    private static Context launchContext;
    private boolean downloadAction;
    private int downloadBitrate;
    private boolean isShowMigu;

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    /**
     * Sums getMusicCount() over every local entry, falling back to addedCount when the sum is
     * zero, then adds offset; for example, entries of 3 and 7 songs with offset 0 give 10, while
     * empty entries with addedCount 12 give 12.
     */
    public static int countAllMusic(int offset) {
        int count = 0;
        for (MyMusicEntry mme : MyMusicFragment.getLocalEntries()) {
            count += mme.getMusicCount();
        }
        return (count == 0 ? addedCount : count) + offset;
    }

    /**
     * True for 50, 60, 70 and so on, never for counts below 50.
     */
    public static boolean isLargeCountStep(int count) {
        return matchesStep(count, 50, 10);
    }

    /**
     * Whether reaching {@code count} (at least 50) by adding {@code basicLine} songs crossed a multiple of 10.
     */
    public static boolean isMultipleOfStep(int count, int basicLine) {
        // Example: count 62 after adding 5 songs means 57 before; 57 % 10 is 7, and 7 + 5 = 12 >=
        // 10, so 60 was crossed and this is true. With count 58 after adding 3, 55 % 10 + 3 = 8
        // and it is false.
        return basicLine > 0 && count >= 50 && (count - basicLine) % 10 + basicLine >= 10;
    }

    /**
     * True for 4, 6, 8 and so on; false for 5 or for anything below 4.
     */
    public static boolean isSmallCountStep(int count) {
        return matchesStep(count, 4, 2);
    }

    /**
     * Applies the small step to the number of local entries, so an anonymous user hits it at the
     * 4th, 6th, 8th entry.
     */
    public static boolean isCurrentCountStep() {
        return isSmallCountStep(getPlayListTotal());
    }

    /**
     * Matches when count equals basicLine exactly, or exceeds it by a whole multiple of step;
     * counts below basicLine never match.
     */
    private static boolean matchesStep(int count, int basicLine, int step) {
        boolean isLargeStep = false;
        if (count > basicLine) {
            if ((count - basicLine) % step == 0) {
                isLargeStep = true;
            }
        } else if (count == basicLine) {
            isLargeStep = true;
        }
        return isLargeStep;
    }

    public static int getPlayListTotal() {
        int count = MyMusicFragment.getLocalEntries().size();
        return count < 0 ? 0 : count;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Widens the window to 84% of the screen width by copying the current attributes and
        // changing only the width, leaving the theme's other window settings in place.
        super.onCreate(savedInstanceState);
        android.view.WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.width = (int) (NeteaseMusicUtils.getScreenWidth(this) * 0.84);
        getWindow().setAttributes(params);
        setContentView(R.layout.activity_add_to_playlist);
        downloadBitrate = getIntent().getIntExtra("downloadBitrate", 0);
        downloadAction = getIntent().getBooleanExtra("downloadAction", false);
        isShowMigu=getIntent().getBooleanExtra("isShowMigu",false);
        autoCreate = getIntent().getBooleanExtra("autoCreate", false);
        defaultName = getIntent().getStringExtra("defaultName");
        TextView header = (TextView) findViewById(R.id.add2PlaylistHeader);
        // The header text changes only in download mode; otherwise the layout's own header text
        // stays.
        if (downloadAction) {
            if(isShowMigu) {
                String downloadTo = NeteaseMusicApplication.getInstance().getString(R.string.downloadTo);
                String miguDownload = NeteaseMusicApplication.getInstance().getString(R.string.miguMusicDownload);
                SpannableString def = new SpannableString(downloadTo + miguDownload);
                // The first string is drawn at 18dp in the darker colour and the appended second
                // string at 12dp in a partly transparent colour, so both ranges must match the
                // lengths of the two strings as concatenated.
                def.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(18)), 0, downloadTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                def.setSpan(new AbsoluteSizeSpan(NeteaseMusicUtils.dpToPx(12)), downloadTo.length(), (downloadTo + miguDownload).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                def.setSpan(new ForegroundColorSpan(0xFF333333), 0, downloadTo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                def.setSpan(new ForegroundColorSpan(0xD0333333), downloadTo.length(), (downloadTo + miguDownload).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Drawable miguIcon =NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.lay_bar_icn_migu);
                miguIcon.setBounds(0, 0, miguIcon.getIntrinsicWidth(), miguIcon.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(miguIcon);//设置图片
                // The icon covers the three characters starting one past the end of the first
                // string, so the second string must be at least four characters long or setSpan
                // fails on an out-of-range end.
                def.setSpan(span, downloadTo.length() + 1,downloadTo.length()+"img".length()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                header.setText(def);
            }else{
                header.setText(R.string.downloadTo);
            }
        }
        justReturnPlayListId = getIntent().getBooleanExtra("justReturnPlayListId", false);
        musicIds = (List<Long>) getIntent().getSerializableExtra("musicIds");
        userIds = (List<Long>) getIntent().getSerializableExtra("userIds");
        // In pick mode the caller may send only a count; otherwise musicIds must be present,
        // because a missing extra makes size() throw here.
        if (!justReturnPlayListId) {
            musicCount = musicIds.size();
        } else {
            musicCount = getIntent().getIntExtra("musicCount", 0);
        }
        // With nothing to add the activity closes at once and returns before any list view or
        // listener is set up.
        if (musicCount == 0) {
            PlaybackDialogs.showToastRes(this, R.string.noMusicToAddPlayList);
            finish();
            return;
        }
        playListView = (PagerListView) findViewById(R.id.myCreatePlayList);
        playListView.setNeedThemeShadow(false);
        View createHeader = LayoutInflater.from(this).inflate(R.layout.create_playlist_header, null);
        ((TextView) createHeader.findViewById(R.id.playListHeadTitle)).setText(autoCreate ? R.string.createNewPlayList2 : R.string.createNewPlayList);
        playListView.addHeaderView(createHeader);
        createHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventLogger.logEvent("");
                // Either creates the playlist directly or asks for a name first, depending on
                // autoCreate; the callback receives null when creation failed.
                createPlayList(AddToPlayListActivity.this, defaultName, new PlaylistFetchTask.PlaylistCallback() {
                    @Override
                    public void onPlaylistLoaded(PlayList playList) {
                        // Pick mode only returns the new id (and the song ids) with RESULT_OK, or
                        // RESULT_CANCELED when creation failed; anonymous users also get a flag
                        // telling whether the entry count has reached a small step.
                        if (justReturnPlayListId) {
                            if (playList != null) {
                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_RETURN_RESULT, playList.getId());
                                intent.putExtra("musicIds", (Serializable) musicIds);
                                if (NeteaseMusicUtils.isAnonymous()) {
                                    intent.putExtra("anonimousCreatePlayListOver", isCurrentCountStep());
                                }
                                setResult(Activity.RESULT_OK, intent);
                            } else {
                                setResult(Activity.RESULT_CANCELED);
                            }
                            finish();
                        } else if (playList != null) {
                            if (NeteaseMusicUtils.isAnonymous()) {
                                // Recorded so onResult can show the playlist-count login prompt
                                // instead of the song-count one.
                                anonymousOverLimit = isCurrentCountStep();
                            }
                            // Only one add task runs at a time; a new choice cancels the previous
                            // task before starting the next.
                            if (addTask != null)
                                addTask.cancel(true);
                            addTask = new AddMusicTask(AddToPlayListActivity.this, playList);
                            addTask.setParams(musicIds, userIds, downloadAction, anonymousOverLimit, downloadBitrate);
                            addTask.doExecute();
                        }
                    }
                }, autoCreate);
            }
        });
        playListView.setAdapter(new UserPlayListAdapter(this, musicCount));
        ((UserPlayListAdapter) playListView.getRealAdapter()).replaceAll(MyMusicFragment.getLocalEntries());
        playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < playListView.getHeaderViewsCount()) {
                    return;
                }
                PlayList playList = (PlayList) parent.getItemAtPosition(position);
                // Both branches log an event; only which branch is taken depends on whether this
                // is the user's own starred playlist.
                if (playList.getSpecialType() == PlayList.SPECIAL_TYPE_STAR && playList.getCreateUser().getUserId() == SessionManager.getInstance().getProfile().getUserId()) {
                    EventLogger.logEvent("");
                } else {
                    EventLogger.logEvent("");
                }
                // A choice that would push the playlist past 10000 songs is ignored without a
                // message; for example 30 new songs on a 9980-song list gives 10010 and nothing
                // happens.
                if (musicCount + playList.getMusicCount() <= 10000) {
                    if (justReturnPlayListId) {
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, playList.getId());
                        intent.putExtra("musicIds", (Serializable) musicIds);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        if (addTask != null)
                            addTask.cancel(true);
                        addTask = new AddMusicTask(AddToPlayListActivity.this, playList);
                        addTask.setParams(musicIds, userIds, downloadAction, anonymousOverLimit, downloadBitrate);
                        addTask.doExecute();
                    }
                }
            }

        });
        // Number of rows shown before the list height is capped.
        int displayCount = getResources().getInteger(R.integer.addToPlaylistDisplayCount);
        if (playListView.getRealAdapter().isEmpty()) {
            playListView.setDataLoader(new PagerListView.DataLoader() {
                @Override
                public void onDataLoaded(PagerListView listView, List fetchedList) {
                    // The whole list is fetched in one request, so paging is switched off right
                    // after the first load.
                    playListView.markNoMoreData();
                    if (playListView.getRealAdapter().getCount() >= displayCount) {
                        // Caps the list at displayCount plus half a row, e.g. 5.5 row heights when
                        // displayCount is 5.
                        playListView.getLayoutParams().height = (int) (getResources().getDimensionPixelSize(R.dimen.playListHeight) * (displayCount + 0.5));
                    }
                }

                @Override
                public List fetchList() {
                    // Runs off the main thread through the list's loader; asks for up to 1000
                    // playlists from offset 0 in one page.
                    List<PlayList> pls = ApiClient.getInstance().getUserPlayLists(SessionManager.getInstance().getProfile().getUserId(), 1000, 0, new PageValue());
                    List<MyMusicEntry> mmes = new ArrayList<MyMusicEntry>();
                    for (PlayList p : pls) {
                        // Keeps only playlists the current user created; subscribed playlists are
                        // dropped because songs are only added to owned lists.
                        if (p.getCreateUser().getUserId() == SessionManager.getInstance().getProfile().getUserId()) {
                            MyMusicEntry me;
                            // The starred playlist gets the localized starred-music name and a
                            // different entry type from the other playlists.
                            if (p.getSpecialType() == PlayList.SPECIAL_TYPE_STAR) {
                                p.setName(getString(R.string.iStarMusic));
                                me = new MyMusicEntry(p, false, 2);
                            } else {
                                me = new MyMusicEntry(p, false, 3);
                            }
                            // Progress on each entry is the number of its tracks already
                            // downloaded, as counted by the download manager.
                            me.setProgress(NeteaseMusicApplication.getInstance().getDownloadManager().countDownloadedTracksInPlaylist(me.getId()));
                            mmes.add(me);
                        }
                    }

                    return mmes;
                }

                @Override
                public void onLoadError(Throwable error) {
                    // The failure toast appears only when nothing is on screen, so a failed
                    // refresh over cached entries stays silent.
                    if (playListView.getRealAdapter().isEmpty()) {
                        PlaybackDialogs.showToastRes(AddToPlayListActivity.this, R.string.loadFail);
                    }
                }
            });
            playListView.loadData();
        } else {
            playListView.markNoMoreData();
            if (playListView.getRealAdapter().getCount() >= displayCount) {
                playListView.getLayoutParams().height = (int) (getResources().getDimensionPixelSize(R.dimen.playListHeight) * (displayCount + 0.5));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the session value kept under the add-to-playlist key when the activity is
        // destroyed.
        SessionManager.getInstance().remove(AppConstants.ConstantKeys.ADD_TO_PLAYLIST_SESSION_KEY);
    }

    @Override
    public void finish() {
        // Clears the static context so it is not kept after this activity closes; tasks that
        // finish later see null.
        launchContext = null;
        super.finish();
    }

    /**
     * Counts wide characters as 2 and others as 1 and cuts just before the character that pushes
     * the total over 40; for example, 21 wide characters reach 42 on the 21st, so the first 20
     * remain. A null title throws NullPointerException.
     */
    public static String truncateTitle(String title) {
        int count = 0;
        for (int i = 0; i < title.length(); i++) {
            if (NeteaseMusicUtils.isWideChar(title.charAt(i))) {
                count += 2;
            } else {
                count += 1;
            }
            if (count > 40) {
                title = title.substring(0, i);
                break;
            }
        }
        return title;
    }

    /**
     * With autoCreate the playlist is created at once under the truncated default name, without a
     * dialog; otherwise a dialog lets the user edit the name first, and the same callback is used
     * in both cases.
     */
    public static void createPlayList(Context activity, String defaultName, PlaylistFetchTask.PlaylistCallback callback, boolean autoCreate) {
        if (autoCreate) {
            new PlaylistFetchTask(activity, callback).doExecute(truncateTitle(defaultName));
        } else {
            DialogHelper.showCreatePlaylistDialog(activity, defaultName, callback);
        }
    }

    /**
     * For the user's own starred playlist the ids are also added to the profile's starred set
     * before the tracks are stored locally; the cover update then reports musicIds.size() as the
     * count and broadcasts the new cover.
     */
    public static void addMusicIdsToPlayList(long externalPlayListId, Collection<Long> musicIds, boolean isPlayListStared4Me, boolean toastAfterwards, String coverImageUrl) {
        if (isPlayListStared4Me) {
            Profile.addStarMusicIds(musicIds, false);
        }
        LocalMusicManager.getInstance().addTracksToPlayList(musicIds, externalPlayListId);
        updatePlayListCover(externalPlayListId, musicIds.size(), coverImageUrl);
    }

    /**
     * Builds a one-element set so the single id can go through the collection-based helpers.
     */
    public static void removeMusicFromPlayList(long externalPlayListId, long removeMusicId, boolean isPlayListStared4Me) {
        Set<Long> streamIds = new HashSet<Long>();
        streamIds.add(removeMusicId);
        if (!isPlayListStared4Me) {
            addMusicIdsToPlayList(externalPlayListId, streamIds, true, false, null);
        } else {
            // Removes the id from the profile's starred set and broadcasts a playlist carrying
            // only the id and a count of 1, under the same operation code 3 that addMusicsToList
            // uses after removing tracks.
            Profile.removeStarMusicIds(streamIds);

            PlayList pl = new PlayList();
            pl.setId(externalPlayListId);
            pl.setMusicCount(streamIds.size());
            MyMusicFragment.sendPlaylistOperate(pl, 3);
        }
    }

    /**
     * Does nothing on null arguments or an empty list; otherwise removes the tracks from the local
     * playlist, also from the starred set when it is the user's starred list, then sets the list's
     * count to the removed number and broadcasts operation code 3.
     */
    public static void addMusicsToList(List<Long> musicStreamIds, PlayList removeList) {
        if (musicStreamIds == null || removeList == null || musicStreamIds.size() == 0) {
            return;
        }
        LocalMusicManager.getInstance().removeTracksFromPlayList(musicStreamIds, removeList.getId());
        if (removeList.isMyStarPL()) {
            Profile.removeStarMusicIds(musicStreamIds);
        }
        removeList.setMusicCount(musicStreamIds.size());
        MyMusicFragment.sendPlaylistOperate(removeList, 3);
    }

    /**
     * Sends a bare PlayList holding only the id and count, plus the cover URL and the doc id
     * parsed from it when a URL is given, under operation code 7; a null or empty URL leaves the
     * cover fields unset.
     */
    public static void updatePlayListCover(long playListId, int count, String coverImageUrl) {
        PlayList pl = new PlayList();
        pl.setId(playListId);
        pl.setMusicCount(count);
        if (!TextUtils.isEmpty(coverImageUrl)) {
            pl.setCoverDocId(ImageUrlUtils.parseIdFromUrl(coverImageUrl));
            pl.setCoverUrl(coverImageUrl);
        }
        MyMusicFragment.sendPlaylistOperate(pl, 7);
    }

    public static void showAnonymousLoginDialog(final Context context, final String title, final String content) {
        // The cast requires an Activity; any other Context type throws ClassCastException here.
        // Null or finishing activities get no dialog.
        if ((Activity) context == null || ((Activity) context).isFinishing()) {
            return;
        }

        DialogHelper.showCancelableActionDialog(
                context,
                title,
                content,
                Integer.valueOf(R.string.anonimousLoginNow),
                Integer.valueOf(R.string.nextTime),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        EventLogger.logEvent(context.getString(R.string.anonimousCreatePlaylistOverCount).equals(content) ? "" : "");
                        // Login reopens the caller's "redirect_intent" extra afterwards, which
                        // putSongExtras and startPickPlayList store only for anonymous users.
                        LoginActivity.startWithRedirect(context, ((Intent) ((Activity) context).getIntent().getParcelableExtra("redirect_intent")));
                        // Positive, negative and cancel paths each close the window only when the
                        // dialog sits on an AddToPlayListActivity; on other activities they leave
                        // it open.
                        if ((Activity) context != null && !((Activity) context).isFinishing() && context instanceof AddToPlayListActivity) {
                            ((Activity) context).finish();
                        }
                    }

                    @Override
                    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        if ((Activity) context != null && !((Activity) context).isFinishing() && context instanceof AddToPlayListActivity) {
                            ((Activity) context).finish();
                        }
                    }
                },
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((Activity) context != null && !((Activity) context).isFinishing() && context instanceof AddToPlayListActivity) {
                            ((Activity) context).finish();
                        }
                    }
                });

        // Logs that the prompt was shown, choosing the event by whether the content is the
        // playlist-count message.
        EventLogger.logEvent(context.getString(R.string.anonimousCreatePlaylistOverCount).equals(content) ? "" : "");
    }

    public static void startAddToPlayList(final Context activity, final List<Long> musicStreamIds, String name, boolean autoCreate, Intent redirectIntent) {
        // Adds songs without file ids, with the add result shown by this activity itself rather
        // than returned to the caller.
        startCreateAndAdd(activity, musicStreamIds, null, name, autoCreate, redirectIntent);
    }

    /** startAddToPlayListByIds under the name the song identify page calls. */
    public static void startAddToPlayListByIds(final Context activity, long songId, long musicFileId, String name, Intent redirectIntent) {
        // Wraps the song id in a list, and the file id too unless it is 0, which means no file;
        // startCreateAndAdd then always runs with autoCreate false.
        List<Long> songIds = new ArrayList<Long>();
        songIds.add(songId);
        List<Long> fileIds = null;
        if (musicFileId != 0) {
            fileIds = new ArrayList<Long>();
            fileIds.add(musicFileId);
        }
        startCreateAndAdd(activity, songIds, fileIds, name, false, redirectIntent);
    }

    /**
     * Pick mode: the activity only returns the chosen playlist id, with request code 2, so the
     * caller must be an Activity and handle onActivityResult.
     */
    public static void startPickPlayList(final Context activity, int count, List<Long> songIds, Intent redirectIntent) {
        Intent intent = new Intent(activity, AddToPlayListActivity.class);
        intent.putExtra("justReturnPlayListId", true);
        intent.putExtra("musicCount", count);
        intent.putExtra("musicIds", (Serializable) songIds);
        if (redirectIntent != null && NeteaseMusicUtils.isAnonymous()) {
            intent.putExtra("redirect_intent", redirectIntent);
        }

        launchContext = activity;
        ((Activity) activity).startActivityForResult(intent, 2);
    }

    public static void start(Context activity, int count, List<Long> songIds, Intent redirectIntent) {
        startPickPlayList(activity, count, songIds, redirectIntent);
    }

    /**
     * Same id wrapping as startAddToPlayListByIds, but starts download mode, where the add task
     * runs silently and then queues downloads.
     */
    public static void startDownloadById(final Context activity, long musicRawId, long fileId, Intent redirectIntent,boolean isShowMigu,int prefBitrate) {
        List<Long> songIds = new ArrayList<Long>();
        songIds.add(musicRawId);
        List<Long> fileIds = null;
        if (fileId != 0) {
            fileIds = new ArrayList<Long>();
            fileIds.add(fileId);
        }
        startDownload(activity, songIds, fileIds, redirectIntent,isShowMigu,prefBitrate);
    }

    /**
     * Download mode also uses request code 2; downloadAction switches the header text and becomes
     * the task's silent flag.
     */
    public static void startDownload(final Context activity, List<Long> musicStreamIds, List<Long> musicFileIds,
                                     Intent redirectIntent,boolean isShowMigu,int prefBitrate) {
        Intent i = new Intent(activity, AddToPlayListActivity.class);
        i.putExtra("downloadAction", true);
        i.putExtra("isShowMigu",isShowMigu);
        i.putExtra("downloadBitrate", prefBitrate);
        putSongExtras(i, musicStreamIds, musicFileIds, redirectIntent);

        launchContext = activity;

        ((Activity) activity).startActivityForResult(i, 2);
    }

    private static void startCreateAndAdd(final Context activity, List<Long> musicStreamIds,
                                          List<Long> musicFileIds, String name, boolean autoCreate, Intent redirectIntent) {
        // Auto-creation needs a name, so a blank one falls back to the default create-playlist
        // string; with autoCreate false a blank name is passed on as given.
        if (autoCreate && StringUtils.isBlank(name)) {
            name = activity.getString(R.string.createNewPlayList);
        }
        Intent i = new Intent(activity, AddToPlayListActivity.class);
        i.putExtra("defaultName", name);
        i.putExtra("autoCreate", autoCreate);
        putSongExtras(i, musicStreamIds, musicFileIds, redirectIntent);

        launchContext = activity;
        // Started with startActivity, so no result is returned; the outcome is shown only through
        // toasts and dialogs.
        activity.startActivity(i);
    }

    private static void putSongExtras(Intent intent, List<Long> musicStreamIds, List<Long> musicFileIds, Intent redirectIntent) {
        if (intent != null) {
            if (musicStreamIds != null) {
                // Intent extras need a Serializable value, so other List types are copied into an
                // ArrayList first.
                if (musicStreamIds instanceof Serializable) {
                    intent.putExtra("musicIds", (Serializable) musicStreamIds);
                } else {
                    intent.putExtra("musicIds", new ArrayList<Long>(musicStreamIds));
                }
            }
            if (musicFileIds != null) {
                if (musicFileIds instanceof Serializable) {
                    // File ids travel under the "userIds" key, which onCreate reads back into
                    // userIds for the add request.
                    intent.putExtra("userIds", (Serializable) musicFileIds);
                } else {
                    intent.putExtra("userIds", new ArrayList<Long>(musicFileIds));
                }
            }
            if (redirectIntent != null && NeteaseMusicUtils.isAnonymous()) {
                intent.putExtra("redirect_intent", redirectIntent);
            }
        }
    }

    /**
     * Runs one add operation: runInBackground does local and network work and returns a state
     * code, onProgress shows download toasts published during that work, and onResult reports the
     * final code and usually closes the activity. setParams must be called before doExecute.
     */
    public static class AddMusicTask extends NeteaseAsyncTask<Void, Integer, Integer> {

        private PlayList playList;
        private List<Long> musicIds, userIds;
        /**
         * silent is the download-mode flag: it hides success and duplicate toasts and makes the
         * task queue downloads; privateCloudStored is read from the API response.
         */
        private boolean silent, anonymousOver, privateCloudStored;
        private int targetBitrate;
        /**
         * Holds the song id only when exactly one id was sent to the API; onResult needs it for
         * the -10 case.
         */
        private long lastSongId;

        public AddMusicTask(Context context, PlayList playList) {
            super(context, R.string.operating);
            this.playList = playList;
        }

        public void setParams(List<Long> musicIds, List<Long> userIds, boolean silent, boolean anonymousOver, int bitrate) {
            this.musicIds = musicIds;
            this.userIds = userIds;
            this.silent = silent;
            this.anonymousOver = anonymousOver;
            this.targetBitrate = bitrate;
        }

        @Override
        protected Integer runInBackground(Void... params) {
            // True only for the starred playlist created by the signed-in user; it makes the added
            // ids also go into the profile's starred set.
            boolean isPlayListStared4Me = playList.getSpecialType() == PlayList.SPECIAL_TYPE_STAR
                    && playList.getCreateUser().getUserId() == SessionManager.getInstance().getProfile().getUserId();

            // Taken before negative ids are removed, so addedCount later grows by the full
            // requested number.
            int totalCount = musicIds.size();
            int result;
            List<Long> replacedMusicIds = new ArrayList<Long>();
            for (Iterator<Long> iter = musicIds.iterator(); iter.hasNext(); ) {
                long id = iter.next();
                // Negative ids are resolved only through the local store, never sent to the API;
                // each is removed from the shared list, and counted as replaced when
                // updateTrackIndex returns 1.
                if (id < 0) {
                    iter.remove();
                    if (LocalMusicManager.getInstance().updateTrackIndex(playList.getId(), id) == 1) {
                        replacedMusicIds.add(id);
                    }
                }
            }
            if (replacedMusicIds.size() > 0) {
                AddToPlayListActivity.updatePlayListCover(playList.getId(), replacedMusicIds.size(), null);
            }

            // When only negative ids were given, the result is how many were replaced, or -2 when
            // none were, which onResult reports as already in the playlist.
            if (musicIds.size() == 0) {
                if (replacedMusicIds.size() > 0) {
                    result = replacedMusicIds.size();
                } else {
                    result = -2;
                }
            } else {
                // An empty playlist is flagged so the API request marks this as the first
                // addition.
                boolean firstSubcribe = playList.getMusicCount() < 1;
                LinkedHashSet<Long> streamIds = new LinkedHashSet<Long>();
                // The call fills streamIds with the ids it returns, in order and without
                // duplicates, and returns the fields read below.
                Map<String, String> map = ApiClient.getInstance().addMusicToPlayList(true, musicIds, userIds, playList.getId(), streamIds, firstSubcribe, false);
                if (musicIds != null && musicIds.size() == 1) {
                    lastSongId = musicIds.get(0);
                }
                privateCloudStored = "".equals(map.get("privateCloudStored"));
                // The "state" field must be present and numeric; otherwise parseInt throws and the
                // task fails.
                result = Integer.parseInt(map.get("state"));
                if (result > 0) {
                    addedCount += totalCount;
                    // Stores the returned ids, not the requested ones, and passes the returned
                    // cover URL so the cover broadcast can show it.
                    AddToPlayListActivity.addMusicIdsToPlayList(playList.getId(), streamIds, isPlayListStared4Me, silent, map.get("coverImgUrl"));
                    if (silent) {
                        isContextGone();
                    }
                    // The replaced local ids are added to the positive count, so onResult sees the
                    // total.
                    result += replacedMusicIds.size();
                } else if (result == -2 && silent) {
                    // In download mode songs already in the playlist are still queued for
                    // download.
                    isContextGone();
                }
            }
            return result;
        }

        private void isContextGone() {
            // Keeps only the ids the download manager says can be downloaded; if none remain, code
            // 4 is published and nothing is fetched.
            List<Long> songIdsToDownload = NeteaseMusicApplication.getInstance().getDownloadManager().filterDownloadable(new ArrayList<Long>(musicIds));
            if (songIdsToDownload.size() > 0) {
                List<MusicInfo> infoList = ApiClient.getInstance().getMusicInfos(songIdsToDownload);
                if (infoList != null && infoList.size() > 0) {
                    long leftSpace = NeteaseMusicUtils.getSdcardAvailableSpace();

                    // A negative free-space value publishes code 2 and nothing is queued.
                    if (leftSpace < 0) {
                        publishProgress(2);
                    } else {
                        List<MusicInfo> needUpdate = new ArrayList<MusicInfo>();
                        for (MusicInfo mi : infoList) {
                            if (targetBitrate < 0) {
                                mi.setTargetBitrate(targetBitrate);
                            }
                            // Private cloud songs are written to the local store before their
                            // download is queued.
                            if (mi.isPrivateCloudSong()) {
                                needUpdate.add(mi);
                            }
                        }
                        if (needUpdate.size() > 0) {
                            LocalMusicManager.getInstance().saveMusicInfos(needUpdate, null);
                        }

                        DownloadService.enqueueDownloads(launchContext, (ArrayList<MusicInfo>) infoList);
                        // Downloads are queued either way; with less than 40 MiB (40 × 1048576
                        // bytes) of free space per song, code 3 warns about space, e.g. three
                        // songs need 125829120 bytes.
                        if (leftSpace < infoList.size() * 40L * 1048576) {
                            publishProgress(3);
                        } else {
                            publishProgress(1);
                        }
                    }
                } else {
                    // Code 5 is published when the info lookup returns null or nothing.
                    publishProgress(5);
                }
            } else {
                publishProgress(4);
            }
        }

        @Override
        protected void onProgress(Integer... result) {
            // Each code matches one publishProgress call in isContextGone; code 1 picks a
            // mobile-network message first, then the private cloud message, then the plain queued
            // message.
            if (result[0] == 1) {
                int msg = NetworkUtils.isMobileConnected() ? R.string.downloadInMobileNetwork
                        : (privateCloudStored ? R.string.downloadPreparingWithPrivateCloud : R.string.alreadyAddToDownloadQueue);
                PlaybackDialogs.showToastResId(msg);
            } else if (result[0] == 2) {
                PlaybackDialogs.showToastResId(R.string.sdcardDisable);
            } else if (result[0] == 3) {
                // 41943040 is 40 × 1048576 bytes, the same per-song figure used in the space
                // check.
                PlaybackDialogs.showToastMessage(NeteaseMusicApplication.getInstance().getString(R.string.sdcardAvailableSpace, NeteaseMusicUtils.formatFileSize(41943040L, false)));
            } else if (result[0] == 4) {
                PlaybackDialogs.showToastResId(R.string.downloadedOrEnqueued);
            } else if (result[0] == 5) {
                PlaybackDialogs.showToastResId(R.string.musicCantFind);
            }
        }

        @Override
        protected void onResult(Integer result) {
            // The activity closes after every result except -10 with a known song id, where the
            // resource handler takes over instead.
            boolean isPlaylistError = true;
            if (result > 0) {
                if (!silent) {
                    PlaybackDialogs.showToastResId(privateCloudStored ? R.string.addMusicToPlayListSucWithPrivateCloud : R.string.addMusicToPlayListSuc);
                }
                // Anonymous users who have just gone over the playlist limit get the
                // playlist-count prompt; otherwise the song-count prompt appears at 50, 60, 70
                // songs, or when this batch (result songs) crossed a multiple of 10 above 50.
                if (NeteaseMusicUtils.isAnonymous()) {
                    int count = countAllMusic(0);
                    if (anonymousOver) {
                        showAnonymousLoginDialog(launchContext,
                                context.getString(R.string.anonimousCreatePlayListOverCountTitle, getPlayListTotal()),
                                context.getString(R.string.anonimousCreatePlaylistOverCount));
                    } else if (isLargeCountStep(count) || AddToPlayListActivity.isMultipleOfStep(count, result)) {
                        showAnonymousLoginDialog(launchContext,
                                context.getString(R.string.anonimousSubscribeOverCountTitle, count),
                                context.getString(R.string.anonimousSubscribeOverCountContent));
                    }
                }
            } else if (result == -2) {
                if (!silent) {
                    PlaybackDialogs.showToastResId(R.string.addMusicToPlayListAlreadExist);
                }
            } else if (result == -7) {
                PlaybackDialogs.showToastResId(R.string.savePrivateCloudMusicFailByDel);
            } else if (result == -8) {
                PlaybackDialogs.showToastResId(R.string.savePrivateCloudMusicFailByNotEnoughSpace);
            } else if (result == -9) {
                PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
                // For -9 a login screen is opened after the toast, and the activity still closes
                // below.
                LoginActivity.launch(context);
            } else if (result == -3) {
                PlaybackDialogs.showToastResId(R.string.addMusicToPlayListNotFound);
            } else if (result == -4) {
                PlaybackDialogs.showToastResId(R.string.addMusicToPlayListOverCount);
            } else if (result == -5) {
                PlaybackDialogs.showToastResId(R.string.addMusicToPlayListMusicNotFound);
            } else if (result == -10) {
                // The -10 case is handed to the resource handler only for a single-song add; with
                // several songs lastSongId stays 0 and the activity closes without a message.
                if (lastSongId != 0) {
                    isPlaylistError = false;
                    PlaybackDialogs.handleResourceClick(context, Long.valueOf(lastSongId), 5, null, 3);
                }
            } else if (result == -11) {
                PlaybackDialogs.showToastResId(R.string.highQualityPlaylistCanNotModify);
            } else {
                PlaybackDialogs.showToastResId(R.string.unknownErr);
            }
            // Only an AddToPlayListActivity context is closed here; other launchers stay open.
            if (isPlaylistError && context instanceof AddToPlayListActivity) {
                ((Activity) context).finish();
            }

        }

    }

}
