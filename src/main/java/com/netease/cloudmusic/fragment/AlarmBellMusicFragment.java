/*
 * Lists the device's local songs so the user can pick one as the alarm bell, audition a song from
 * its row, or pick the random bell from the header row. onCreateView builds the header, the list,
 * its data loader and a PlaybackController. The loader queries local music once, filters it by
 * searchKeyword and sorts it newest first. Search mode swaps the menu item, hides the header and
 * the host's tab row, and reloads the list on every keystroke. MusicAdapter tracks playingId and
 * pausedId to draw each row's play or pause icon, and every choice goes back through
 * AlarmMusicCategoryActivity.returnResult.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlarmMusicCategoryActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.TabPagerActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.alarm.AlarmManagerHelper;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AlarmBellMusicFragment extends TabPagerFragment {
    /**
     * Read only in onPlayStart; while true, a play start does not bring back the paused row's
     * pause icon.
     */
    private boolean refreshLocked = false;
    private PagerListView<LocalMusicInfo> musicList;
    private View headerView, noLocalMusicView;
    private Menu optionsMenu;
    /**
     * An empty or blank value means no filtering; fetchList reads it on every load, so it must be
     * set before a reload.
     */
    private String searchKeyword = "";
    private SearchView searchView;
    /**
     * The SearchView's inner text field, looked up in openSearch; it stays null until search has
     * been opened once, and the collapse listener uses its window token.
     */
    private AutoCompleteTextView searchInput;
    private RelativeLayout randomPlayContainer;
    private ImageView randomPlayIcon;
    /**
     * Read once in onCreateView; bind uses it to choose the tint of the playing row's icon.
     */
    private boolean nightMode = false;
    /**
     * Belongs to the host activity, not to this fragment's layout; it is hidden while search is
     * open.
     */
    private View tabLayout;
    /**
     * Created in onCreateView and released in onDetach.
     */
    private PlaybackController musicPlayer;

    /**
     * Restores the non-search state: header shown, menu rebuilt with a single search button of id
     * 1. Needs optionsMenu from onCreateOptionsMenu and headerView from onCreateView.
     */
    public void updateOptionsMenu() {
        showHeader();
        optionsMenu.clear();
        getActivity().setTitle(getContext().getString(R.string.alarmClockChooseBellMusic));
        // Id 1 is the button that onOptionsItemSelected turns into search mode; openSearch uses id
        // 2 for the expanded item, so it is not handled as a second open.
        MenuItem searchItem = optionsMenu.add(0, 1, 0, R.string.menuSearch);
        MenuItemCompat.setShowAsAction(searchItem.setIcon(R.drawable.actionbar_search),
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so openSearch and updateOptionsMenu can later clear and rebuild the same menu.
        this.optionsMenu = menu;
        updateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item is reported as handled, because true is returned whatever the id.
        if (item.getItemId() == 1) {
            // Hiding the tab row and disabling paging keep the user on this page while the list is
            // filtered; the collapse listener undoes both.
            tabLayout.setVisibility(View.GONE);
            ((TabPagerActivity) getActivity()).getViewPager().setPagingEnabled(false);
            openSearch();
        }
        return true;
    }

    private void showHeader() {
        if (headerView.getVisibility() == View.GONE) {
            headerView.setVisibility(View.VISIBLE);
            // Top padding is reset to 0, so any top padding the header layout had is not restored
            // after a hide.
            headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), headerView.getPaddingBottom());
        }
    }

    private void hideHeader() {
        // The guard makes repeated calls no-ops; besides GONE, a top padding of -1000dp pulls the
        // header's content far above its bounds.
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.GONE);
            headerView.setPadding(headerView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-1000), headerView.getPaddingRight(), headerView.getPaddingBottom());
        }
    }

    private void openSearch() {
        getActivity().setTitle(getContext().getString(R.string.alarmClockChooseBellMusic));
        hideHeader();

        // A new SearchView is built on every open, so listeners from an earlier open belong to a
        // view no longer in the menu.
        searchView = new SearchView(getActivity());
        optionsMenu.clear();
        MenuItem searchItem = optionsMenu.add(0, 2, 0, R.string.menuSearch);
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The support SearchView's text field is found by the resource name search_src_text,
        // resolved at runtime within the app's package.
        int searchPlateId = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        searchInput = (AutoCompleteTextView) searchView.findViewById(searchPlateId);
        searchInput.setHint(R.string.searchLocalMusic);
        //禁止AutoCompleteTextView的自动补全
        searchInput.setThreshold(Integer.MAX_VALUE);
        // Both callbacks filter on the field's current text, not on the argument, and each
        // keystroke clears and reloads the whole list.
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterMusic(searchInput.getText().toString());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterMusic(searchInput.getText().toString());
                return true;
            }


        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the keyboard is hidden, the tab row, full list and paging come back,
                // and invalidateOptionsMenu leads back to onCreateOptionsMenu, which rebuilds the
                // search button and shows the header.
                InputMethodManager mInputManager =
                        (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mInputManager != null)
                    mInputManager.hideSoftInputFromWindow(
                            searchInput.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                tabLayout.setVisibility(View.VISIBLE);
                filterMusic("");
                ((TabPagerActivity) getActivity()).getViewPager().setPagingEnabled(true);
                ((BaseActivity) getActivity()).invalidateOptionsMenu();
                // Returning false tells the menu not to collapse the item itself; the menu is
                // rebuilt by the invalidation above instead.
                return false;
            }
        });

        // The item is expanded at once so the text field shows without a second tap; the theme is
        // applied after the view exists in the toolbar.
        MenuItemCompat.expandActionView(searchItem);
        ThemeUtils.applySearchViewTheme(((BaseActivity) getActivity()).getToolbar(), searchView);
    }

    /**
     * The keyword is stored before the reload because fetchList reads the field; passing "" brings
     * back the full list.
     */
    private void filterMusic(String keyword) {
        searchKeyword = keyword;
        musicList.clearData();
        musicList.loadData();
    }

    public void stopPlayback() {
        musicPlayer.stop();
    }

    /**
     * Pauses the main PlayService first so the audition does not play over it. The wrappers let
     * either listener be null, and playback starts only once the player reports it is prepared.
     * Returns playPath's result; MusicAdapter treats false as a failed start.
     */
    public boolean playMusic(String path, final NeteaseAudioPlayer.OnCompletionListener completionListener, final NeteaseAudioPlayer.OnErrorListener errorListener) {
        PlayService.pauseStatic();
        return musicPlayer.playPath(path, new NeteaseAudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NeteaseAudioPlayer player) {
                if (completionListener != null) {
                    completionListener.onCompletion(player);
                }
            }
        }, new NeteaseAudioPlayer.OnErrorListener() {
            @Override
            public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
                if (errorListener != null) {
                    errorListener.onError(player, what, extra);
                }
                // The caller's own return value is ignored; false is always reported.
                return false;
            }
        }, new NeteaseAudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NeteaseAudioPlayer player) {
                musicPlayer.play();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        musicPlayer.releasePlayer();
    }

    @Override
    protected void loadData(Bundle args) {
        musicList.loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enabled here; onDataLoaded turns it off again when there is no local music at all.
        setHasOptionsMenu(true);
        View layout = inflater.inflate(R.layout.alarm_choose_music_fragment, null);
        headerView = inflater.inflate(R.layout.alarmclock_choose_bell_music_header, null);
        noLocalMusicView = inflater.inflate(R.layout.no_local_music_for_download, null);
        randomPlayContainer = (RelativeLayout) headerView.findViewById(R.id.alarmClockRandomPlayContainer);
        nightMode = isNightMode();
        tabLayout = getActivity().findViewById(R.id.tabLayout);
        randomPlayIcon = (ImageView) headerView.findViewById(R.id.alarmClockRandomPlay);
        randomPlayIcon.setVisibility(AlarmManagerHelper.isRandomBell() ? View.VISIBLE : View.INVISIBLE);
        randomPlayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("f11k7");
                ((AlarmMusicCategoryActivity) getActivity()).returnResult(AlarmMusicCategoryActivity.ALARM_TYPE_RANDOM, null, null);
            }
        });
        final RelativeLayout list = (RelativeLayout) layout.findViewById(R.id.alarmFragmentList);
        list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), list.getPaddingBottom());
        musicList = (PagerListView) layout.findViewById(R.id.classification_tags_list);
        applyBackground(musicList);
        musicList.addEmptyToast();
        // Rows handle their own clicks in bind, so the list itself has no item listener.
        musicList.setOnItemClickListener(null);
        musicList.setDivider(null);
        musicList.addHeaderView(headerView);
        // The empty toast is set up here; onDataLoaded may later replace its children with
        // noLocalMusicView.
        setupEmptyToast(musicList.getEmptyToast());
        musicList.setAdapter(new MusicAdapter(getActivity()));
        musicList.setDataLoader(new PagerListView.DataLoader<LocalMusicInfo>() {
            @Override
            public List<LocalMusicInfo> fetchList() {
                // Only an empty cache is re-queried: a non-empty library is read once per
                // fragment, while an empty one is queried again on every load.
                if (localMusicList.size() == 0) {
                    localMusicList = LocalMusicManager.getInstance().queryLocalMusics(false,null);
                }
                List<LocalMusicInfo> validMusicList = new ArrayList<LocalMusicInfo>();
                if (StringUtils.isNotBlank(searchKeyword)) {
                    Iterator<LocalMusicInfo> listIterator = localMusicList.iterator();
                    // The keyword is split on single spaces, so "love song" gives ["love",
                    // "song"], and two spaces in a row add an empty key; how keys match is up to
                    // isSearchMatched.
                    String[] keys = searchKeyword.split(" ");
                    while (listIterator.hasNext()) {
                        LocalMusicInfo musci = listIterator.next();
                        if (musci.isSearchMatched(keys)) {
                            validMusicList.add(musci);
                        }
                    }
                } else {
                    validMusicList.addAll(localMusicList);
                }
                // Sorts by getTime descending: times 300, 100, 200 come out as 300, 200, 100.
                // Comparing rather than subtracting avoids long overflow.
                Collections.sort(validMusicList, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        long left = ((LocalMusicInfo)lhs).getTime();
                        long right = ((LocalMusicInfo)rhs).getTime();
                        return left > right ? -1 : (left == right ? 0 : 1);
                    }
                });
                return validMusicList;
            }

            @Override
            public void onDataLoaded(PagerListView<LocalMusicInfo> lv, List<LocalMusicInfo> data) {
                // Checks the adapter's content, not the data argument, so an empty page after
                // filled ones does not trigger this.
                if (lv.getRealAdapter().isEmpty()) {
                    // With a keyword the empty list means no match; without one the device has no
                    // local music at all.
                    if (StringUtils.isNotBlank(searchKeyword)) {
                        lv.showEmptyResource(R.string.noResult);
                    } else {
                        // When getBellType is -1 the random bell is switched on, local bells are
                        // disabled, and the random row is hidden.
                        if (AlarmManagerHelper.getBellType() == -1) {
                            AlarmManagerHelper.setRandomBell(true);
                        }
                        AlarmManagerHelper.setLocalBellEnabled(false);
                        randomPlayContainer.setVisibility(View.GONE);

                        // Children are removed last to first so each index stays valid; this also
                        // detaches noLocalMusicView from an earlier load, since adding a view that
                        // still has a parent throws.
                        for (int i = lv.getEmptyToast().getChildCount() - 1; i >= 0; i--) {
                            lv.getEmptyToast().removeViewAt(i);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.TOP;
                        lv.getEmptyToast().addView(noLocalMusicView, params);
                        lv.getEmptyToast().show();
                        // The page may load beside the shown one, before its menu is created:
                        // the fragment gives up its search menu rather than clearing it.
                        setHasOptionsMenu(false);
                    }
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                // A failed load shows a clickable retry state only when nothing is displayed yet;
                // already loaded rows stay.
                if (musicList.getRealAdapter().isEmpty()) {
                    musicList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        // Playback start shows the pause icon again on the row that was paused, unless
        // refreshLocked; a pause moves the playing row back to the play icon.
        musicPlayer = new PlaybackController(getActivity(), new PlaybackController.PlaybackListener() {
            @Override
            public void onPlayStart() {
                if (!refreshLocked) {
                    resumeListAudition();
                }
            }

            @Override
            public void onProgress(int currentPosition, int totalDuration) {

            }

            @Override
            public void onPlayPause() {
                stopListAudition();
            }
        });
        reload(null);
        return layout;
    }

    /**
     * Both helpers cast the real adapter to MusicAdapter, set in onCreateView, so they must not
     * run before the view exists.
     */
    public void resumeListAudition() {
        ((MusicAdapter) (musicList.getRealAdapter())).resumeAudition();
    }

    public void stopListAudition() {
        ((MusicAdapter) (musicList.getRealAdapter())).stopAudition();
    }

    /**
     * Cache of every local song, filled by fetchList; filtering copies matches into a new list and
     * never changes this one.
     */
    private List<LocalMusicInfo> localMusicList = new ArrayList<LocalMusicInfo>();


    /**
     * playingId is the id of the row showing the pause icon, and 0 means none, so a song with id 0
     * can never show as playing. pausedId holds the id that was playing when the controller
     * paused, so a later play start can restore it.
     */
    class MusicAdapter extends BaseListAdapter<LocalMusicInfo> {
        private long playingId = 0;
        private long pausedId = 0;//用于记录再播放按钮开始到暂停这段时间内的播放音频id

        public MusicAdapter(Context context) {
            super(context);
        }

        /**
         * For example, playingId 42 becomes pausedId 42 with playingId 0; resumeAudition does the
         * reverse. Each only redraws when there is something to move.
         */
        public void stopAudition() {
            if (playingId != 0) {
                pausedId = playingId;
                playingId = 0;
                notifyDataSetChanged();
            }
        }

        public void resumeAudition() {
            if (pausedId != 0) {
                playingId = pausedId;
                pausedId = 0;
                notifyDataSetChanged();
            }
        }

        /**
         * Read once when the adapter is built; bind compares each row against them to mark the
         * current bell.
         */
        private final String savedSongName = AlarmManagerHelper.getBellMusicName();
        private final String savedFilePath = AlarmManagerHelper.getBellMusicPath();

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled view is reused only when it carries a holder; any other view is replaced
            // by a fresh inflate.
            if (view != null && view.getTag() != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.music_item_alarmclock_music, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            holder.bind(position);
            return view;
        }

        class ViewHolder {
            private View itemView;
            private ImageView playIcon, chooseIcon;
            private TextView songName, songInfo;

            public ViewHolder(View itemView) {
                this.itemView = itemView;
                playIcon = (ImageView) this.itemView.findViewById(R.id.playIcon);
                chooseIcon = (ImageView) this.itemView.findViewById(R.id.chooseIcon);
                songName = (TextView) this.itemView.findViewById(R.id.songName);
                songInfo = (TextView) this.itemView.findViewById(R.id.songInfo);
                // The check drawable is set once per holder; bind only toggles its visibility.
                chooseIcon.setImageResource(R.drawable.lay_icn_check);
            }

            public void bind(int position) {

                final LocalMusicInfo musicInfo = getItem(position);

                songName.setText(musicInfo.getMusicName());
                // A new background drawable is created on every bind.
                this.itemView.setBackgroundDrawable(ThemeUtils.createListItemBackground(context, NeteaseMusicUtils.dpToPx(40), false));
                String info = musicInfo.getSingerName();
                // Builds "singer - album" with hyphens in the album turned into spaces: singer A
                // with album B-C gives "A - B C"; a blank album leaves just the singer.
                info = StringUtils.isNotBlank(musicInfo.getAlbumName()) ? info + " - " + StringUtils.replace(musicInfo.getAlbumName(), "-", " ") : info;
                songInfo.setText(info);

                playIcon.setPadding(NeteaseMusicUtils.dpToPx(10), playIcon.getPaddingTop(), playIcon.getPaddingRight(), playIcon.getPaddingBottom());
                // The choose icon copies the play icon's current left, top and bottom padding and
                // gets 10dp on its right.
                chooseIcon.setPadding(playIcon.getPaddingLeft(), playIcon.getPaddingTop(), NeteaseMusicUtils.dpToPx(10), playIcon.getPaddingBottom());
                playIcon.setImageResource(playingId == musicInfo.getId() ? R.drawable.recording_search_pause : R.drawable.recording_search_play);

                // Only the playing row is tinted: the night color in night mode, the theme color
                // otherwise.
                if (playingId == musicInfo.getId()) {
                    ThemeUtils.tintDrawable(playIcon.getDrawable(), nightMode ? getResources().getColor(R.color.nightY1) : getThemeManager().getThemeColor());
                }

                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isActivityGone()) {
                            return;
                        }
                        // A tap on the playing row stops it without a toast. Any other tap marks
                        // this row as playing and redraws at once, so the previous row falls back
                        // to the play icon. A null path, a false start or a player error resets
                        // with a toast; normal completion resets silently.
                        if (playingId == musicInfo.getId()) { //正在播放，暂停
                            stopPlayback();
                            resetAudition(false);
                        } else {
                            String musicPath = musicInfo.getFilePath();
                            if (musicPath == null) {
                                resetAudition(true);
                            } else {
                                playingId = musicInfo.getId();
                                // Cleared so a pause from the controller cannot restore a row from
                                // an earlier audition.
                                pausedId = 0;
                                notifyDataSetChanged();
                                if (!playMusic(musicPath, new NeteaseAudioPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(NeteaseAudioPlayer mp) {
                                        resetAudition(false);
                                    }
                                }, new NeteaseAudioPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(NeteaseAudioPlayer mp, int what, int extra) {
                                        resetAudition(true);
                                        return false;
                                    }
                                })) {
                                    resetAudition(true);
                                }
                            }
                        }
                    }
                });
                // Tapping the row or its check icon hands the song back as a local bell; nothing
                // happens once the activity is gone.
                View.OnClickListener chooseListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isActivityGone()) {
                            return;
                        }
                        ((AlarmMusicCategoryActivity) getActivity()).returnResult(AlarmMusicCategoryActivity.ALARM_TYPE_LOCAL, null, musicInfo);
                    }
                };
                chooseIcon.setOnClickListener(chooseListener);
                itemView.setOnClickListener(chooseListener);

                // The check shows only when the bell is neither random nor default and both the
                // saved name and path match this row; a match writes the same path back.
                if (!AlarmManagerHelper.isRandomBell() && !AlarmManagerHelper.isDefaultBell()) {
                    if (savedSongName.equals(songName.getText()) && savedFilePath.equals(musicInfo.getFilePath())) {
                        AlarmManagerHelper.setBellMusicPath(musicInfo.getFilePath());
                        chooseIcon.setVisibility(View.VISIBLE);
                    } else {
                        chooseIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    chooseIcon.setVisibility(View.INVISIBLE);
                }

            }

            /**
             * 重置播放状态
             *
             * @param showTip 是否显示toast提示
             */
            private void resetAudition(boolean showTip) {
                // Clearing both ids leaves no row playing and nothing for resumeAudition to bring
                // back.
                playingId = 0;
                pausedId = 0;
                notifyDataSetChanged();
                if (showTip) {
                    PlaybackDialogs.showToastResId(R.string.alarmClockMusicAuditionFail);
                }
            }
        }

    }
}
