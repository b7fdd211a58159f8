/*
 * Shows recommendations related to one song: a list of similar songs, a header row of playlist
 * tiles and a footer of user rows with follow buttons. start puts the song id in the intent, and
 * handleIntent checks it, hides the header and footer, clears state and asks the list to load. The
 * DataLoader's fetchList makes one API call and stores playlists and profiles in fields before
 * returning the songs; onDataLoaded then fills the header and calls bindViews to rebuild the
 * footer. pendingFollows is shared between follow clicks and bindViews, so a rebuilt row keeps its
 * spinner while its request runs.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.HashSet;
import java.util.List;

public class SimilarRecommendActivity extends BaseToolbarActivity {
    private PagerListView<MusicInfo> listView;
    private MusicListAdapter musicLoader;
    /**
     * Read from the "musicId" intent extra; zero or below makes handleIntent close the screen
     * instead of loading.
     */
    private long musicId;
    private ViewGroup headerView;
    private ViewGroup footerView;
    /**
     * Both lists stay null until the first fetchList; onDataLoaded and bindViews read them without
     * a null check, while onProfileChanged checks first.
     */
    private List<PlayList> playLists;
    private List<Profile> profiles;
    // positions of users whose follow request is still running
    private HashSet<Integer> pendingFollows = new HashSet<Integer>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pagelistview);
        setTitle(R.string.headerSimilarRecommend);
        
        listView = (PagerListView<MusicInfo>) findViewById(R.id.pagerListview);
        listView.init();
        listView.addLoadingFooter();
        headerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.similar_recommend_header, null);
        footerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.similar_recommend_footer, null);
        
        // Restyles each tile in the header's second child (index 1), the same row onDataLoaded
        // later fills: it sets a fixed text colour, adds a 3dp top margin to the name and hides
        // the creator and count fields.
        for( int i=0;i<((ViewGroup)headerView.getChildAt(1)).getChildCount();i++ ){
            ViewGroup album = (ViewGroup) ((ViewGroup)headerView.getChildAt(1)).getChildAt(i);
            
            CustomThemeTextView name = (CustomThemeTextView) album.findViewById(R.id.album_name);
            name.setTextColorOriginal(-13421773);
            ((LinearLayout.LayoutParams)name.getLayoutParams()).topMargin = NeteaseMusicUtils.dpToPx(3.0f);
            
            album.findViewById(R.id.album_creator_name).setVisibility(View.GONE);
            album.findViewById(R.id.album_numer).setVisibility(View.GONE);
        }
        
        ((TextView)headerView.findViewById(R.id.similarPlaylistTitle).findViewById(R.id.sectionName)).setText(R.string.similarPlayList);
        ((TextView)footerView.findViewById(R.id.sectionName)).setText(R.string.similarUser);
        ((TextView)headerView.findViewById(R.id.similarMusicTitle).findViewById(R.id.sectionName)).setText(R.string.similarMusic);
        headerView.findViewById(R.id.similarMusicTitle);
        footerView.findViewById(R.id.similarUserTitle);
        
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        
        musicLoader = new MusicRankAdapter(this, 11);
        listView.setAdapter(musicLoader);
        
        // fetchList produces the song list, and onDataLoaded or onLoadError handles the result;
        // onDataLoaded relies on fetchList having already set playLists and profiles.
        listView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> view, List<MusicInfo> data) {
                // The whole result comes from one call, so paging stops after the first load.
                view.markNoMoreData();
                // Each section title is visible only when its list has items.
                headerView.findViewById(R.id.similarMusicTitle).setVisibility(data.size()>0?View.VISIBLE:View.GONE);
                headerView.findViewById(R.id.similarPlaylistTitle).setVisibility(playLists.size()>0?View.VISIBLE:View.GONE);
                footerView.findViewById(R.id.similarUserTitle).setVisibility(profiles.size()>0?View.VISIBLE:View.GONE);
                
                // A -1000 pixel top padding shifts the header's content up out of view rather than
                // removing the header; for example no songs but two playlists still gives padding
                // 0.
                headerView.setPadding(0,data.size()>0||playLists.size()>0?0:-1000, 0 , 0);
                
                ViewGroup albumParent = (ViewGroup) headerView.getChildAt(1);
                albumParent.setVisibility(playLists.size()>0?View.VISIBLE:View.GONE);
                if( playLists.size()>0 ){
                    for( int i=0;i<albumParent.getChildCount();i++ ){
                        // Same as i < playLists.size(). With three tiles and two playlists, tiles
                        // 0 and 1 are filled and tile 2 is made INVISIBLE, so it keeps its space
                        // and the filled tiles stay in place. Playlists beyond the tile count are
                        // not shown.
                        if( i<=playLists.size()-1 ){
                            albumParent.getChildAt(i).setVisibility(View.VISIBLE);
                            ((TextView)albumParent.getChildAt(i).findViewById(R.id.album_name)).setText(playLists.get(i).getName());
                            NeteaseMusicSimpleDraweeView image =(NeteaseMusicSimpleDraweeView) albumParent.getChildAt(i).findViewById(R.id.album_cover);
                            // The placeholder shows until the image loads. The thumbnail is
                            // requested square at a third of the screen width, e.g. 360x360 on a
                            // 1080 pixel wide screen.
                            image.setImageResource(R.drawable.placeholder_disk_380);
                            FrescoImageHelper.setImage(image, 
                                    ImageUrlUtils.getThumbnailUrlNoQuality(playLists.get(i).getCoverUrl(), 
                                            getResources().getDisplayMetrics().widthPixels / 3, 
                                            getResources().getDisplayMetrics().widthPixels / 3));
                            // The listener reads playLists.get(position) when clicked, so it uses
                            // whatever list the field holds at that moment.
                            final int position = i;
                            albumParent.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    PlayListActivity.start(SimilarRecommendActivity.this, playLists.get(position));
                                    LogWriter.logEvent("g141");
                                    LogWriter.logJson("recommendclick", 
                                            getResources().getString(R.string.json_type_similar_recommend,position, playLists.get(position).getAlg(), playLists.get(position).getId(), "song-playlist-recommend"));
                                }
                            });
                            // An impression is logged for every filled tile each time data loads.
                            LogWriter.logJson("recommendimpress", getResources().getString(R.string.json_type_similar_recommend,i, playLists.get(i).getAlg(), playLists.get(i).getId(), "song-playlist-recommend"));
                        }else{
                            albumParent.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                bindViews();
                
                // The "can't find" message is shown only when all three lists are empty; otherwise
                // any earlier empty message is cleared.
                if( data.size()==0&&playLists.size()==0&&profiles.size()==0 ){
                    listView.showEmptyResource(R.string.similarRecommendCantFind);
                }else{
                    listView.resetEmptyToast();
                }
                
            }

            @Override
            public void onLoadError(Throwable e) {
                listView.showEmptyResource(R.string.loadFail);
            }

            @Override
            public List<MusicInfo> fetchList() {
                // The result is positional: index 0 holds playlists, 1 songs and 2 profiles, read
                // here with unchecked casts.
                List<Object> results = ApiClient.getInstance().getSimilarRecommend(musicId);
                profiles = (List<Profile>) results.get(2);
                playLists = (List<PlayList>) results.get(0);
                List<MusicInfo> result = (List<MusicInfo>) results.get(1);
                // refreshStates runs on the song list before it is returned to the loader.
                MusicListAdapter.refreshStates(result, musicLoader);
                return result;
            }

        });
        
        // Must come after setDataLoader and after the header and footer exist, because
        // handleIntent pads them and calls loadData.
        handleIntent(getIntent());
        
    }
    
    private void bindViews(){
        
        // Keeps child 0, the section title, and drops every user row, so repeated calls rebuild
        // the rows instead of adding more. With only the title present, this removes zero views.
        footerView.removeViews(1, footerView.getChildCount()- 1);
        if( profiles.size()>0 ){
            for( int i=0;i<profiles.size();i++ ){
                final Profile profile = profiles.get(i);
                // Each call inflates a new row for every profile.
                ViewGroup people = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.relative_people_item, null);
                ((VFaceImage) people.findViewById(R.id.peopleImage)).loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                
                // A male or female icon goes on the name's right side; any other gender clears the
                // drawables.
                if( profile.getGender() == Profile.GENDER.MALE ){
                    ((TextView)people.findViewById(R.id.peopleName)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_boy, 0);
                }else if( profile.getGender() == Profile.GENDER.FEMALE ){
                    ((TextView)people.findViewById(R.id.peopleName)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_girl, 0);
                }else{
                    ((TextView)people.findViewById(R.id.peopleName)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                ((TextView)people.findViewById(R.id.peopleOtherInfo)).setText(profile.getSignature());
                ((TextView)people.findViewById(R.id.peopleName)).setText(profile.getAliasNone());
                
                final int position = i;
                
                people.findViewById(R.id.realItemArea).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(SimilarRecommendActivity.this, profile);
                        // profile is captured when the row is built, but the log reads the
                        // profiles field, which a later load may have replaced with a shorter
                        // list. In that case the profile still opens and only the log call is
                        // skipped.
                        try{
                            LogWriter.logEvent("g143");
                            LogWriter.logJson("recommendclick",
                                    getResources().getString(R.string.json_type_similar_recommend,
                                            position, profiles.get(position).getAlg(), profiles.get(position).getUserId(),
                                            "song-user-recommend"));
                        }catch( IndexOutOfBoundsException e ){
                            
                        }
                    }
                });
                
                // pendingFollows is keyed by list index, so a row rebuilt while its request runs
                // shows the spinner again and has no click listener.
                final boolean isFolowing = pendingFollows.contains(i);
                final int idx = i;
                final boolean isFollowed = profile.isFollowing();
                final CustomThemeTextView followBtn = (CustomThemeTextView) people.findViewById(R.id.recommendFriendFollowAction);
                DeviceUtils.setBackgroundDrawableKeepPadding(followBtn, getResources().getDrawable(NeteaseMusicUtils.isNightMode()?R.drawable.follow_btn_night_selector:R.drawable.follow_btn_selector));
                final CustomThemeTextView followedBtn = (CustomThemeTextView) people.findViewById(R.id.recommendFriendFollowed);
                people.findViewById(R.id.followArea).setVisibility(View.VISIBLE);
                // Which button shows depends only on the profile's following flag.
                if (isFollowed) {
                    followBtn.setVisibility(LinearLayout.GONE);
                    followedBtn.setVisibility(LinearLayout.VISIBLE);
                }else{
                    followBtn.setVisibility(LinearLayout.VISIBLE);
                    followedBtn.setVisibility(LinearLayout.GONE);
                }
                
                if (isFolowing) {
                    followBtn.setOnClickListener(null);
                    CustomThemeProgressBar.ProgressDrawable anim = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
                    followBtn.setCompoundDrawablesWithIntrinsicBounds(anim, null, null, null);
                    anim.start();
                } else {
                    // Stops any animatable left drawable before it is replaced by the add icon.
                    if(followBtn.getCompoundDrawables()[0] instanceof Animatable)((Animatable) followBtn.getCompoundDrawables()[0]).stop();
                    
                    followBtn.setThemedCompoundDrawables(R.drawable.btn_icn_add, 0, 0, 0);
                    if( NeteaseMusicUtils.isNightMode() ){
                        followBtn.setTextColor(getResources().getColor(R.color.nightY4));
                    }
                    
                    followBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View arg0) {
                            // Anonymous users are sent to login and no request is made.
                            if (NeteaseMusicUtils.isAnonymous()) {
                                LoginActivity.start(SimilarRecommendActivity.this);
                            } else {
                                // Marks the row pending, removes the listener so further taps do
                                // nothing, and shows a spinner until the task reports back.
                                pendingFollows.add(idx);
                                followBtn.setOnClickListener(null);
                                CustomThemeProgressBar.ProgressDrawable dra = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
                                followBtn.setCompoundDrawablesWithIntrinsicBounds(dra, null, null, null);
                                dra.start();
                                // The task receives a new Profile holding only the user id and
                                // following=false, not the displayed profile object.
                                Profile followTarget = new Profile();
                                followTarget.setFollowing(false);
                                followTarget.setUserId(profile.getUserId());
                                FollowUserTask followUserTask = new FollowUserTask(SimilarRecommendActivity.this, followTarget, new FollowUserTask.OnFollowListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The displayed profile becomes followed only on success.
                                        // In both cases the pending mark is dropped and the footer
                                        // is rebuilt, so a failure brings the Follow button back.
                                        if( success ){
                                            profile.setFollowing(true);
                                        }
                                        
                                        if(followBtn.getCompoundDrawables()[0] instanceof Animatable)((Animatable) followBtn.getCompoundDrawables()[0]).stop();
                                        pendingFollows.remove(idx);
                                        bindViews();
                                    }
                                });
                                followUserTask.toggleFollow(new Long[] { profile.getUserId() });
                            }

                        }
                    });
                }
                
                // Index i+1 places each row after the title at index 0, in list order.
                footerView.addView(people,i+1);
                
                
                // Impressions are logged on every bindViews call, including rebuilds after a
                // follow result or a profile change.
                LogWriter.logJson("recommendimpress", 
                        getResources().getString(R.string.json_type_similar_recommend,i, profiles.get(i).getAlg(), profiles.get(i).getUserId(), "song-user-recommend"));
                
            }
        }
        // Uses the same negative-padding hiding as the header when there are no users.
        footerView.setPadding(0, profiles.size()>0?0:-1000, 0 , 0);
    }
    
    
    /**
     * Updates only the first cached profile whose user id matches: type 13 copies the alias and
     * type 1 copies the follow flag. Other types leave the profile unchanged, and the footer is
     * rebuilt only after a copy.
     */
    @Override
    protected void onProfileChanged(Profile profile, int type) {
        super.onProfileChanged(profile, type);
        // profiles is null before the first load finishes.
        if( profiles==null||profiles.size()==0 ){
            return;
        }
        boolean needBind = false;
        for( Profile usr:profiles ){
            if( usr.getUserId()==profile.getUserId() ){
                if (type == 13) {
                    usr.setAlias(profile.getAlias());
                    needBind = true;
                    break;
                }else if( type==1 ){
                    usr.setFollowing(profile.isFollowing());
                    needBind = true;
                    break;
                }else{
                    break;
                }
            }
        }
        if( needBind ){
            bindViews();
        }
        
    }
    
    /**
     * With FLAG_ACTIVITY_REORDER_TO_FRONT set in start, an existing instance is brought forward
     * and gets the new intent here, then reloads for the new song.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
        // A missing extra gives 0 and leads to the dialog-and-finish branch.
        musicId = intent.getLongExtra("musicId", 0);
        if (musicId <= 0) {
            PlaybackDialogs.show(this, R.string.similarRecommendCantFind);
            finish();
        } else {
            musicLoader.setPlayExtraInfo(new PlayExtraInfo(musicId, null, 103));
            // Hides the header and footer until onDataLoaded decides what to show for the new
            // song.
            headerView.setPadding(0, -1000, 0 , 0);
            footerView.setPadding(0, -1000, 0 , 0);
            // Pending indices refer to the old profile list, so they are dropped before reloading.
            pendingFollows.clear();
            listView.clearData();
            listView.loadData();
        }
    }

    /**
     * Each call puts the song id in the intent, so the activity loads whatever id it is given.
     */
    public static void start(Context context, long musicId) {
        Intent intent = new Intent(context, SimilarRecommendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("musicId", musicId);
        context.startActivity(intent);
    }

}
