/*
 * Shows a live event's details from the hosting LiveActivity's LiveInfo: its title, a share
 * button, the introduction text and a horizontal strip of artist cards. Everything is built in
 * onCreateView and loadData does nothing, so the view reflects the LiveInfo held when the view is
 * created. Each card has a subscribe button, whose click passes login and network checks before an
 * ArtistSubscribeTask runs and the button is redrawn from the artist's subscribed flag, and an
 * image that opens the artist page.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.LiveActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.ArtistLive;
import com.netease.cloudmusic.meta.LiveInfo;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.task.CollectTask;
import com.netease.cloudmusic.ui.ArtistHorizontalScrollView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class LiveDetailFragment extends BaseFragment{

    private TextView nameView;
    private TextView shareView;
    private TextView introView;
    private TextView introTitleView;
    private ArtistHorizontalScrollView artistScroll;
    private LinearLayout artistContainer;
    private LiveInfo liveInfo = null;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // The host must be a LiveActivity or this cast fails; liveInfo is read once per view
        // creation.
        liveInfo = ((LiveActivity)getActivity()).getLiveInfo();
        final View root = inflater.inflate(R.layout.fragment_live_detail, null);
        nameView = (TextView)root.findViewById(R.id.liveName);
        nameView.setText(liveInfo.getTitle());
        shareView = (TextView)root.findViewById(R.id.liveShare);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveActivity activity = (LiveActivity)LiveDetailFragment.this.getActivity();
                // Sharing is left to the activity that holds the live data.
                activity.shareLive();
            }
        });
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.live_intro_subtitle);
        introTitleView = ((TextView) layout.findViewById(R.id.subtitle_content));
        introView = (TextView) root.findViewById(R.id.liveIntroduce);
        introTitleView.setText(LiveDetailFragment.this.getResources().getString(R.string.liveIntro));
        introView.setText(liveInfo.getLiveDesc());
        // The intro text color follows night mode; the two section titles get the night color only
        // in night mode and otherwise keep the layout's color.
        introView.setTextColor(getResources().getColor(NeteaseMusicUtils.isNightMode() ? R.color.nightY4 : R.color.liveIntroduceColor));
        LinearLayout subtitleLayout = (LinearLayout) root.findViewById(R.id.live_artists_subtitle);
        ((TextView) subtitleLayout.findViewById(R.id.subtitle_content)).setText(getResources().getString(R.string.liveArtistIntro));
        if (NeteaseMusicUtils.isNightMode()) {
            introTitleView.setTextColor(getResources().getColor(R.color.nightY3));
            ((TextView) subtitleLayout.findViewById(R.id.subtitle_content)).setTextColor(getResources().getColor(R.color.nightY3));
        }

        // With no artists the artist section title is hidden, and addArtists adds no cards.
        if (liveInfo.getArtists().isEmpty()) {
            subtitleLayout.setVisibility(View.GONE);
        }
        addArtists(root);
        return root;
    }

    /**
     * Rebuilds the artist strip from scratch: old cards are removed and the scroll returns to the
     * start, and the scroll view is handed the activity's pager found by videoDetailViewPager.
     */
    private void addArtists(View root) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        artistScroll = (ArtistHorizontalScrollView) root.findViewById(R.id.liveArtistViewContainerScroll);
        artistContainer = (LinearLayout) root.findViewById(R.id.liveArtistViewContainer);
        artistContainer.removeAllViews();
        artistScroll.setViewPagers((NeteaseMusicViewPager)getActivity().findViewById(R.id.videoDetailViewPager));
        artistScroll.scrollTo(0, 0);

        for (int i = 0; i < liveInfo.getArtists().size(); i++) {
            // artist, and subscribeBtn below, are final per iteration, so each anonymous listener
            // captures its own card.
            final ArtistLive artist = liveInfo.getArtists().get(i);
            final View item = inflater.inflate(R.layout.live_rcmd_artist_item, null);
            // -2 is WRAP_CONTENT for width and height. Every card has a 13dp right margin and only
            // the first also gets a 13dp left margin, so three cards give 13, card, 13, card, 13,
            // card, 13.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.rightMargin = NeteaseMusicUtils.dpToPx(13.0f);
            if (i == 0) {
                layoutParams.leftMargin = NeteaseMusicUtils.dpToPx(13.0f);
            }
            artistContainer.addView(item, layoutParams);
            NeteaseMusicSimpleDraweeView imageView = (NeteaseMusicSimpleDraweeView) item.findViewById(R.id.artistImage);
            FrescoImageHelper.setImage(imageView, artist.getImageUrl());
            TextView reasonView = (TextView) item.findViewById(R.id.recommendReason);
            reasonView.setText(artist.getBriefDesc());
            reasonView.setLineSpacing(0.0f, 1.2f);
            reasonView.setTextSize(11.0f);
            reasonView.setPadding(getResources().getDimensionPixelSize(R.dimen.artistDescLeftPadding), getResources().getDimensionPixelSize(R.dimen.artistDescTopPadding), getResources().getDimensionPixelSize(R.dimen.artistDescRightPadding), 0);
            ((TextView) item.findViewById(R.id.artistName)).setText(artist.getName());
            final TextView subscribeBtn = (TextView) item.findViewById(R.id.subscribeBtn);
            subscribeBtn.setBackgroundResource(R.drawable.common_selector);
            // A subscribed artist gets the faved icon, the collected text, a fixed color and a
            // button that cannot be clicked; true ^ isSubscribed is just its negation.
            subscribeBtn.setCompoundDrawablesWithIntrinsicBounds(0, artist.isSubscribed() ? R.drawable.nact_cover_icn_faved : R.drawable.nact_cover_icn_fav, 0, 0);
            subscribeBtn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.listHeavyDividerHeight));
            subscribeBtn.setTextSize(11.0f);
            subscribeBtn.setText(artist.isSubscribed() ? R.string.collected : R.string.collect);
            subscribeBtn.setTextColor(artist.isSubscribed() ? -10066330 : getResources().getColor(R.color.mainTextColor));
            subscribeBtn.setClickable(true ^ artist.isSubscribed());
            subscribeBtn.setOnClickListener(new LoginRequiredClickListener(true) {
                @Override
                protected void onValidClick(View view) {
                    // The event is logged before the login and network checks, so it is recorded
                    // even when no request is made.
                    LogWriter.logEvent("e1141");
                    if (NeteaseMusicUtils.isNotLoggedIn()) {
                        LoginActivity.start(LiveDetailFragment.this.getActivity());
                    } else if (!PlaybackDialogs.checkNetworkBlocked(LiveDetailFragment.this.getActivity())) {
                        ArtistSubscribeTask subscribeTask = new ArtistSubscribeTask(LiveDetailFragment.this.getActivity(), artist, new CollectTask.CollectCallback() {
                            @Override
                            public void onResult(int result) {
                                // Only results -2 and 1 redraw the button, and the redraw re-reads
                                // artist.isSubscribed with the same mapping as the setup above
                                // rather than assuming a state.
                                if (result == -2 || result == 1) {
                                    subscribeBtn.setCompoundDrawablesWithIntrinsicBounds(0, artist.isSubscribed() ? R.drawable.nact_cover_icn_faved : R.drawable.nact_cover_icn_fav, 0, 0);
                                    subscribeBtn.setText(artist.isSubscribed() ? R.string.collected : R.string.collect);
                                    subscribeBtn.setTextColor(artist.isSubscribed() ? -10066330 : LiveDetailFragment.this.getResources().getColor(R.color.mainTextColor));
                                    subscribeBtn.setClickable(true ^ artist.isSubscribed());
                                }
                            }
                        }, true);
                        subscribeTask.isContextGone();
                        subscribeTask.execute(new Void[0]);
                    }
                }
            });
            // Tapping the artist image opens that artist's page by id.
            imageView.setOnClickListener(new LoginRequiredClickListener() {
                @Override
                public void onValidClick(View view) {
                    ArtistActivity.start(LiveDetailFragment.this.getActivity(), artist.getId());
                }
            });
        }
    }


    /**
     * Nothing is loaded here; the view is built from the activity's LiveInfo.
     */
    protected void loadData(Bundle initArguments) {

    }

}
