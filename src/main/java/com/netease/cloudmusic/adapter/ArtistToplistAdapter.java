/*
 * Shows an artist ranking on top of ProfileRankAdapter: createHolder supplies ArtistToplistHolder,
 * and getView hands the artist_toplist_item layout to inflateItem. Each row gains an activity link
 * that shows the artist's nickname as a hashtag plus a status text. Clicking the link logs the
 * click and opens the activity track screen keyed by that nickname. Clicking the rest of the row
 * opens the artist page by artist id, and the name line shows the artist name with a badge chosen
 * by user type and auth status.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ActivityTrackActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

public class ArtistToplistAdapter extends ProfileRankAdapter  {

    protected class ArtistToplistHolder extends ProfileRankAdapter.ProfileRankHolder {
        private TextView activityView;
        public ArtistToplistHolder(View view) {
            super(view);
            activityView = (TextView) view.findViewById(R.id.artistActivity);
            // Gives the link a faint translucent background: white for the night theme and black
            // otherwise, with the same low alpha in both cases, so it stays visible on either
            // theme.
            activityView.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme()
                    ? 0x0AFFFFFF
                    : 0x0A000000);
            // Places an arrow on the right side of the link, tinted with a theme color at alpha
            // 77.
            activityView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null,
                    ThemeUtils.getTintedDrawable(R.drawable.vd_list_rank_icn_arr,
                            ThemeUtils.getColorWithAlpha(R.color.theme_color_c4_666, 77)),
                    null);
        }

        @Override
        public void
        bind(final Profile profile, int position) {
            super.bind(profile, position);
            String nickname = profile.getNickname();
            String activityName;
            // Ranks are 1-based, so only positions 0 to 2 qualify, and they also need a positive
            // track count. For example, position 2 with 15 tracks shows the "discussing" text with
            // 15, while position 3 always gets the "going" text.
            if (position + 1 <= 3 && profile.getTrackCount() > 0)
                activityName = NeteaseMusicApplication.getInstance().getString(R.string.activityIsDiscussing, profile.getTrackCount());
            else
                activityName = NeteaseMusicApplication.getInstance().getString(R.string.activityIsGoing);
            // The combined text goes through toEmotionSpannable so that emotion codes in it can
            // render.
            activityView.setText(EmotionView.toEmotionSpannable(StringUtils.wrapHashTag(nickname) + " " + activityName), null);
            // A new listener is set on every bind so that the click uses this row's profile and
            // replaces the one left from the row's previous use.
            activityView.setOnClickListener(new LoginRequiredClickListener() {
                @Override
                protected void onValidClick(View v) {
                    LogWriter.logWithArgs("click",
                            new Object[]{"type", "eventactivity",
                                    "name", "singertoplist",
                                    "sourceid", profile.getArtistId() + ""});
                    // The key is the same nickname shown as the hashtag in the link.
                    ActivityTrackActivity.startByKey(context, nickname, true);
                }
            });
        }

        @Override
        protected void bindTop(Profile profile) {
            // The checks run in order: musician beats V, and V beats talent. The last branch
            // clears the drawables so a recycled row keeps no stale badge.
            if (profile.getUserType() == Profile.USERTYPE.MUSICIAN) {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_musician_letter, 0);
            }else if (profile.getAuthStatus() == Profile.AUTHSTATUS.V) {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_v_letter, 0);
            }else if (profile.getAuthStatus() == Profile.AUTHSTATUS.TALENT) {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_daren_letter, 0);
            }else {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The name line shows the artist name, while the nickname is used only in the activity
            // link.
            userName.setText(profile.getArtistName());
        }

        @Override
        protected void bindBottom(final Profile profile) {
            // The rest of the row opens the artist page, which is a different target from the
            // activity link.
            itemArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArtistActivity.start(context, profile.getArtistId());
                }
            });
        }
    }

    @Override
    public ProfileRankHolder createHolder(View convertView) {
        return new ArtistToplistHolder(convertView);
    }

    public ArtistToplistAdapter(Context context, int mode) {
        super(context, mode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent, R.layout.artist_toplist_item);
    }

}
