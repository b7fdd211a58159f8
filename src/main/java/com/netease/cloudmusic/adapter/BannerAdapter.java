/*
 * Feeds a banner carousel from a list of Banner items. With more than one banner, getCount reports
 * Integer.MAX_VALUE and every position is folded into the real list with modulo, so scrolling
 * wraps round the banners instead of reaching an end. Each row shows the banner image at the width
 * and height given to the constructor, plus a corner flag whose colour follows the banner's title
 * colour and whose text is its type title or a default label chosen by target type. recycle clears
 * and nulls the holder map and calls clear2.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class BannerAdapter extends BaseListAdapter {
    SparseArray<BannerHolder> holders = new SparseArray<BannerHolder>();

    @Override
    public Object getItem(int position) {
        // getItem goes through getBanner so that wrapped positions resolve into the real list.
        return getBanner(position);
    }

    private int width;
    private int height;

    public BannerAdapter(Context context, int width, int height) {
        // Uses the base's no-argument constructor and sets the inherited context field directly.
        super();
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void recycle() {
        holders.clear();
        holders = null;
        clear2();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Banner getBanner(int position) {
        // Folds a virtual position into the list: with 3 banners, position 7 becomes 7 % 3 = 1.
        // With no banners the modulo is skipped, avoiding division by zero.
        return (Banner) super.getItem(getRealCount() != 0 ? position % getRealCount() : position);
    }

    @Override
    public int getCount() {
        // The huge count applies only with more than one banner, so a single banner gives 1 row
        // and an empty list gives 0.
        return getRealCount() > 1 ? Integer.MAX_VALUE : getRealCount();
    }

    public int getRealCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same folding as getBanner; bind folds again, which leaves an already folded value
        // unchanged.
        if (getRealCount() != 0) position = position % getRealCount();
        BannerHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
            // The image size is applied only when a view is first inflated; recycled views keep
            // it, which works because width and height are fixed after construction.
            convertView.findViewById(R.id.bannerImage).setLayoutParams(new FrameLayout.LayoutParams(width, height));
            holder = new BannerHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (BannerHolder) convertView.getTag();
        holder.bind(position);

        return convertView;
    }


    private class BannerHolder {
        private NeteaseMusicSimpleDraweeView image;
        private TextView flagView;

        public BannerHolder(View convertView) {
            image = (NeteaseMusicSimpleDraweeView) convertView.findViewById(R.id.bannerImage);
            flagView = (TextView) convertView.findViewById(R.id.bannerFlag);
        }

        public void bind(int position) {
            Banner banner = getBanner(position);
            if (banner != null) {
                FrescoImageHelper.setImage(image, banner.getImageUrl());
               // Only the value blue selects the blue tag; red, any other value and null all use
               // the red tag.
               if ("red".equals(banner.getTitleColor())) {
                    flagView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.index_banner_tag_red));
                } else if ("blue".equals(banner.getTitleColor())) {
                    flagView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.index_banner_tag_blue));
                } else {
                    flagView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.index_banner_tag_red));
                }
                // Horizontal padding is set after the background, since a new background drawable
                // may replace the view's padding; top and bottom are kept.
                flagView.setPadding(NeteaseMusicUtils.dpToPx(12.67f), flagView.getPaddingTop(), NeteaseMusicUtils.dpToPx(7.0f), flagView.getPaddingBottom());


                // A non-blank type title always wins over the default label for the target type.
                String typeTitle = banner.getTypeTitle();
                boolean bTypeTitleBlank = StringUtils.isBlank(typeTitle);

                // Target types 100 and 1002 share the star-profile label; types not listed leave
                // the flag's current text unchanged.
                switch (banner.getTargetType()) {
                    case 1:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerNewMusic) : typeTitle);
                        break;
                    case 10:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerNewAlbum) : typeTitle);
                        break;
                    case 100:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerStarProfile) : typeTitle);
                        break;
                    case 1000:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerPlayList) : typeTitle);
                        break;
                    case 1001:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerDJProgram) : typeTitle);
                        break;
                    case 1002:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerStarProfile) : typeTitle);
                        break;
                    case 1003:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.ad) : typeTitle);
                        break;
                    case 1004:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerNewMV) : typeTitle);
                        break;
                    case 1005:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerSpecial) : typeTitle);
                        break;
                    case 1009:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerRadio) : typeTitle);
                        break;
                    case 2007:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerLettery) : typeTitle);
                        break;
                    case 2008:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerTicket) : typeTitle);
                        break;
                    case 2009:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerDebut) : typeTitle);
                        break;
                    case 3000:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerActivity) : typeTitle);
                        break;
                    case 3001:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerLive) : typeTitle);
                        break;
                    case 4001:
                        flagView.setText(bTypeTitleBlank ? context.getString(R.string.bannerTrackActivity) : typeTitle);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
