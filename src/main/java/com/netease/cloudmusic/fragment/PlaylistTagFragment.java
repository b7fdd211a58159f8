/*
 * Shows a paged grid of playlists for the current tag, topped by a header that links to class
 * selection and by a "cream" entry header that shows only when the data asks for it. onResume
 * first calls loadRecentTag, which compares the first session tag with the current one. When they
 * differ, it clears the list, sets tagChanged so that isRefreshNeeded reports true, and resets
 * creamHeaderLoaded. The data loader fetches each page through ApiClient. On the first page after
 * a reset, the last item holds the entrance info: fetchList stores it in mainPlaylist, and
 * onDataLoaded uses it to fill or hide the cream header. Hidden headers are collapsed with a
 * -1000dp top padding as well as GONE.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.ClassSelectActivity;
import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.adapter.PlaylistGridAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistTagFragment extends BaseMainPageFragment<PlayListSimple> {
    /**
     * The tag whose playlists are listed. It starts as the "all" tag and is replaced only in
     * loadRecentTag.
     */
    private Tag tag;
    private View headerView;
    private TextView selectedClassText;
    private TextView chooseClassText;
    /**
     * Sent with every fetch and emptied whenever the tag changes.
     */
    private List<String> pendingTagNames;
    /**
     * Set by loadRecentTag and cleared by clearPageData, so isRefreshNeeded stays true between
     * those two calls.
     */
    private boolean tagChanged = false;
    private View creamHeaderView;
    /**
     * Written by fetchList and read by onDataLoaded. It starts as an empty PlayListSimple, and an
     * empty or null page leaves the old value, so onDataLoaded can always call it.
     */
    private PlayListSimple mainPlaylist;
    /**
     * Stays false until the first page after a reset has updated the cream header, and is sent to
     * the API on every fetch.
     */
    private boolean creamHeaderLoaded = false;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default "all" tag with resource type 0, also recorded through addRecentTag.
        tag = new Tag();
        tag.setName(getString(R.string.playListAll));
        tag.setResourceType(0);
        NeteaseMusicUtils.addRecentTag(tag);
        pendingTagNames = new ArrayList<String>();
        mainPlaylist = new PlayListSimple();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews(LayoutInflater inflater) {
        setAutoLoad(true);
        initHeaderView(inflater);
    }

    @Override
    public void prepareLoad() {
    }

    @Override
    protected boolean canLoadData() {
        // Loading is blocked while shared element transitions are enabled, whatever the base class
        // allows.
        return !TransitionUtils.isSharedElementTransitionEnabled() && super.canLoadData();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();

    }

    @Override
    public void initListView() {
        adapter = new PlaylistGridAdapter(getActivity());
        pagerListView.setAdapter(adapter);
        dataLoader = new PagerListView.DataLoader<PlayListSimple>() {

            @Override
            public List<PlayListSimple> fetchList() {
                // Offset, limit and hasMore come from pageInfo, so paging state is owned by the
                // base fragment.
                List<PlayListSimple> result = ApiClient.getInstance().getTagPlaylists(tag.getName(), pageInfo.offset, pageInfo.limit,
                        pageInfo.hasMore, pendingTagNames, creamHeaderLoaded);

                //最后一项带有固定入口信息，有固定入口时从列表中去除
                if (!creamHeaderLoaded && result != null && result.size() >= 1) {
                    // Example: a first page of A, B, C where C has the entrance flag shows A and
                    // B, and C drives the header. If C lacks the flag, it stays in the list, but
                    // the header is still hidden.
                    mainPlaylist = result.get(result.size() - 1);//总是设置固定入口
                    if (mainPlaylist.isHasMainPlaylistEntrance()) {
                        result.remove(mainPlaylist);//如果有固定入口，就去掉
                    }
                }
                return result;
            }

            @Override
            public void onLoadError(Throwable error) {
                onLoadFailed(error);
            }

            @Override
            public void onDataLoaded(PagerListView<PlayListSimple> listView, List<PlayListSimple> data) {
                // Only the first page after a reset touches the cream header. Later pages skip it
                // until loadRecentTag clears the flag.
                if (!creamHeaderLoaded) {
                    if (mainPlaylist.isHasMainPlaylistEntrance()) {
                        FrescoImageHelper.setImage((SimpleDraweeView) creamHeaderView.findViewById(R.id.playlistCreamCover),
                                ImageUrlUtils.getResizedImageUrl(mainPlaylist.getCoverUrl(), NeteaseMusicUtils.dpToPx(66.67f),
                                        NeteaseMusicUtils.dpToPx(66.67f)));
                        String name = mainPlaylist.getName();
                        // A null or empty name falls back to the default cream subtitle string.
                        if (name == null || name.equals("")) {
                            ((android.widget.TextView) creamHeaderView.findViewById(R.id.playlistCreamInfo))
                                    .setText(getActivity().getResources().getString(R.string.playListAllCreamSubtitle));
                        } else {
                            ((android.widget.TextView) creamHeaderView.findViewById(R.id.playlistCreamInfo)).setText(mainPlaylist.getName());
                        }
                        // Restores a 10dp top padding in place of the -1000dp collapse set in
                        // initCreamHeader.
                        if (creamHeaderView.getVisibility() == View.GONE) {
                            creamHeaderView.setVisibility(View.VISIBLE);
                            creamHeaderView.setPadding(creamHeaderView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(10.0f),
                                    creamHeaderView.getPaddingRight(), creamHeaderView.getPaddingBottom());
                        }
                    } else {
                        if (creamHeaderView.getVisibility() == View.VISIBLE) {
                            creamHeaderView.setVisibility(View.GONE);
                            // Collapses the view again with the same -1000dp padding that
                            // initCreamHeader uses.
                            creamHeaderView.setPadding(creamHeaderView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-1000.0f),
                                    creamHeaderView.getPaddingRight(), creamHeaderView.getPaddingBottom());
                        }
                    }
                    // Removes the class header's bottom padding once the cream header state is
                    // settled, whichever branch ran.
                    headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(),
                            headerView.getPaddingRight(), 0);

                    creamHeaderLoaded = true;
                }
                // Runs for every page, after any header update.
                onLoadFinished(pageInfo.hasMore.isHasMore(), listView.isFirstLoad());

                if (pagerListView.isFirstLoad()) {
                    headerView.setVisibility(View.VISIBLE);
                    // On first load the class header is revealed with a 13dp top padding, undoing
                    // the -1000dp collapse from initHeaderView.
                    headerView.setPadding(headerView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(13.0f),
                            headerView.getPaddingRight(), headerView.getPaddingBottom());
                }
            }
        };
        pagerListView.setDataLoader(dataLoader);
    }

    private void loadRecentTag() {
        // Unchecked cast of a session value. Index 0 is taken as the latest tag, so a non-null
        // list must hold at least one entry.
        List<Tag> results = (List<Tag>) SessionManager.getInstance().get("recentTags");
        if (results != null) {
            Tag tagCurrent = results.get(0);


            // Tag.equals decides. An equal tag leaves the list, flags and header text untouched.
            if (tag != null && !tag.equals(tagCurrent)) {
                if (adapter != null)
                    ((PlaylistGridAdapter) adapter).setCategory(tagCurrent.getName());
                tag = tagCurrent;
                // Clearing data and resetting creamHeaderLoaded makes the next first page choose
                // the cream header afresh for the new tag.
                pagerListView.clearData();
                tagChanged = true;
                creamHeaderLoaded = false;


                selectedClassText.setText(tag.getName());
                if (null != pendingTagNames && pendingTagNames.size() > 0)
                    pendingTagNames.clear();
            }
        }
    }

    private void initHeaderView(LayoutInflater inflater) {
        this.inflater = inflater;
        // Inflated without a parent and added before the cream header, so it sits above it in the
        // list.
        headerView = inflater.inflate(R.layout.find_playlist_header, null);
        selectedClassText = (TextView) headerView.findViewById(R.id.selectedClass);
        chooseClassText = (TextView) headerView.findViewById(R.id.chooseClass);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dpToPx result is applied as raw pixels.
        chooseClassText.setTextSize(0, NeteaseMusicUtils.dpToPx(13));
        chooseClassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity starts before logging, so a JSONException only prints a stack trace
                // and never stops navigation.
                ClassSelectActivity.start(getActivity());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "playlistclassify");
                    LogWriter.logEventCode("c712");
                    LogWriter.logEvent("click", jsonObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        pagerListView.addHeaderView(headerView);
        // Starts collapsed and GONE. onDataLoaded shows it on the first load.
        headerView.setPadding(headerView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-1000.0f),
                headerView.getPaddingRight(), headerView.getPaddingBottom());
        headerView.setVisibility(View.GONE);
        initCreamHeader();
    }

    private void initCreamHeader() {
        // Needs the inflater field, so initHeaderView must have stored it first.
        creamHeaderView = inflater.inflate(R.layout.find_playlist_head_cream_item, null);
        creamHeaderView.findViewById(R.id.playlistCreamItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEventCode("c715");
                CreamPlaylistActivity.start(getActivity());
            }
        });
        pagerListView.addHeaderView(creamHeaderView);
        creamHeaderView.setVisibility(View.GONE);
        creamHeaderView.setPadding(creamHeaderView.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-1000.0f),
                creamHeaderView.getPaddingRight(), creamHeaderView.getPaddingBottom());
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the tag and flags are updated before the base resume
        // logic runs.
        loadRecentTag();
        super.onResume();
    }

    @Override
    public int getPageSize() {
        // Page size of 20 items.
        return 20;
    }

    @Override
    public boolean isRefreshNeeded() {
        return super.isRefreshNeeded() || tagChanged;
    }

    @Override
    public void clearPageData() {
        // Only resets the flag. loadRecentTag does the list clearing itself.
        tagChanged = false;
    }
}
