/*
 * Shows one user's profile page: a collapsible, horizontally paged header with avatar, background,
 * counts and follow controls, above a paged list of playlists, topics and radios. loadData works
 * out which user to show and starts the list's loader. fetchList then resolves a nickname to an id
 * if needed, fetches one page of playlists and, on page 1, a profile bundle that it stashes in
 * pendingData. onDataLoaded hands that bundle to the adapter before bindProfile redraws the
 * header. Touch listeners resize and page the header, while upload, follow and blacklist tasks and
 * a local broadcast keep the shown profile in sync.
 */
package com.netease.cloudmusic.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.ProfileModifyActivity;
import com.netease.cloudmusic.activity.RelativePeopleActivity;
import com.netease.cloudmusic.activity.SetAliasActivity;
import com.netease.cloudmusic.activity.UserTrackActivity;
import com.netease.cloudmusic.adapter.ProfileListAdapter;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.UserNotFoundException;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Topic;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.BlacklistTask;
import com.netease.cloudmusic.task.FollowUserTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.UploadImageTask;
import com.netease.cloudmusic.theme.core.ThemeHelper;
import com.netease.cloudmusic.theme.ui.CustomThemeProgressBar;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PinnedHeaderListView;
import com.netease.cloudmusic.ui.ProfileHorizontalScrollView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.drawable.NicknameDrawable;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ProvinceCityLoader;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends PhotoPickFragment {
    private static final String TAG = ProfileFragment.class.getName();
    // day of month on which the next zodiac sign starts, per month
    private static int[] constellationDays = new int[] {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};

    /**
     * The list header view inflated in onCreateView; it holds both header pages, the counts and
     * the buttons, and most findViewById lookups here search it.
     */
    private View infoView;
    private ProfileHorizontalScrollView infoScroll;
    private PinnedHeaderListView listView;
    private NeteaseMusicSimpleDraweeView bigAvatarView;
    /**
     * Upper bound in pixels for the header height while dragging. scaleBackground recomputes it
     * from the background image, and it drops to headerMinHeight when there is no background,
     * which turns drag-to-expand off.
     */
    private int headerMaxHeight = 480;
    /**
     * Collapsed header height: the background strip plus the action bar, plus the status bar on
     * KitKat and later (set in onCreateView). infoContainer is never shrunk below it.
     */
    private int headerMinHeight = 200;
    /**
     * Screen width in pixels and also the width of each header page, so a horizontal scroll
     * position of screenWidth means the second page is showing.
     */
    private int screenWidth = 480;
    /**
     * Last Y seen by the list touch listener; 0 means there is no baseline yet, so the next move
     * only records its position.
     */
    private float dragY;
    /**
     * Set once the collapsed header has handed the gesture to the list with a synthetic
     * cancel/down pair. A downward drag clears it, so the handover happens once per collapse.
     */
    private boolean headerSnapped = false;
    private View infoMask;
    private ImageSwitcher backgroundSwitcher;
    private View infoContainer;
    private TextView descView, nicknameView, levelView, tagView, signView, followButton;
    private View mailButton, otherInfoView, titleHeader;
    private VFaceImage faceImage;
    private float touchStartX, touchStartY;
    private int pickTarget;// 1:avatar 2:background
    /**
     * Nickname to look up when no positive user id was given; fetchList turns it into userId.
     */
    private String nicknameKey;
    /**
     * Id of the shown user; 0 or less means it is still unknown, and fetchList then resolves
     * nicknameKey first.
     */
    private long userId;
    private Profile profile;
    private View.OnClickListener followClickListener, loadingClickListener;
    /**
     * True from a down on one's own profile header until the finger moves more than 10 pixels or
     * lifts, marking a tap that may open the background picker.
     */
    private boolean ownTouchPending = false;
    /**
     * Bound social links keyed by type. bindProfile and the two link buttons read keys 2 and 3,
     * and a non-null value is the URL that openSnsPage opens.
     */
    private SparseArray<String> snsBindings = new SparseArray<String>();
    /**
     * page is the 1-based next page for fetchList, and page 1 also fetches the profile bundle. It
     * advances in onDataLoaded and resets in shouldReload.
     */
    private int page = 1, pageSize = 10;
    private List<Radio> radios = new ArrayList<Radio>();
    private UploadImageTask uploadTask;
    private FollowUserTask followTask;
    /**
     * Hand-off from fetchList to onDataLoaded for page 1: key 0 is the counts array, 1 the
     * Profile, 2 the social bindings, 3 the radios and 4 the topics. It is cleared after use.
     */
    private SparseArray<Object> pendingData = new SparseArray<Object>();
    /**
     * Filled by getPlaylists; its hasMore flag decides when the list stops asking for pages.
     */
    private PageValue pageValue = new PageValue();

    /**
     * Accepts a new profile only when it is for the user already shown, so null or another id is
     * ignored. this.profile must already be non-null.
     */
    public void updateProfile(Profile profile) {
        if (profile != null && profile.getUserId() == this.profile.getUserId()) {
            this.profile = profile;
            bindProfile();
        }
    }

    /**
     * The big-avatar overlay is the parent of bigAvatarView and is added over the activity content
     * in onCreateView; its visibility is what these methods read and set.
     */
    public boolean isBigAvatarVisible() {
        return ((ViewGroup)bigAvatarView.getParent()).getVisibility() == View.VISIBLE;
    }

    public void showBigAvatar() {
        ((ViewGroup)bigAvatarView.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the big-avatar overlay; the header info itself is left as is.
     */
    public void hideInfo() {
        ((ViewGroup)bigAvatarView.getParent()).setVisibility(View.GONE);
    }

    /**
     * Draws the follower count as two differently styled lines: text before the newline gets size1
     * and the info colour, the rest gets size2. The string must contain a newline, otherwise
     * indexOf gives -1 and setSpan throws. bindProfile repeats this pattern for tracks and
     * follows.
     */
    private void updateFollowedCount() {
        String text = getString(R.string.profileFollowedCount2, NeteaseMusicUtils.formatCount(profile.getFolloweds()));
        SpannableString str = new SpannableString(text);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize1), null, null), 0,
                        text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.profileInfoTextColor)), 0,
                        text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize2), null, null),
                        text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) infoView.findViewById(R.id.followedCount)).setText(str);
    }

    /**
     * Maps a birth time in milliseconds to an entry of the constellations array.
     * constellationDays[m] is the day in month m from which entry m applies, and dates before it
     * belong to entry m-1. Example: 10 March gives MONTH 2, and 10 < 21, so index 1. 5 January
     * gives index -1, which wraps to the last entry. Calendar.getInstance uses the device's
     * default time zone.
     */
    private String getConstellation(long birth) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birth);
        int index = c.get(Calendar.MONTH);
        if (c.get(Calendar.DAY_OF_MONTH) < constellationDays[index]) {
            index--;
        }
        String[] constellations = NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.constellations);
        return index >= 0 ? constellations[index] : constellations[constellations.length - 1];
    }

    /**
     * Redraws the whole header from profile and snsBindings; it runs after page-1 data arrives, on
     * reload and on updates. Besides setting views it may change headerMaxHeight and starts an
     * image fetch when the background URL differs from the one shown.
     */
    private void bindProfile() {
        getActivity().setTitle(profile.getNickname());
        faceImage.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
        // Without an avatar URL no listener is installed here. The click handler re-checks the URL
        // because profile can be replaced before the tap.
        if (StringUtils.isBlank(profile.getAvatarUrl())) {
            infoView.setClickable(false);
        } else {
            faceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profile != null && !StringUtils.isBlank(profile.getAvatarUrl())) {
                        FrescoImageHelper.setImage(bigAvatarView,
                                ImageUrlUtils.getThumbnailUrlNoQuality(profile.getAvatarUrl(), screenWidth, screenWidth));
                        showBigAvatar();
                    }
                }
            });
        }
        // The overlay's second child is shown only when the signed-in user is viewing their own
        // profile.
        if (SessionManager.getInstance().getUserId() == profile.getUserId()) {
            ((ViewGroup)bigAvatarView.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            ((ViewGroup)bigAvatarView.getParent()).getChildAt(1).setVisibility(View.GONE);
        }
        // With an alias set, the name reads as the alias followed by the nickname in full-width
        // parentheses.
        String nickName = StringUtils.isNotBlank(profile.getAlias()) ? profile.getAlias() + "（" + profile.getNickname() + "）" :
                profile.getNickname();
        nicknameView.setText(nickName);
        levelView.setText(String.valueOf(profile.getLevel()));
        levelView.setVisibility(View.VISIBLE);
        boolean auth = profile.getAuthStatus() == Profile.AUTHSTATUS.V;
        boolean expert = profile.isExpert();
        boolean artist = profile.getUserType() == Profile.USERTYPE.MUSICIAN;
        // Musician accounts always show the fixed musician label, even when they have their own
        // description.
        if (artist) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(getString(R.string.neteaseMusicisian));
        } else if (StringUtils.isBlank(profile.getDesc())) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(profile.getDesc());
            descView.setVisibility(View.VISIBLE);
        }
        // Gender maps to an icon resource; unknown gender passes resource id 0 instead of an icon.
        Drawable genderDrawable = VipIconHelper.loadDrawable
                (profile.getGender() == Profile.GENDER.UNKNOWN ? 0 : profile.getGender() == Profile.GENDER.FEMALE ? R.drawable.profile_icn_girl : R.drawable.profile_icn_boy);
        Drawable vipDrawable = VipIconHelper.getVipDrawable(profile.getVipType(), nicknameView, true);
        NicknameDrawable nicknameDrawable;
        // Experts get an extra badge ahead of the VIP and gender icons, plus a tag line with at
        // most three expert tags. The badge resource is chosen only for verified accounts;
        // otherwise 0 is passed.
        if (expert) {
            Drawable expertDrawable = VipIconHelper.loadDrawable(auth ? R.drawable.icn_daren_45 : 0);
            nicknameDrawable = new NicknameDrawable(getActivity(), expertDrawable, vipDrawable, genderDrawable);
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(getString(R.string.expertDesc, StringUtils.join(profile.getExpertTags().size() > 3 ?
                    profile.getExpertTags().subList(0, 3) : profile.getExpertTags(), "、")));
        } else {
            nicknameDrawable = new NicknameDrawable(getActivity(), vipDrawable, genderDrawable);
            tagView.setVisibility(View.GONE);
        }
        nicknameView.setCompoundDrawablesWithIntrinsicBounds(null, null, nicknameDrawable, null);
        // Touches on the nickname open the membership page only for VIP pro users; for everyone
        // else this callback returns false and does not handle the event.
        nicknameView.setOnTouchListener(new NicknameDrawable.NicknameTouchListener(nicknameView) {
            @Override
            public boolean onTouch(MotionEvent event) {
                if (profile.isVipPro()) {
                    LogWriter.logEvent("m1113");
                    EmbedBrowserActivity.startWithShareTarget(getActivity(), ApiRequest.memberUrl);
                    return true;
                }
                return false;
            }
        });
        // The location line combines province, city, birthday and constellation. For example,
        // province P, city C and a birthday give "P C, <birthday> <sign>". With only a birthday it
        // shows that alone, and with neither the view is hidden.
        String province = ProvinceCityLoader.getInstance(getActivity()).getNameById(profile.getProvince());
        String birthday = NeteaseMusicUtils.formatBirthday(profile.getBirthday());
        if (StringUtils.isNotBlank(birthday)) {
            birthday += " " + getConstellation(profile.getBirthday());
        }
        String location = null;
        if (!StringUtils.isBlank(province)) {
            location = province + " " + ProvinceCityLoader.getInstance(getActivity()).getCityNameInProvince(profile.getProvince(), profile.getCity());
            if (!StringUtils.isBlank(birthday)) {
                location += ", " + birthday;
            }
        } else if (!StringUtils.isBlank(birthday)) {
            location = birthday;
        }
        ((TextView)otherInfoView.findViewById(R.id.location)).setText(location);
        ((TextView)otherInfoView.findViewById(R.id.location)).setVisibility(StringUtils.isBlank(province) && StringUtils.isBlank(birthday) ?
                View.GONE : View.VISIBLE);

        if (StringUtils.isBlank(profile.getSignature())) {
            signView.setText(R.string.profileNoSign);
        } else {
            signView.setText(profile.getSignature());
        }
        // Signatures of 80 characters or more shrink from 12sp to 9sp; on screens of density 2 or
        // higher they also get 2dp of extra line spacing.
        boolean longSign = profile.getSignature() != null && profile.getSignature().length() >= 80;
        signView.setTextSize(TypedValue.COMPLEX_UNIT_SP, longSign ? 9 : 12);
        float textLineSpace = !longSign ? 0f : getResources().getDisplayMetrics().density >= 2 ? 2f : 0f;
        signView.setLineSpacing(NeteaseMusicUtils.dp2px(textLineSpace), 1);
        updateFollowButton(profile.isFollowing());
        // The artist button appears only when the profile is linked to a positive artist id.
        infoView.findViewById(R.id.viewArtistBtn).setVisibility(profile.getArtistId() > 0 ? View.VISIBLE : View.GONE);

        String text = getString(R.string.profileTrackCount2, profile.getTrackCount());
        SpannableString str = new SpannableString(text);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize1), null, null), 0,
                text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.profileInfoTextColor)), 0,
                text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize2), null, null),
                text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)infoView.findViewById(R.id.trackCount)).setText(str);
        
        text = getString(R.string.profileFollowingCount2, profile.getFollows());
        str = new SpannableString(text);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize1), null, null), 0,
                text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.profileInfoTextColor)), 0,
                text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(R.dimen.profileInfoSize2), null, null),
                text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)infoView.findViewById(R.id.followingCount)).setText(str);

        updateFollowedCount();

        // Without a background URL the header cannot grow beyond its collapsed height.
        if (StringUtils.isBlank(profile.getProfileBgUrl())) {
            headerMaxHeight = headerMinHeight;
        } else {
            // The switcher's tag holds the URL currently shown, so the same background is not
            // fetched and faded in again on every rebind. The tag is set only once the bitmap
            // arrives.
            if (!profile.getProfileBgUrl().equals(backgroundSwitcher.getTag())) {
                FrescoImageHelper.checkImageCached(ImageUrlUtils.getThumbnailUrlNoQuality(profile.getProfileBgUrl(),
                        getResources().getDisplayMetrics().widthPixels, getMaxPreviewHeight()),
                        new FrescoImageHelper.LifecycleImageListener(this) {
                    @Override
                    public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory,
                            ExecutorSupplier executorSupplier) {
                        backgroundSwitcher.setTag(profile.getProfileBgUrl());
                        // scaleBackground recomputes headerMaxHeight from the bitmap's aspect
                        // ratio before the image is shown; the unscaled bitmap goes to the
                        // activity for its blurred backdrop.
                        backgroundSwitcher.setImageDrawable(new BitmapDrawable(getResources(), scaleBackground(bitmap)));
                        ((ProfileActivity)getActivity()).applyBlurredBackground(bitmap);

                    }
                });
            }
        }

        // Keys 2 and 3 of snsBindings drive the two link buttons; when neither is bound, their row
        // is hidden and the title gets the not-bound suffix.
        boolean hasOtherBindings = false;
        if (snsBindings.get(2) != null) {
            ((ImageView)otherInfoView.findViewById(R.id.sinaBtn)).setVisibility(View.VISIBLE);
            hasOtherBindings = true;
        } else {
            ((ImageView)otherInfoView.findViewById(R.id.sinaBtn)).setVisibility(View.GONE);
        }
        if (snsBindings.get(3) != null) {
            ((ImageView)otherInfoView.findViewById(R.id.doubanBtn)).setVisibility(View.VISIBLE);
            hasOtherBindings = true;
        } else {
            ((ImageView)otherInfoView.findViewById(R.id.doubanBtn)).setVisibility(View.GONE);
        }
        if (!hasOtherBindings) {
            ((ViewGroup)otherInfoView.findViewById(R.id.doubanBtn).getParent()).setVisibility(View.GONE);
            ((TextView)otherInfoView.findViewById(R.id.profileSnsTitle)).setText(getString(R.string.profileSns) + " " +
                    getString(R.string.profileSnsNotBind));
        } else {
            ((ViewGroup)otherInfoView.findViewById(R.id.doubanBtn).getParent()).setVisibility(View.VISIBLE);
            ((TextView)otherInfoView.findViewById(R.id.profileSnsTitle)).setText(getString(R.string.profileSns));
        }
    }

    /**
     * Chooses one of three button states. One's own profile shows edit, and a blacklisted user
     * shows remove-from-blacklist. Anyone else gets follow, mutual or unfollow with the mail
     * button beside it. The followed argument only picks among those last three; the own-profile
     * and blacklist checks read profile directly.
     */
    private void updateFollowButton(boolean followed) {
        followButton.setVisibility(View.VISIBLE);
        mailButton.setVisibility(View.GONE);
        if (SessionManager.getInstance().getUserId() == profile.getUserId()) {
            followButton.setText(R.string.profileEdit);
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_edit, 0, 0, 0);
            followButton.setBackgroundResource(R.drawable.header_action_bg);
        } else if (profile.isInBlacklist()) {
            followButton.setText(R.string.removeFromBlacklist);
            followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_black, 0, 0, 0);
            followButton.setBackgroundResource(R.drawable.header_action_bg);
        } else {
            mailButton.setVisibility(View.VISIBLE);
            // Only in this state do the two buttons sit side by side, so the follow button gets
            // the left-half background and both get asymmetric padding.
            followButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_btn_alpha_left,
                    R.drawable.profile_btn_alpha_left_prs, -1, -1));
            if (!followed) {
                followButton.setText(R.string.follow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_add, 0, 0, 0);
            } else if (profile.isMutual()) {
                followButton.setText(R.string.mutualFollow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_both, 0, 0, 0);
            } else {
                followButton.setText(R.string.defollow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_btn_icn_check, 0, 0, 0);
            }
            followButton.setPadding(NeteaseMusicUtils.dp2px(11), 0, NeteaseMusicUtils.dp2px(7), 0);
            mailButton.setPadding(NeteaseMusicUtils.dp2px(7), 0, NeteaseMusicUtils.dp2px(10), 0);
        }
        // The night theme dims the background to alpha 153 of 255 and tints the left compound
        // icon; mutate keeps the alpha change off other users of the same drawable.
        if (getThemeManager().isNightTheme()) {
            followButton.getBackground().mutate().setAlpha(153);
            ThemeHelper.tintDrawable(followButton.getCompoundDrawables()[0], 0xffadaeb3);
        }
    }

    /**
     * Returns the bitmap unchanged and sets headerMaxHeight to the height the image would have at
     * screen width, capped at getMaxPreviewHeight. Example: a 1080-pixel screen and a 720x480
     * image give 1080/720*480 = 720. If the activity is gone or finishing, or the bitmap is null
     * or recycled, it returns null and leaves headerMaxHeight alone.
     */
    private Bitmap scaleBackground(Bitmap bitmap) {
        if (getActivity() != null && !getActivity().isFinishing() && bitmap != null && !bitmap.isRecycled()) {
            headerMaxHeight = Math.min(getMaxPreviewHeight(), (int)(screenWidth * 1.0 / bitmap.getWidth() * bitmap.getHeight()));
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blacklistReceiver);
    }

    /**
     * Cancels pending upload, list-load and follow requests and stops a follow spinner that may
     * still be animating in the button.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        listView.cancelLoad();
        if (followTask != null) {
            followTask.cancel(true);
        }
        if (followButton != null && followButton.getCompoundDrawables()[0] instanceof Animatable) {
            ((Animatable)followButton.getCompoundDrawables()[0]).stop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Extra items appear only when the activity's bindViews returns false and the profile
        // belongs to another user who is not whitelisted. Item 1 toggles the blacklist, item 2
        // reports the user, and item 3, added only while following, opens the alias screen. Item
        // 3's order of 0 lists it first.
        if (!isActivityGone()) {
            if (!((ProfileActivity) getActivity()).bindViews()) {
                if (profile != null && profile.getUserId() != SessionManager.getInstance().getUserId() &&
                        !AntiSpam.isWhitelisted(profile.getUserId())) {
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 1, profile.isInBlacklist() ?
                            R.string.removeFromBlacklist : R.string.addToBlacklist).setIcon(R.drawable.actionbar_menu_icn_black),
                            MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, 2, R.string.report).setIcon(R.drawable.actionbar_menu_icn_report),
                            MenuItem.SHOW_AS_ACTION_NEVER);
                    if (profile.isFollowing()) {
                        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, 0, R.string.comments)
                                .setIcon(R.drawable.actionbar_menu_icn_alias), MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        BaseActivity activity = (BaseActivity)getActivity();
        if (id == 1) {
            // Each action needs a logged-in user; without one the login screen opens and the item
            // counts as handled.
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.start(activity);
                return true;
            } else {
                // BlacklistTask's second argument is -1 to remove and 1 to add; this method does
                // not change profile itself.
                if (profile.isInBlacklist()) {
                    LogWriter.logEvent("n183");
                    new BlacklistTask(activity, -1, true, null).doExecute(new Long[]{profile.getUserId()});
                } else {
                    LogWriter.logEvent("n182");
                    new BlacklistTask(activity, 1, true, null).doExecute(new Long[]{profile.getUserId()});
                }
            }
        } else if (id == 2) {
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.start(activity);
                return true;
            } else {
                ReportDialog.reportUser(activity, profile.getUserId());
            }
        } else if (id == 3) {
            LogWriter.logEvent("m11d");
            if (NeteaseMusicUtils.needLogin()) {
                LoginActivity.start(activity);
                return true;
            } else {
                SetAliasActivity.start(activity, profile);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the header and list and installs all their listeners, and loadData fills them
        // later. setHasOptionsMenu lets onCreateOptionsMenu add the profile items.
        setHasOptionsMenu(true);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initBaseViews(view);
        // The big-avatar overlay is added to the activity's content root rather than to this
        // fragment's view, so it covers the whole screen. Its image height is set to the screen
        // width to give a square picture.
        View bigAvatarLayout = LayoutInflater.from(getActivity()).inflate(R.layout.profile_bigavatar, null);
        ((ViewGroup)getActivity().findViewById(android.R.id.content)).addView(bigAvatarLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        bigAvatarView = (NeteaseMusicSimpleDraweeView) bigAvatarLayout.findViewById(R.id.bigAvatarImg);
        bigAvatarView.getLayoutParams().height = screenWidth;
        bigAvatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfo();
            }
        });
        TextView profileChangeAvatarBtn = (TextView)bigAvatarLayout.findViewById(R.id.changeAvatarBtn);
        profileChangeAvatarBtn.setTextColor(NeteaseMusicUtils.createAlphaColorStateList(getActivity(),
                isNightMode() ? R.color.nightY3 : R.color.theme_color_fff, 0x32));
        // Choosing a new avatar sets pickTarget to 1, so onImageObtained rotates and crops the
        // image instead of treating it as a background.
        profileChangeAvatarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("m151");
                pickTarget = 1;
                showImageSourceDialog(R.string.pleaseChangeAvatar);
                hideInfo();
            }
        });

        // Collapsed height is the background strip height plus the action bar height, with the
        // status bar added on KitKat and later.
        int minHeight = getResources().getDimensionPixelSize(R.dimen.profileBgHeight) + NeteaseMusicUtils.getActionBarHeight(getActivity());
        headerMinHeight = minHeight + (DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarHeight(getActivity()) : 0);
        headerMaxHeight = getMaxPreviewHeight();
        //config header and list
        titleHeader = view.findViewById(R.id.coverTitleHeader);
        titleHeader.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.sectionHeight)));
        listView = (PinnedHeaderListView)view.findViewById(R.id.profileList);
        listView.setPinnedHeaderView(titleHeader);
        infoView = getActivity().getLayoutInflater().inflate(R.layout.profile_info, null);
        // Both header pages are exactly one screen wide, which the paging code below relies on
        // when it scrolls to 0 or to screenWidth.
        infoView.findViewById(R.id.profileInfo).getLayoutParams().width = screenWidth;
        infoView.findViewById(R.id.profileOtherInfo).getLayoutParams().width = screenWidth;
        infoView.findViewById(R.id.trackCount).setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_tab_bg,
                R.drawable.profile_tab_bg_prs, -1, -1));
        infoView.findViewById(R.id.followedCount).setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_tab_bg,
                R.drawable.profile_tab_bg_prs, -1, -1));
        infoView.findViewById(R.id.followingCount).setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_tab_bg,
                R.drawable.profile_tab_bg_prs, -1, -1));
        infoView.findViewById(R.id.viewArtistBtn).setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_tab_bg,
                R.drawable.profile_tab_bg_prs, -1, -1));
        faceImage = (VFaceImage) infoView.findViewById(R.id.userFaceImage);
        faceImage.setCircleColor(Color.WHITE);
        faceImage.setBorderWidth(NeteaseMusicUtils.dp2px(1.3333334f));
        infoMask = infoView.findViewById(R.id.profileInfoMask);
        infoScroll = (ProfileHorizontalScrollView)infoView.findViewById(R.id.profileInfoScrollView);
        // Darkens the header as it pages: alpha = scrollX*255/screenWidth/2, shifted into the top
        // byte of a black colour. Example: on a 1080-pixel screen, scrollX 1080 gives 127 (about
        // half opacity) and scrollX 540 gives 63.
        infoScroll.setOnScrolledListener(new ProfileHorizontalScrollView.OnScrolledListener() {
            @Override
            public void onScrolled(int scrollX) {
                infoMask.setBackgroundColor
                        ((int)(scrollX * 1.0f * 255 / screenWidth / 2) << 24);
            }
        });
        // Handles two-page snapping and the tap-to-change-background gesture on the horizontal
        // header scroller.
        infoScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        // A pending tap starts only on one's own profile.
                        if (profile != null && SessionManager.getInstance().getUserId() == profile.getUserId()) {
                            ownTouchPending = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving more than 10 pixels in either direction turns the touch from a
                        // tap into a drag.
                        if (Math.abs(event.getX() - touchStartX) > 10 || Math.abs(event.getY() - touchStartY) > 10) {
                                ownTouchPending = false;
                        }

                        // A horizontal move of more than 10 pixels stops parents from intercepting
                        // the gesture, so vertical list scrolling cannot take over a page swipe.
                        if (Math.abs(event.getX() - touchStartX) > 10) {
                            infoScroll.requestDisallowInterceptTouchEvent(true);
                        }
                       break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A cancelled gesture clears the pending tap without opening the picker;
                        // only a real up does.
                        boolean doChangeCover = ownTouchPending;
                        ownTouchPending = false;
                        if (doChangeCover && event.getAction() == MotionEvent.ACTION_UP) {
                            // The tap counts only while the first page is mostly in view, with
                            // scrollX below half the width.
                            if (infoScroll.getScrollX() < screenWidth / 2) {
                                LogWriter.logEvent("m152");
                                pickTarget = 2;
                                showImageSourceDialog(R.string.pleaseChangeBg);
                                return true;
                            }
                        }
                        // Snaps to a page. A swipe longer than a fifth of the screen goes to the
                        // page in that direction, and a shorter one returns to the page it came
                        // from. Example on a 1080-pixel screen: the threshold is 216, so a
                        // 300-pixel right swipe goes to page 0, and a 100-pixel one snaps back to
                        // page 1 if the view was scrolled.
                        int targetPage = -1;
                        infoScroll.requestDisallowInterceptTouchEvent(false);
                        if (event.getX() > touchStartX) {
                            if (event.getX() - touchStartX > screenWidth / 5) {
                                infoScroll.smoothScrollTo(0, 0);
                                targetPage = 0;
                                LogWriter.logEvent("m111");
                            } else if (infoScroll.getScrollX() > 0) {
                                infoScroll.smoothScrollTo(screenWidth, 0);
                                targetPage = 1;
                                LogWriter.logEvent("m111");
                            }
                        } else {
                            if (touchStartX - event.getX() > screenWidth / 5) {
                                infoScroll.smoothScrollTo(screenWidth, 0);
                                targetPage = 1;
                                LogWriter.logEvent("m111");
                            } else if (infoScroll.getScrollX() > 0 && infoScroll.getScrollX() < screenWidth) {
                                infoScroll.smoothScrollTo(0, 0);
                                targetPage = 0;
                                LogWriter.logEvent("m111");
                            }
                        }
                        if (targetPage != -1) {
                            updateDots(targetPage);
                        }
                        // Returning true means the scroller's own onTouchEvent never sees this up,
                        // so its fling does not run and only the smooth scroll above decides the
                        // final position.
                        return true;
                }
                return false;
            }
        });
        // The header container starts collapsed; the list touch listener later changes its height
        // between headerMinHeight and headerMaxHeight.
        infoContainer = infoView.findViewById(R.id.profileInfoContainer);
        infoContainer.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, headerMinHeight
        ));
        descView = (TextView)infoView.findViewById(R.id.desc);
        nicknameView = (TextView)infoView.findViewById(R.id.nickname);
        levelView = (TextView)infoView.findViewById(R.id.level);
        tagView = (TextView)infoView.findViewById(R.id.tag);
        mailButton = infoView.findViewById(R.id.mailBtn);
        mailButton.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.profile_btn_alpha_right,
                R.drawable.profile_btn_alpha_right_prs, -1, -1));
        otherInfoView = infoView.findViewById(R.id.profileOtherInfo);
        signView = (TextView) otherInfoView.findViewById(R.id.sign);
        updateDots(0);
        if (getThemeManager().isNightTheme()) {
            mailButton.getBackground().mutate().setAlpha(153);
            ThemeHelper.tintDrawable(((ImageView)mailButton).getDrawable(), 0xffadaeb3);
            ThemeHelper.tintDrawable(levelView.getBackground(), 0xffadaeb3);
        }
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user id of 0 means the profile bundle has not arrived yet.
                if (profile == null || profile.getUserId() == 0) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loading);
                } else {
                    LogWriter.logEvent("m121");
                    if (!PlaybackDialogs.checkLoginRequired(getActivity())) {
                        PrivateMsgDetailActivity.start(getActivity(), profile);
                    }
                }
            }
        });
        followButton = (TextView) infoView.findViewById(R.id.followBtn);
        // Kept in a field so that toggleFollow can detach it during a request and put it back
        // afterwards; loadData also restores it.
        followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NeteaseMusicUtils.needLogin()) {
                    LoginActivity.start(getActivity());
                    return;
                }
                if (profile == null) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loadingWait);
                    return;
                }
                if (profile.getUserId() == SessionManager.getInstance().getUserId()) {
                    LogWriter.logEvent("m119");
                    ProfileModifyActivity.start(getActivity());
                    return;
                }

                // For a blacklisted user the button means remove from blacklist, so
                // toggleFollow(false) runs the blacklist task instead of a follow.
                if (profile.isInBlacklist()) {
                    toggleFollow(false);
                } else {
                    if (!profile.isFollowing()) {
                        LogWriter.logEvent("m112");
                    } else {
                        LogWriter.logEvent("m122");
                    }
                    toggleFollow(true);
                }
            }
        };
        loadingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackDialogs.showToastRes(getActivity(), R.string.loadingWait);
            }
        };
        followButton.setOnClickListener(followClickListener);
        infoView.findViewById(R.id.viewArtistBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("m161");
                if (profile.getArtistId() <= 0) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.artistCantFind);
                } else {
                    ArtistActivity.start(getActivity(), profile.getArtistId());
                }
            }
        });
        infoView.findViewById(R.id.trackCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("m114");
                UserTrackActivity.start(getActivity(), userId, UserTrackFragment.TYPE_NORMAL);
            }
        });
        infoView.findViewById(R.id.followedCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("m116");
                // userId may still be 0 while a nickname lookup is pending, so the profile's id is
                // used instead. The follower count passes type 1 and the following count type 2.
                RelativePeopleActivity.startWithUserId(getActivity(), 1,
                        userId != 0 ? userId : profile.getUserId());
            }
        });
        infoView.findViewById(R.id.followingCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("m115");
                RelativePeopleActivity.startWithUserId(getActivity(), 2,
                        userId != 0 ? userId : profile.getUserId());
            }
        });
        listView.addHeaderView(infoView);

        listView.addEmptyToast();
        assignEmptyToast(listView.getEmptyToast());
        listView.getEmptyToast().setText(R.string.loadFailClick);

        //config social indicators
        NeteaseMusicSimpleDraweeView sinaBtn = ((NeteaseMusicSimpleDraweeView) otherInfoView.findViewById(R.id.sinaBtn));
        NeteaseMusicSimpleDraweeView doubanBtn = (NeteaseMusicSimpleDraweeView) otherInfoView.findViewById(R.id.doubanBtn);
        sinaBtn.setImageURI("res:///" + R.drawable.avatar_icn_sina);
        doubanBtn.setImageURI("res:///" + R.drawable.avatar_icn_douban);
        sinaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are hidden when unbound, but the click still checks the binding
                // because a reload can replace snsBindings.
                if (snsBindings.get(2) != null) {
                    openSnsPage(2);
                }
            }
        });
        doubanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snsBindings.get(3) != null) {
                    openSnsPage(3);
                }
            }
        });

        listView.addLoadingFooter();
        final ProfileListAdapter adapter = new ProfileListAdapter(getActivity());
        listView.setAdapter(adapter);
        backgroundSwitcher = (ImageSwitcher) infoView.findViewById(R.id.profileBackgroundImg);
        // Each view the switcher creates fills the switcher's size with centre-crop scaling; the
        // switcher keeps two such views and cross-fades between them.
        backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                NeteaseMusicSimpleDraweeView mImageView = new NeteaseMusicSimpleDraweeView(getActivity(), null);
                mImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(backgroundSwitcher.getLayoutParams().width,
                        backgroundSwitcher.getLayoutParams().height));
                return mImageView;
            }
        });

        backgroundSwitcher.setInAnimation(getActivity(), android.R.anim.fade_in);
        backgroundSwitcher.setOutAnimation(getActivity(), android.R.anim.fade_out);

        // Drives the collapsible header while the list is at its top. Dragging down grows
        // infoContainer up to headerMaxHeight, dragging up shrinks it to headerMinHeight, and
        // releasing animates it back to the collapsed height. Returning true consumes a move while
        // the header is still resizing, and false lets the list scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the header row has scrolled off, the list handles touches on its own.
                if (listView.getFirstVisiblePosition() != 0) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float y = event.getY();
                        // A move with no recorded down (dragY is reset to 0 on up) only sets the
                        // baseline, so the first delta is not measured from 0.
                        if (dragY == 0) {
                            dragY = y;
                            return false;
                        }
                        int deltaY = (int) (y - dragY);
                        dragY = y;
                        // Growing only starts while the header row is flush with the list top.
                        // Example: a drag of 30 on a 600-pixel header with a maximum of 620 is
                        // clamped to 620, and the move then falls through to the list.
                        if (deltaY > 0) {
                            //drag down
                            if (infoContainer.getLayoutParams().height <= headerMaxHeight &&
                                    listView.getChildAt(0).getTop() == 0) {
                                // A downward drag re-arms the handover below.
                                headerSnapped = false;
                                infoContainer.getLayoutParams().height += deltaY;
                                if (infoContainer.getLayoutParams().height > headerMaxHeight) {
                                    infoContainer.getLayoutParams().height = headerMaxHeight;
                                }
                                infoContainer.requestLayout();
                                if (followButton.getVisibility() == View.VISIBLE && profile != null) {
                                }
                                if (infoContainer.getLayoutParams().height < headerMaxHeight) {
                                    return true;
                                }
                            }
                        } else {
                            // Shrinking takes priority over list scrolling until the header
                            // reaches its minimum.
                            if (infoContainer.getLayoutParams().height >= headerMinHeight) {
                                //drag up
                                infoContainer.getLayoutParams().height += deltaY;
                                if (infoContainer.getLayoutParams().height < headerMinHeight) {
                                    infoContainer.getLayoutParams().height = headerMinHeight;
                                }
                                infoContainer.requestLayout();
                                if (infoContainer.getLayoutParams().height > headerMinHeight) {
                                    return true;
                                }
                            }
                            // When the header sits at its minimum during an upward drag, a
                            // synthetic cancel and then a down restart the gesture, so the list
                            // treats the rest of the drag as a fresh scroll. headerSnapped stops
                            // this from repeating on every later move.
                            if (!headerSnapped && listView.getChildAt(0).getTop() == 0 && infoContainer.getLayoutParams().height
                                    == headerMinHeight) {
                                // restart the gesture so the list takes over scrolling
                                MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 1);
                                listView.dispatchTouchEvent(cancelEvent);

                                MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 1);
                                listView.dispatchTouchEvent(downEvent);
                                headerSnapped = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Reset so the first move of the next gesture sets a new baseline.
                        dragY = 0f;
                        // Any expansion springs back to the collapsed height over 300 ms.
                        if (infoContainer.getLayoutParams().height > headerMinHeight) {
                            HeightAnimations.HeightAnimation animation =
                                    HeightAnimations.createHeightAnimation(infoContainer, 300, headerMinHeight);
                            infoContainer.startAnimation(animation);
                        }
                        if (followButton.getVisibility() == View.VISIBLE && profile != null) {
                        }
                        break;
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll callbacks can arrive after the fragment has left its activity; they are
                // ignored then.
                if (isActivityGone() || !isAdded()) {
                    return;
                }
                if (firstVisibleItem == 0) {
                    int actionbarHeight = DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getActionBarHeightWithStatusBar(getActivity())
                            : NeteaseMusicUtils.getActionBarHeight(getActivity());
                    int headerTop = absListView.getChildAt(0).getTop();
                    // Parallax progress runs from 0 to 1 as the header row scrolls up by
                    // headerMinHeight minus the action bar height. Example: a minimum of 600, an
                    // action bar of 200 and a top of -200 give 0.5, and anything past 400 is
                    // capped at 1. The activity also gets the header's height and its visible
                    // bottom edge.
                    float topDelta = -headerTop * 1.0f / (headerMinHeight - actionbarHeight);
                    int realHeight = infoContainer.getLayoutParams().height;
                    ((ProfileActivity)getActivity()).updateParallax(topDelta > 1 ? 1 : topDelta, realHeight, realHeight + headerTop);
                }
                // The title shows the nickname only once the header has scrolled out of view.
                getActivity().setTitle(firstVisibleItem >= 1 ? profile.getNickname() : null);
            }
        });
        listView.setDataLoader(new PagerListView.DataLoader() {
            @Override
            public void onDataLoaded(PagerListView pagerListView, List list) {
                // Page 1 carries the bundle stashed by fetchList. It is applied before the
                // playlists, so bindProfile sees the new profile and bindings.
                if (page == 1) {
                    ((ProfileListAdapter) listView.getRealAdapter()).setCounts((int[]) pendingData.get(0));
                    profile = (Profile) pendingData.get(1);
                    snsBindings = (SparseArray<String>) pendingData.get(2);

                    // The topic and radio section titles include their counts and are empty when a
                    // list is empty.
                    List<Topic> topics = (List<Topic>) pendingData.get(4);
                    ((ProfileListAdapter) listView.getRealAdapter()).setTopicTitle(topics.size() > 0 ?
                            getString(R.string.profileSubjectTitle, topics.size()) : "");
                    ((ProfileListAdapter) listView.getRealAdapter()).addTopics(topics);
                    radios = (List<Radio>) pendingData.get(3);
                    ((ProfileListAdapter) listView.getRealAdapter()).setRadioTitle(radios.size() > 0 ?
                            getString(R.string.profileRadioTitle, radios.size()) : "");
                    ((ProfileListAdapter) listView.getRealAdapter()).addRadios(radios);

                    pendingData.clear();
                    ((ProfileActivity)getActivity()).refreshOptionsMenu(profile);
                    bindProfile();
                }

                // Playlists created by the shown user go to addSubscribedPlayLists and all others
                // to addBookedPlayLists. The synthetic first-page entry has the profile as its
                // creator, so it lands in the first group.
                List<PlayList> subscribePlaylists = new ArrayList<PlayList>();
                List<PlayList> bookedPlaylists = new ArrayList<PlayList>();
                for (int i = 0; i < list.size(); i++) {
                    PlayList playList = (PlayList) list.get(i);
                    // The special star playlist is renamed when it belongs to the signed-in user.
                    if (playList.getSpecialType() == PlayList.SPECIAL_TYPE_STAR) {
                        if (playList.getCreateUser().getUserId() == SessionManager.getInstance().getUserId()) {
                            playList.setName(getString(R.string.iStarMusic));
                        }
                    }

                    if (playList.getCreateUser().getUserId() == userId) {
                        subscribePlaylists.add(playList);
                    } else{
                        bookedPlaylists.add(playList);
                    }
                }

                adapter.addSubscribedPlayLists(subscribePlaylists);
                adapter.addBookedPlayLists(bookedPlaylists);
                adapter.notifyDataSetChanged();
                // pageValue was filled by the same fetchList call, so its hasMore flag matches
                // this page.
                if (!pageValue.isHasMore()) {
                    listView.markNoMoreData();
                }
                // Advances only after a successful load; onLoadError leaves page unchanged.
                page++;
            }

            @Override
            public List fetchList() {
                // Resolves a nickname to an id first. A missing entry or a non-positive id throws
                // UserNotFoundException, which onLoadError turns into a not-found toast before
                // closing the activity.
                if (userId <= 0) {
                    List<String> names = new ArrayList<String>();
                    names.add(nicknameKey);
                    Map<String, Long> idMap = ApiClient.getInstance().getUserIdsByNicknames(names);
                    if (idMap == null || !idMap.containsKey(nicknameKey)) {
                        throw new UserNotFoundException();
                    }
                    userId = idMap.get(nicknameKey);
                    if (userId <= 0) {
                        throw new UserNotFoundException();
                    }
                }
                // The offset is pageSize*(page-1), so page 3 with a size of 10 starts at 20.
                List<PlayList> list = ApiClient.getInstance().getPlaylists(userId, pageSize, pageSize * (page - 1), pageValue);
                if (page == 1) {
                    // Page 1 also fetches counts, the profile, bindings, radios and topics in one
                    // call and stores them in pendingData for onDataLoaded to apply.
                    pendingData.clear();

                    int[] counts = new int[5];
                    // getObjectList fills counts in place; counts[4] is used below as the play
                    // count of the synthetic playlist.
                    List<Object> objects = ApiClient.getInstance().getObjectList(userId, 5, 0, counts);
                    Profile profile = (Profile) objects.get(0);
                    pendingData.put(0, counts);
                    pendingData.put(1, profile);
                    pendingData.put(2, objects.get(1));
                    pendingData.put(3, objects.get(2));
                    // When viewing someone else, topics with a count of 0 are dropped before being
                    // stored.
                    if (SessionManager.getInstance().getUserId() != userId) {
                        Iterator<Topic> topicIterator;
                        for (topicIterator = ((List<Topic>)objects.get(3)).iterator(); topicIterator.hasNext();) {
                            if (topicIterator.next().getTopicCount() == 0) {
                                topicIterator.remove();
                            }
                        }
                    }
                    pendingData.put(4, objects.get(3));

                    // Prepends a synthetic playlist of special type 20, named with the user's
                    // nickname or "me", carrying the profile's listened songs and counts[4] as its
                    // play count.
                    PlayList playList = new PlayList();
                    playList.setName(getActivity().getString(R.string.playListListenRank, SessionManager.getInstance().getUserId() !=
                            profile.getUserId() ? profile.getNickname() : getString(R.string.me)));
                    playList.setCreateUser(profile);
                    playList.setSpecialType(20);
                    playList.setPlayCount(counts[4]);
                    list.add(0, playList);
                    list.get(0).setMusicCount(profile.getListernedSongs().size());
                    list.get(0).setMusics(profile.getListernedSongs());
                }
                return list;
            }

            @Override
            public void onLoadError(Throwable th) {
                // A user that is not found, or an API error with code 3, closes the page after a
                // toast. Any other failure shows a toast, plus the retry hint only when nothing
                // has loaded yet.
                if (th instanceof UserNotFoundException || th instanceof ApiException &&
                        ((ApiException)th).getCode() == 3) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.notFoundProfile);
                    getActivity().finish();
                } else {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                    if (listView.getRealAdapter().isEmpty()) {
                        listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                    }
                }
            }
        });
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blacklistReceiver,
                new IntentFilter("com.netease.cloudmusic.action.BLACKLIST_CHANGE"));
        return view;
    }

    /**
     * Opens the bound URL with ACTION_VIEW; if no app can handle it, a toast is shown instead of
     * letting the exception propagate.
     */
    private void openSnsPage(int type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(snsBindings.get(type)));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PlaybackDialogs.showToastText(getActivity(), getString(R.string.cannotopenbrowserorapp));
        }
    }

    /**
     * With follow=true it toggles the follow state; with follow=false it removes the blacklist.
     * Meanwhile a 16dp spinner replaces the button icon. The click listener is detached until the
     * callback runs, so repeated taps cannot start a second request.
     */
    private void toggleFollow(final boolean follow) {
        followButton.setOnClickListener(null);
        CustomThemeProgressBar.CustomThemeProgressDrawable drawable = CustomThemeProgressBar.getCustomThemeProgressBarSmallDrawable();
        drawable.setBounds(0, 0, NeteaseMusicUtils.dp2px(16), NeteaseMusicUtils.dp2px(16));
        followButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        drawable.start();
        final ProfileActivity activity = (ProfileActivity) getActivity();
        if (follow) {
            followTask = new FollowUserTask(activity, profile, new FollowUserTask.FollowCallback() {
                @Override
                public void onResult(boolean success) {
                    if (followButton.getCompoundDrawables()[0] instanceof Animatable) {
                        ((Animatable)followButton.getCompoundDrawables()[0]).stop();
                    }
                    followButton.setOnClickListener(followClickListener);
                    updateFollowButton(profile.isFollowing());
                    if (success) {
                        activity.refreshOptionsMenu(profile);
                        // The follower count moves by one toward the new state, +1 when now
                        // following and -1 otherwise, and never goes below 0. Example: 0 followers
                        // and an unfollow stay at 0.
                        profile.setFolloweds(profile.getFolloweds() + (profile.isFollowing() ? 1 : -1));
                        if (profile.getFolloweds() < 0) {
                            profile.setFolloweds(0);
                        }
                        updateFollowedCount();
                    }
                }
            });
            followTask.doExecute(new Long[]{profile.getUserId()});
        } else {
            LogWriter.logEvent("n183");
            // This callback only restores the click listener and stops the spinner; the button
            // text is not redrawn here.
            new BlacklistTask(activity, -1, false, new BlacklistTask.BlacklistCallback() {
                @Override
                public void onResult(int status) {
                    followButton.setOnClickListener(followClickListener);
                    if (followButton.getCompoundDrawables()[0] instanceof Animatable) {
                        ((Animatable)followButton.getCompoundDrawables()[0]).stop();
                    }
                }
            }).doExecute(new Long[]{profile.getUserId()});
        }
    }
    
    /**
     * Highlights the dot at pageIndex and resets the others; under the night theme only the
     * highlighted dot is tinted.
     */
    private void updateDots(int pageIndex) {
        ViewGroup dotLayout = (ViewGroup) infoView.findViewById(R.id.profileInfoDots);
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            if (i == pageIndex) {
                dotLayout.getChildAt(i).setBackgroundResource(R.drawable.dot_focused_profile);
                if (getThemeManager().isNightTheme()) {
                    ThemeHelper.tintDrawable(dotLayout.getChildAt(i).getBackground(), 0xffadaeb3);
                }
            } else {
                dotLayout.getChildAt(i).setBackgroundResource(R.drawable.dot_normal_profile);
            }
        }
    }

    /**
     * Clears everything tied to the previous user: header page, mask, overlay, list data, profile,
     * bindings, ids and expanded height. Then it returns true.
     */
    @Override
    public boolean shouldReload(Bundle data) {
        infoScroll.scrollTo(0, 0);
        infoMask.setBackgroundColor(0);
        updateDots(0);
        hideInfo();
        page = 1;
        listView.clearData();
        ((ProfileListAdapter)listView.getRealAdapter()).clearAll();
        // A blank profile with an empty nickname lets bindProfile run before any user is loaded.
        profile = new Profile();
        profile.setNickname("");
        snsBindings.clear();
        bindProfile();
        userId = 0;
        nicknameKey = null;
        headerMaxHeight = headerMinHeight;
        return true;
    }

    @Override
    public void loadData(Bundle data) {
        // The user comes, in order, from a serialized profile in the intent, a positive userId
        // extra, or a nickname in data. If none is present, a toast appears and the activity
        // finishes.
        profile = (Profile) getActivity().getIntent().getSerializableExtra("profile");
        if (profile == null) {
            userId = getActivity().getIntent().getLongExtra("userId", 0);
            if (userId <= 0) {
                nicknameKey = data.getString("nickname");
            }
        } else {
            userId = profile.getUserId();
        }
        if (userId <= 0 && TextUtils.isEmpty(nicknameKey)) {
            PlaybackDialogs.showToastRes(getActivity(), R.string.userCantFind);
            getActivity().finish();
        }
        levelView.setVisibility(View.GONE);

        // Clearing the tag forces bindProfile to fetch the background again. Dropping the
        // in-animation shows the placeholder banner without a fade, and the fade is restored right
        // after.
        backgroundSwitcher.setTag(null);
        backgroundSwitcher.setInAnimation(null);
        backgroundSwitcher.setImageResource(R.drawable.bg_banner);
        ((ProfileActivity)getActivity()).applyBlurredBackground
                (((BitmapDrawable)((ImageView)backgroundSwitcher.getCurrentView()).getDrawable()).getBitmap());
        ((ProfileActivity)getActivity()).updateParallax(0, headerMinHeight, headerMinHeight);
        backgroundSwitcher.setInAnimation(getActivity(), android.R.anim.fade_in);

        // The follow button stays invisible until bindProfile calls updateFollowButton.
        followButton.setVisibility(View.INVISIBLE);
        if (followButton.getCompoundDrawables()[0] instanceof Animatable) {
            ((Animatable)followButton.getCompoundDrawables()[0]).stop();
        }

        followButton.setOnClickListener(followClickListener);

        // A profile passed in the intent is shown straight away, before the network load. For
        // one's own profile with no school name, SchoolInfoTask fills the school in.
        if (profile != null) {
            bindProfile();
            if (SessionManager.getInstance().getUserId() == profile.getUserId()) {
                if (StringUtils.isBlank(profile.getSchoolName())) {
                    new SchoolInfoTask(getContext()).doExecute(new Profile[]{profile});
                }
            }
        } else {
            profile = new Profile();
            profile.setNickname("");
            infoView.findViewById(R.id.viewArtistBtn).setVisibility(View.GONE);
        }
        ((ProfileListAdapter)listView.getRealAdapter()).setCurrentUserId(userId);
        // Starts the pager's first fetchList and onDataLoaded cycle.
        listView.loadData();
    }

    /**
     * Uploads a new avatar as upload type 1, cancelling any earlier upload. On success the face
     * image reloads with the new URL, and the toast adds a points line only when points above 0
     * are reported.
     */
    @Override
    protected void onBitmapLoaded(Bitmap bitmap) {
        super.onBitmapLoaded(bitmap);
        if (bitmap != null) {
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
            uploadTask = new UploadImageTask(getActivity(), 1, new UploadImageTask.UploadCallback() {
                @Override
                public void onUploaded(String url, int point) {
                    boolean success;
                    int result;
                    if (!StringUtils.isBlank(url)) {
                        profile.setAvatarUrl(url);
                        success = true;
                        result = R.string.uploadAvatarSuccess;
                        faceImage.loadBadge(profile.getAuthStatus(), profile.getAvatarUrl(),
                                profile.getUserType());
                    } else {
                        success = false;
                        result = R.string.uploadAvatarFailed;
                    }
                    PlaybackDialogs.showToastText(getActivity(), getString(result) +
                            (success && point > 0 ? "\n" + getString(R.string.pointIncrease, point) : ""));
                }
            });
            uploadTask.doExecute(bitmap);
        }
    }

    /**
     * Branches on pickTarget, which the avatar button sets to 1 and the background tap sets to 2.
     */
    @Override
    protected void onImageObtained(Uri uri, int angle) {
        if (uri != null) {
            if (pickTarget == 1) {
                // An avatar with a rotation angle is decoded at up to 640x640 and rotated about
                // its centre. It is then written back over the file at the uri's path as JPEG
                // quality 75 before cropping. Any failure here is only logged, and cropping
                // continues with the file as it was.
                if (angle > 0) {
                    try {
                        Bitmap bitmapRotate = NeteaseMusicUtils.decodeBitmap
                                (640, 640, uri);
                        Matrix matrix = new Matrix();
                        matrix.setRotate(angle, bitmapRotate.getWidth() / 2f, bitmapRotate.getHeight() / 2f);
                        bitmapRotate = Bitmap.createBitmap(bitmapRotate, 0, 0,
                                bitmapRotate.getWidth(), bitmapRotate.getHeight(), matrix, true);
                        if (bitmapRotate != null) {
                            FileOutputStream out = new FileOutputStream(uri.getPath());
                            try {
                                bitmapRotate.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } finally {
                                StreamUtils.closeQuietly(out);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                startCrop(uri);
            } else if (pickTarget == 2) {
                // Background images are decoded twice: first only the bounds, then the pixels with
                // a sample size.
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    InputStream boundsStream = getActivity().getContentResolver().openInputStream(uri);
                    try {
                        BitmapFactory.decodeStream(boundsStream, null, opt);
                    } finally {
                        StreamUtils.closeQuietly(boundsStream);
                    }
                    int height = opt.outHeight;
                    int width = opt.outWidth;
                    // A 90 or 270 degree rotation swaps width and height, so the ratios match the
                    // image as it will be shown.
                    if (angle == 90 || angle == 270) {
                        int temp = width;
                        width = height;
                        height = temp;
                    }
                    // The sample size is the smaller of two integer ratios, so neither side drops
                    // below its target: the preview height, and the screen width (at least 640).
                    // Example: a 4000x3000 photo, a preview height of 900 and a 1080 screen give
                    // hRate 3 and wRate 3, so inSampleSize 3, which the decoder rounds down to 2.
                    // If one ratio is 0 or 1, no real sampling happens.
                    int hRate = (int) Math.floor(height * 1.0f / getMaxPreviewHeight());
                    int wRate = (int) Math.floor(width * 1.0f / (screenWidth >= 640 ? screenWidth : 640));
                    Log.d(TAG, "hRatio:" + hRate + "  wRatio:" + wRate + "," + height + "," + width);
                    if (hRate > 1 || wRate > 1) {
                        opt.inSampleSize = hRate > wRate ? wRate : hRate;
                    }
                    opt.inJustDecodeBounds = false;
                    Bitmap bitmap;
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(imageStream, null, opt);
                    } finally {
                        StreamUtils.closeQuietly(imageStream);
                    }
                    // The rotated copy replaces the decoded bitmap only when createBitmap returned
                    // a new object.
                    if (angle > 0 && bitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                        Bitmap bitmapRotate = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        if (bitmapRotate != null && bitmapRotate != bitmap) {
                            bitmap = bitmapRotate;
                        }
                    }
                    if (bitmap != null) {
                        Log.d(TAG, ">>>>>" + bitmap.getWidth() + "," + bitmap.getHeight());
                    }
                    if (uploadTask != null) {
                        uploadTask.cancel(true);
                    }
                    final Bitmap finalBitmap = bitmap;
                    // Upload type 2. On success the tag is set to the new URL, so a later
                    // bindProfile with that URL does not refetch. The local bitmap is then scaled
                    // and shown, which also recomputes headerMaxHeight.
                    uploadTask = new UploadImageTask(getActivity(), 2, new UploadImageTask.UploadCallback() {
                        @Override
                        public void onUploaded(String url, int point) {
                            boolean success = false;
                            int result = R.string.uploadBgFailed;
                            if (StringUtils.isNotBlank(url)) {
                                success = true;
                                result = R.string.uploadBgSuccess;
                                backgroundSwitcher.setTag(url);
                                Bitmap scaled = scaleBackground(finalBitmap);
                                backgroundSwitcher.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                                ((ProfileActivity)getActivity()).applyBlurredBackground(scaled);
                            }
                            PlaybackDialogs.showToastText(getActivity(), getString(result) +
                                    (success && point > 0 ? "\n" + getString(R.string.pointIncrease, point) : ""));
                        }
                    });
                    uploadTask.doExecute(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
                }
            }
        }
    }

    /**
     * Receives the local blacklist-change broadcast registered in onCreateView, and only events
     * for the shown user count. action_type 1 marks the user as blacklisted and unfollowed, and
     * any other value removes the blacklist. The button and the menu are then rebuilt.
     */
    private BroadcastReceiver blacklistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long userId = intent.getLongExtra("user_id", 0);
            if (profile != null && profile.getUserId() == userId) {
                int action = intent.getIntExtra("action_type", 0);
                if (action == 1) {
                    profile.setInBlacklist(true);
                    profile.setFollowing(false);
                } else {
                    profile.setInBlacklist(false);
                }
                updateFollowButton(profile.isFollowing());
                ((BaseActivity) getActivity()).invalidateOptionsMenu();
            }
        }
    };

    /**
     * Fetches the signed-in user's school in the background. In runInBackground, profile is the
     * passed argument, while onTaskResult reads the fragment's profile field.
     */
    private class SchoolInfoTask extends NeteaseAsyncTask<Profile, Void, Pair<String, Long>> {

        public SchoolInfoTask(Context context) {
            super(context);
        }

        @Override
        protected Pair<String, Long> runInBackground(Profile... params) {
            Profile profile = params[0];
            Pair<String, Long> school = ApiClient.getInstance().getSchoolInfo();
            // Applies the result only when the server returned a non-blank school name and the
            // argument is still the signed-in user. It then stores a clone in the session and
            // sends a profile-changed notification.
            if (school != null && StringUtils.isNotBlank(school.first) && SessionManager.getInstance().getUserId() == profile.getUserId()) {
                profile.setSchoolIdAndSchoolName(school.second, school.first);
                SessionManager.getInstance().setProfile(profile.clone());
                NeteaseMusicUtils.notifyProfileChanged(NeteaseMusicApplication.getInstance(), 1, 11, profile);
            }
            return school;
        }

        @Override
        protected void onTaskResult(Pair<String, Long> school) {
            // Copies the school from the session profile into the fragment's profile, but only
            // while the fragment's profile still belongs to the signed-in user.
            if (school != null && SessionManager.getInstance().getUserId() == profile.getUserId()) {
                Profile sessionProfile = SessionManager.getInstance().getProfile();
                profile.setSchoolIdAndSchoolName(sessionProfile.getSchoolId(), sessionProfile.getSchoolName());
            }
        }
    }
}
