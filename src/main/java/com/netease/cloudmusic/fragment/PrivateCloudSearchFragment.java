/*
 * Searches a song list supplied by the host activity, filtering it by the words typed into a
 * search view that this fragment adds to the toolbar, and shows the matches in a paged list. The
 * song adapter reports a chosen song back to this fragment, which asks for confirmation and runs a
 * `DeleteMusicTask`; on success the song is removed both from the private cloud fragment's list
 * and from these results. `searchText` is created in `onCreateOptionsMenu` and read by
 * `fetchList`, and `lastKeyword` is shared between `fetchList` and the query listener so that an
 * unchanged query does not reload. The host must implement `SongListProvider` and, for deletion,
 * be a `MyPrivateCloudActivity`.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.MyPrivateCloudActivity;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.DeleteMusicTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PrivateCloudSearchFragment extends BaseSongListFragment {

	/**
	 * Must be implemented by the host activity; `onCreateView` casts the activity to it, so any
	 * other host fails with a `ClassCastException`.
	 */
	public interface SongListProvider {
		List<MusicInfo> getMusicList();
    }

    private AutoCompleteTextView searchText;
    private PagerListView<MusicInfo> listView;
    private SongListProvider host;
    /**
     * Fetched from the host only once, on the first non-blank search, and reused by every later
     * search.
     */
    private List<MusicInfo> musicList;

    /**
     * Lowercased, trimmed keyword of the last fetch. For example, after "love" was fetched, typing
     * "Love " normalises to "love", equal to this, so no reload happens.
     */
    private String lastKeyword = "";

    /**
     * Gives null when the adapter is null or of another type.
     */
    protected MusicRankAdapter getSongAdapter() {
        return adapter != null && adapter instanceof MusicRankAdapter ? (MusicRankAdapter) adapter : null;
    }

    @Override
    protected MusicListAdapter getAdapter() {
        return getSongAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_playlist_search, container, false);
        applyBackground(v);

        host = (SongListProvider) getActivity();

        listView = (PagerListView<MusicInfo>) v.findViewById(R.id.plSearchPagerList);

        listView.addEmptyToast();
        listView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> data) {
                // Only an empty result shows the no-result link, built from the text currently in
                // the search field.
                if (data.size() == 0) {
                    SearchActivity.showNoResultLink(getActivity(), PrivateCloudSearchFragment.this.listView, searchText.getText().toString());
                }
            }

            @Override
            public void onLoadError(Throwable e) {
                listView.showEmptyResource(R.string.loadFail);
            }

            @Override
            public List<MusicInfo> fetchList() {
                List<MusicInfo> filteredList = new ArrayList<MusicInfo>();
                // Normalised the same way as in `onQueryTextChange`, so the two comparisons agree.
                // For example, "  Jay Chou " becomes "jay chou" and then the words "jay" and
                // "chou", which `isSearchMatched` checks against each song.
                String keyword = searchText.getText().toString().toLowerCase().trim();
                lastKeyword = keyword;
                // A blank keyword returns an empty list without asking the host for songs.
                if (!StringUtils.isBlank(keyword)) {
                    String[] keywords = keyword.split(" ");
                    if (musicList == null) {
                        musicList = host.getMusicList();
                    }
                    for (MusicInfo musicInfo : musicList) {
                        if (musicInfo.isSearchMatched(keywords)) {
                            filteredList.add(musicInfo);
                        }
                    }
                    // Only the matched songs go through resolvePrivileges.
                    filteredList = resolvePrivileges(filteredList);
                }
                return filteredList;
            }
        });
        adapter = new MusicRankAdapter(getActivity(), 105, new PlayExtraInfo(0, getActivity().getResources().getString(R.string.playSourceCloudMusic), 50));
        adapter.setListIndex(50);
        listView.setAdapter(adapter);

        // The adapter passes a song to this callback, which answers with a delete confirmation
        // instead of playback.
        getSongAdapter().setSourceProvider(new MusicInfoCallback() {
            @Override
            public void onMusicInfoResult(final MusicInfo info) {
                // When the network is blocked no dialog is shown at all.
                if (PlaybackDialogs.checkNetworkBlocked(getActivity())) {
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(PrivateCloudSearchFragment.this.getActivity());
                final View layout = inflater.inflate(R.layout.dialog_with_checkbox, null);
                int messageId;
                // The message depends on the cloud song type: `Normal` or `Yun_User_Pair` get the
                // first text, `Yun_Off` the second, and any other type the third.
                if (info.getCloudSongType() == MusicInfo.Normal || info.getCloudSongType() == MusicInfo.Yun_User_Pair) {
                    messageId = R.string.delPrivateCloudMusicConfirm1;
                } else if (info.getCloudSongType() == MusicInfo.Yun_Off) {
                    messageId = R.string.delPrivateCloudMusicConfirm2;
                } else {
                    messageId = R.string.delPrivateCloudMusicConfirm3;
                }
                final TextView text = ((TextView) layout.findViewById(android.support.design.R.id.text));
                text.setText(messageId);
                // On success the song leaves the private cloud fragment's adapter, whose count and
                // empty view are updated, and then leaves these search results. Both removals
                // happen only when that fragment and its list exist.
                DeleteMusicTask.MusicDeleteCallback myCallback = new DeleteMusicTask.MusicDeleteCallback() {

                    @Override
                    public void onDeleted(MusicInfo deletedMusicInfo) {
                        // Requires the host to be a `MyPrivateCloudActivity`.
                        MyPrivateCloudFragment privateCloudFragment = ((MyPrivateCloudActivity) getActivity()).getPrivateCloudFragment();
                        if (privateCloudFragment != null) {
                            List<MusicInfo> musicList = privateCloudFragment.getCloudAdapter().getMusicList();
                            if (musicList != null) {
                                // Only a song actually in the cloud list triggers the refresh,
                                // count update and empty check there.
                                if (musicList.contains(deletedMusicInfo)) {
                                    musicList.remove(deletedMusicInfo);
                                    privateCloudFragment.getCloudAdapter().notifyDataSetChanged();

                                    privateCloudFragment.updatePlayCount(1);
                                    if (privateCloudFragment.getCloudAdapter().isEmpty()) {
                                        privateCloudFragment.showEmptyView();
                                    }
                                }
                                listView.getRealAdapter().removeItem(deletedMusicInfo);
                                if (listView.getRealAdapter().isEmpty()) {

                                }
                            }
                        }
                    }

                };
                // a state of 2 means a downloaded copy exists, so offer to delete it too
                boolean isDownloaded = (NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(1, info.getId(), null, false) == 2);
                // Without a downloaded copy the task runs with false. With one, the checkbox state
                // ("delete the downloaded file too") is passed to the task instead.
                if (!isDownloaded) {
                    DialogHelper.showMessageDialog(getActivity(), messageId,
                            R.string.delete, new View.OnClickListener() {
                        public void onClick(View v) {
                            new DeleteMusicTask(getActivity(), info, myCallback).doExecute(new Boolean[]{false});
                        }
                    });
                } else {
                    DialogHelper.showDeleteConfirm(getActivity(), messageId,
                            R.string.deleteDownloadFileSameTime, new DialogHelper.CheckCallback() {
                        @Override
                        public void onChecked(boolean isChecked) {
                            DeleteMusicTask task = new DeleteMusicTask(getActivity(), info, myCallback);
                            task.doExecute(new Boolean[]{isChecked});
                        }

                    });
                }
            }

        });

        // All matches come from one local filtering pass, so paging is switched off.
        listView.markNoMoreData();

        return v;
    }

    /**
     * Nothing loads up front; loading is driven only by query text changes.
     */
    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) {
            return;
        }
        MenuItem searchItem = menu.add(0, 1, 0, R.string.menuSearch);

        SearchView searchView = new SearchView(getActivity());
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem,
              MenuItem.SHOW_AS_ACTION_ALWAYS |
              MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The text field inside the support `SearchView` is looked up by its resource name
        // "search_src_text" in the app package.
        searchText = (AutoCompleteTextView) searchView.findViewById(getResources().getIdentifier("search_src_text", "id", getActivity().getPackageName()));
        searchText.setThreshold(1);
        searchText.setHint(R.string.menuPrivateCloudSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting needs no extra work because results already follow every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Reloads only when the normalised text differs from the last fetched keyword.
                // Clearing resets `lastKeyword`, so typing "a", clearing, then typing "a" again
                // fetches again.
                if (!lastKeyword.equals(s.toLowerCase().trim()) && listView != null) {
                    listView.clearData();
                    if (StringUtils.isBlank(s)) {
                        lastKeyword = "";
                        listView.resetEmptyToast();
                    } else {
                        listView.showEmptyResource(R.string.loading);
                        listView.loadData();
                    }
                }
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
                // Collapsing the search view pops the back stack, which closes this fragment. An
                // `IllegalStateException` from the pop is swallowed.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException ise) {
                }
                return true;
            }
        });
        // Expanded at once so the search field is open as soon as the fragment appears.
        MenuItemCompat.expandActionView(searchItem);
        // Needs a `BaseActivity` host for its toolbar.
        ThemeUtils.tintSearchView(((BaseActivity)getActivity()).getToolbar(), searchView);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (listView != null) {
            // Focus goes to the results list when the fragment starts.
            listView.requestFocus();
        }
    }


    /**
     * Rebuilding the host's menu makes it include or drop this fragment's search item as the
     * fragment comes and goes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
    }
}
