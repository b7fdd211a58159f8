/*
 * Builds one row of a ranked list by inflating a layout into itself and filling in the rank, music
 * name and step rate. Rows with rank below 4 also show the artist name and a tinted rounded
 * background behind the rank index; other rows hide the artist name and use a different bar image.
 * The row background is that bar bitmap cut to ratio of its width and given rounded ends, so the
 * row's background length follows ratio.
 */
package com.netease.cloudmusic.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class RankItemView extends RelativeLayout {

    public RankItemView(Context context, int rank, String musicName,
                        String artistName, int stepRate, float ratio) {
        super(context);
        LayoutInflater li=LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // this view.
        View view=li.inflate(R.layout.sport_fm_rank_item, this, true);

        TextView tv;
        tv=(TextView) view.findViewById(R.id.rankIndex);
        tv.setText(String.valueOf(rank));

        tv=(TextView) view.findViewById(R.id.musicName);
        tv.setText(musicName);

        tv=(TextView) view.findViewById(R.id.stepRate);
        tv.setText(String.valueOf(stepRate));

        Bitmap bmp;
        // Ranks 1 to 3 (and any smaller value) take the highlighted branch.
        if(rank<4){
            bmp=((BitmapDrawable)getResources().getDrawable(R.drawable.fm_run_top_bar1)).getBitmap();
            tv=(TextView) view.findViewById(R.id.artistName);
            tv.setText(artistName);
            GradientDrawable gd = new GradientDrawable();
            // The ARGB string's leading byte is alpha, so the rank badge is a translucent tint.
            gd.setColor(Color.parseColor("#26ed2700"));
            // A corner radius equal to the rank index size dimension rounds the badge.
            gd.setCornerRadius(NeteaseMusicUtils.getDimension(R.dimen.sportFmRankIndexSize));
            tv=(TextView) view.findViewById(R.id.rankIndex);
            tv.setBackgroundDrawable(gd);
        }else{
            bmp=((BitmapDrawable)getResources().getDrawable(R.drawable.fm_run_top_ba2)).getBitmap();
            tv=(TextView) view.findViewById(R.id.artistName);
            tv.setVisibility(GONE);
        }


        // A ratio of exactly 1 uses the whole bitmap; otherwise the width is cut, for example 400
        // * 0.5 + 1 = 201 pixels, and the +1 keeps at least one pixel when ratio is 0.
        if(ratio!=1){
            int w=(int) (bmp.getWidth()*ratio)+1;
            int h=bmp.getHeight();

            // createBitmap throws if w exceeds the source width, so ratio must keep w within the
            // bitmap.
            Bitmap output = Bitmap
                    .createBitmap(bmp, 0, 0, w, h);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Bitmap roundedBitmap = Bitmap.createBitmap(w,
                    h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);

            RectF rectF = new RectF(0, 0, w, h);
            // A radius of half the height gives semicircular ends.
            float roundPx = h / 2.0f;

            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the bar's pixels only where the rounded rectangle mask was painted,
            // which clips the bar to rounded ends.
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(output, 0, 0, paint);


            setBackgroundDrawable(new BitmapDrawable(roundedBitmap));
        }else{
            setBackgroundDrawable(new BitmapDrawable(bmp));
        }
    }

}
