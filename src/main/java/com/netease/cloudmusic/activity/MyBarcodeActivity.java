/*
 * Shows the signed-in user's card: avatar with badge, nickname with a gender icon, a one-line
 * subtitle and a QR code encoding a profile URL built from the user id. Every size comes from one
 * card width. The card height is 61.8% of the screen height, the width follows an 840:1185 ratio,
 * and paddings, margins and image sizes are fractions of 840. setupToolbar makes the toolbar
 * transparent and, on KitKat and later, extends it under the status bar.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.google.zxing.WriterException;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.barcode.encode.QrCodeGenerator;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.DrawableUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

public class MyBarcodeActivity extends BaseActivity {
    public static void start(Context context) {
        Intent i = new Intent(context, MyBarcodeActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_barcode);
        setupToolbar();

        // Example: screen height 1920 gives height 1186 (1186.56 truncated) and width 1186 * 840 /
        // 1185 = 840. Integer division rounds every derived size down.
        int barcodeHeight = (int) (NeteaseMusicUtils.getScreenHeight(this) * 0.618);
        int barcodeWidth = barcodeHeight * 840 / 1185;

        View barcodeCtnr = findViewById(R.id.infoContainer);
        barcodeCtnr.setBackgroundDrawable(DrawableUtils.createRoundRect(Color.WHITE, NeteaseMusicUtils.dpToPx(3.0F)));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barcodeCtnr.getLayoutParams();
        lp.height = barcodeHeight;
        lp.width = barcodeWidth;
        barcodeCtnr.setLayoutParams(lp);

        // At width 840 this gives a horizontal padding of 90 and a top padding of 81. The card has
        // no bottom padding.
        int paddingH = barcodeWidth * 90 / 840;
        final int paddingTop = barcodeWidth * 81 / 840;
        barcodeCtnr.setPadding(paddingH, paddingTop, paddingH, 0);

        // avatar
        VFaceImage img = (VFaceImage) findViewById(R.id.avatar);
        // The avatar is square, 180 at card width 840, and setAvatarSize gets the same value.
        int avatarWidth = barcodeWidth * 180 / 840;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
        layoutParams.height = avatarWidth;
        layoutParams.width = avatarWidth;
        img.setLayoutParams(layoutParams);
        img.setAvatarSize(avatarWidth);

        // data
        Profile profile = SessionManager.getInstance().getProfile();
        // The profile is dereferenced with no null check, so a signed-in session is a precondition
        // of this screen.
        img.loadBadge(profile.getAuthStatus(),
                profile.getAvatarUrl(), profile.getUserType());

        TextView tv = (TextView) findViewById(R.id.name);
        tv.setText(profile.getNickname());
        int drawRes;
        // Unknown gender maps to resource 0. The null check below skips the icon when no drawable
        // comes back.
        if (profile.getGender() == Profile.GENDER.UNKNOWN)
            drawRes = 0;
        else if (profile.getGender() == Profile.GENDER.FEMALE)
            drawRes = R.drawable.icn_girl;
        else
            drawRes = R.drawable.icn_boy;

        Drawable gender = VipIconHelper.loadDrawable(drawRes);
        if (gender != null) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, gender, null);
        }

        tv = (TextView) findViewById(R.id.subDescription);
        ViewGroup.LayoutParams layoutParams1 = tv.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams1).topMargin = barcodeWidth * 13 / 840;
        tv.setLayoutParams(layoutParams1);
        boolean isVerified = profile.getAuthStatus() == Profile.AUTHSTATUS.V;
        boolean isMusician = profile.getUserType() == Profile.USERTYPE.MUSICIAN;
        boolean isExpert = profile.isExpert();

        // Subtitle priority: the musician label, then the verified user's description, then expert
        // tags. If none applies, the view is GONE.
        if (isMusician) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.neteaseMusicisian));
        } else if (isVerified) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(profile.getDesc());
        } else if (isExpert) {
            tv.setVisibility(View.VISIBLE);
            List<String> tags = profile.getExpertTags();
            // Example: five expert tags become the first three, joined with "、" into the
            // expertDesc string.
            if (tags.size() > 3) {
                tags = tags.subList(0, 3);
            }
            tv.setText(getString(R.string.expertDesc, StringUtils.join(tags, "、")));
        } else {
            tv.setVisibility(View.GONE);
        }

        // show barcode
        final ImageView ivBarcode = (ImageView) findViewById(R.id.myBarcode);
        // The QR image is a square of 660 at card width 840, with a bottom margin of 54 and a top
        // margin equal to the card's top padding.
        int width = barcodeWidth * 660 / 840;
        int height = width;
        ViewGroup.LayoutParams params = ivBarcode.getLayoutParams();
        params.width = width;
        params.height = height;
        ((RelativeLayout.LayoutParams) params).bottomMargin = barcodeWidth * 54 / 840;
        ((RelativeLayout.LayoutParams) params).topMargin = paddingTop;
        ivBarcode.setLayoutParams(params);
        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator("https://music.example/m/user/home?id=" + profile.getUserId()
                + "&nativeurl=orpheus://user/" + profile.getUserId(), width);
        // A null bitmap and a WriterException both show the same error toast and leave the image
        // empty.
        try {
            Bitmap bitmap = qrCodeGenerator.createBitmap();
            if (bitmap != null) {
                ivBarcode.setImageBitmap(bitmap);
            } else {
                PlaybackDialogs.showToastText(this, getResources().getString(R.string.getMyBarcodeError));
            }
        } catch (WriterException e) {
            e.printStackTrace();
            PlaybackDialogs.showToastText(this, getResources().getString(R.string.getMyBarcodeError));
        }
    }

    @Override
    protected boolean isTitleBarVisible() {
        return false;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        if (DeviceUtils.isKitKatOrLater()) {
            // On KitKat and later, the toolbar's top padding equals the status-bar height and its
            // height becomes the toolbar plus status bar. Its contents sit below the status bar
            // while its transparent background extends under it.
            toolbarView.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            // fit real toolbar height
            ViewGroup.LayoutParams toolbarParams = toolbarView.getLayoutParams();
            ((FrameLayout.LayoutParams) toolbarParams).height = NeteaseMusicUtils.getToolbarHeightWithStatusBar(this);
        }
        toolbarView.setBackgroundColor(Color.TRANSPARENT);
        setTranslucentToolbar(true);
        setTitle(R.string.myBarcode);
    }
}
