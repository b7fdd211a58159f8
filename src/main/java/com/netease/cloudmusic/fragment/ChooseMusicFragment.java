/*
 * Hosts a two-tab music chooser, with local songs first and online songs second, whose pages are
 * SearchResultFragment instances driven by a search field in the toolbar. Each keystroke or submit
 * in that field reloads the visible page with the trimmed text, and switching tabs reruns the same
 * text on the newly shown page. The fragment also owns one PlaybackController for previewing
 * songs. playMusic stops the other tab's play state, pauses the main PlayService, then plays
 * either a local path or an online URL fetched in the background. The controller's start and pause
 * events are passed on to every created page; the controller is made in onCreateView and released
 * in onDetach.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.player.dlna2.SongUrlInfoCache;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;

public class ChooseMusicFragment extends TabPagerFragment {

    /**
     * Builds the tab pages: position 0 gets the local type and every other position the online
     * type, while the page count and titles both come from tabTitles.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt(SearchResultFragment.ArgKeys.typeKey,
                    position == 0 ? SearchResultFragment.localType : SearchResultFragment.onlineType);
            // The pager only calls getItem for a position it has not created yet, so existing
            // pages keep their loaded results across tab switches.
            return Fragment.instantiate(getActivity(), SearchResultFragment.class.getName(), args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    private SearchView searchView;
    private AutoCompleteTextView searchInput;

    private void performSearch(String keyword) {
        if (!isActivityGone()) {
            // instantiateItem returns the page the child fragment manager already holds, so this
            // reloads the visible page instead of building a new one. Because the keyword is
            // trimmed, "  rock " and "rock" reach the page as the same string.
            SearchResultFragment page = (SearchResultFragment) pagerAdapter.instantiateItem(viewPager,
                    viewPager.getCurrentItem());
            if (page != null) {
                Bundle bundle = new Bundle();
                bundle.putString(SearchResultFragment.ArgKeys.keywordKey, keyword.trim());
                page.reload(bundle);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and rebuilt with a single always-shown search item whose action view
        // is this SearchView.
        searchView = new SearchView(getActivity());
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.menuSearch);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The SearchView's inner text field is found by the framework id name search_src_text,
        // looked up at run time. onPageSelected also reads searchInput, so this menu must exist
        // before a page change is handled.
        int id = getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName());
        searchInput = (AutoCompleteTextView) searchView.findViewById(id);
        searchInput.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.srch_suggest_lay));
        searchInput.setDropDownVerticalOffset(NeteaseMusicUtils.dpToPx(5));
        searchInput.setHint(R.string.searchLocalMusic);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The text is read from the field rather than from the callback argument; submit
                // and change both go through performSearch.
                performSearch(searchInput.getText().toString());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change searches at once. Before the pager exists, the change is left
                // unhandled by returning false.
                if (viewPager != null) {
                    LogWriter.logEvent("g5151");
                    performSearch(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view closes the whole chooser: the keyboard is hidden and
                // this fragment's back stack entry is popped. Returning false refuses the collapse
                // itself, and nothing is popped if the input method service is unavailable.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                return false;
            }
        });
        // Expanded at once so the search field is open as soon as the chooser appears.
        MenuItemCompat.expandActionView(item);
        ThemeUtils.applySearchViewTheme(((BaseActivity) getActivity()).getToolbar(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the options menu so onCreateOptionsMenu builds the search view.
        setHasOptionsMenu(true);
        View rootView = createTabView(inflater, R.array.recordProgramMusicType, new SearchPagerAdapter(
                getChildFragmentManager()));
        setCurrentIndex(selectedTab);
        // A controller left over from an earlier view is released first, so its player is not left
        // behind when a new one is made.
        if (playbackController != null) {
            playbackController.releasePlayer();
        }
        // Start and pause events from the controller go to all pages, so the play icons follow the
        // real player state.
        playbackController = new PlaybackController(getActivity(), new PlaybackController.PlaybackListener() {

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onPlayStart() {
                resumePlayingItems();
            }

            @Override
            public void onPlayPause() {
                pausePlayingItems();
            }
        });
        return rootView;
    }

    @Override
    public void refreshPage(int position) {
        // Reloads with null arguments, which loadData on the pages turns into an empty keyword.
        BaseFragment page = (BaseFragment) pagerAdapter.instantiateItem(viewPager, position);
        if (page != null) {
            page.reload(null);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The newly shown page gets the current search text, since a page only resets its results
        // when the keyword differs from its own. The hint then switches between local and online
        // wording.
        super.onPageSelected(position);
        performSearch(searchInput.getText().toString());
        searchInput.setHint(position == 0 ? R.string.searchLocalMusic : R.string.searchOnLineMusic);
    }

    private void pausePlayingItems() {
        // getPage may return null for a page the pager has not created, so those pages are
        // skipped.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            SearchResultFragment resultFragment = (SearchResultFragment) getPage(i);
            if (resultFragment != null) {
                resultFragment.pausePlaying();
            }
        }
    }

    private void resumePlayingItems() {
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            SearchResultFragment resultFragment = (SearchResultFragment) getPage(i);
            if (resultFragment != null) {
                resultFragment.resumePlaying();
            }
        }
    }

    @Override
    protected void loadData(Bundle args) {
    }

    public void showOnlineTab() {
        viewPager.setCurrentItem(1);
    }

    private PlaybackController playbackController;

    public void stopPlayback() {
        playbackController.stop();
    }

    public boolean playMusic(String filePath, boolean isLocal, final MusicInfo musicInfo,
                             final NeteaseAudioPlayer.OnCompletionListener completionListener, final NeteaseAudioPlayer.OnErrorListener errorListener) {
        SearchResultFragment fragment = null;
        // Only the page that is not currently shown is stopped; the visible page's play state is
        // left as it is.
        if (viewPager.getCurrentItem() == 0) {
            fragment = (SearchResultFragment) getPage(1);
        } else {
            fragment = (SearchResultFragment) getPage(0);
        }
        if (fragment != null) {
            fragment.stopPlaying();
        }

        // The app's main playback is paused so the preview does not play over it.
        PlayService.pauseStatic();

        // These wrappers let callers pass null listeners; the error wrapper always returns false.
        final NeteaseAudioPlayer.OnCompletionListener completion = new NeteaseAudioPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(NeteaseAudioPlayer player) {
                if (completionListener != null) {
                    completionListener.onCompletion(player);
                }
            }
        };
        final NeteaseAudioPlayer.OnErrorListener error = new NeteaseAudioPlayer.OnErrorListener() {

            @Override
            public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
                if (errorListener != null) {
                    errorListener.onError(player, what, extra);
                }
                return false;
            }
        };

        // Playback begins only once the player reports that it is prepared.
        final NeteaseAudioPlayer.OnPreparedListener prepared = new NeteaseAudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NeteaseAudioPlayer player) {
                playbackController.play();
            }
        };

        if (isLocal) {
            return playbackController.playPath(filePath, completion, error, prepared);
        } else {
            // play online
            NeteaseAsyncTask.submit(new Runnable() {
                @Override
                public void run() {
                    // This runs off the main thread. It requests the play URL for this song id at
                    // bitrate 128000, copies the returned bitrate, size and MD5 onto musicInfo,
                    // then plays the URL. A null result or any thrown error is printed and
                    // reported to errorListener on the main looper, with a null player and zero
                    // codes.
                    try {
                        // request songUrl info
                        SongUrlInfo songUrlInfo = SongUrlInfoCache.getInstance().getPlayUrlInfo(
                                musicInfo.getCloudSongUserId(),
                                musicInfo.getId(),
                                128000, 0L, 0L, null);
                        if (songUrlInfo != null) {
                            musicInfo.setCurrentBitRate(songUrlInfo.getBr());
                            musicInfo.setCurrentfilesize(songUrlInfo.getSize());
                            musicInfo.setCurrentMd5(songUrlInfo.getMd5());
                            playbackController.playMusicInfo(songUrlInfo.getUrl(), musicInfo, completion, error, prepared);
                        } else {
                            throw new RuntimeException("get SongUrlInfo fail:" + musicInfo.getId());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (errorListener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    errorListener.onError(null, 0, 0);
                                }
                            });
                        }
                    }
                }
            });
            // Returns true as soon as the task is queued; a later lookup failure arrives only
            // through errorListener.
            return true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the preview player when the fragment leaves its activity.
        playbackController.releasePlayer();
    }
}
