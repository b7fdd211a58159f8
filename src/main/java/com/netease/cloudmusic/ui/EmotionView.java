/*
 * Builds an emoji keyboard and turns bracketed emotion names, "@" mentions and "#topic#" tags in
 * text into image and link spans. A static block loads a name-to-drawable table from a raw
 * resource once per process. The keyboard view pages through that table in fixed blocks of 27 in a
 * ViewPager, with one indicator dot per page. Each page is a seven-column grid whose last cell is
 * a delete key. Taps reach the listener set on the view through the pager adapter and fragment.
 * The static span helpers share the same table through getEmotionResId, and can run on an
 * EditText's own text or on a detached copy.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionView extends LinearLayout {
    /**
     * Cell width and height for grid emotions: 38.67dp turned into pixels once, from the
     * application's display density at class load.
     */
    private static final int emoticonSize = (int) (38.666666666666664 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density);

    /**
     * One alternation of three forms, all in group 1: a bracketed word of one to four word or CJK
     * characters, "@" followed by a name, or a "#...#" topic. The span helpers tell them apart by
     * the first character.
     */
    public static final Pattern EMOTION_PATTERN = Pattern.compile("((\\[(\\w|\\p{InCJKUnifiedIdeographs}){1,4}\\])|(@[a-zA-Z0-9_\\-\\u4E00-\\u9FA5]+)|(#( +)?[^\\s\r\n\\[\\]\\\\/#][^\r\n\\[\\]\\\\/#]*?#)){1}");
    public static final Pattern TOPIC_PATTERN = Pattern.compile("((#( +)?[^\\s\r\n\\[\\]\\\\/#][^\r\n\\[\\]\\\\/#]*?#)){1}");
    /** A topic tag, "#topic#", under the name the share screen uses. */
    public static final Pattern EMOTION_TAG_PATTERN = TOPIC_PATTERN;
    /**
     * Length of the longest emotion name read from the table, never below the starting 5.
     */
    private static int maxEmotionNameLength = 5;
    /**
     * Maps each emotion name, as it appears in text, to the drawable resource name it is drawn
     * with.
     */
    private static Map<String, String> emotionResourceMap = new HashMap<String, String>();
    /**
     * Emotion names in file order; this order fixes which page and cell each emotion takes in the
     * keyboard.
     */
    private static List<String> emotionNames = new ArrayList<String>();

    static {
        // Each line of the raw table is read as GBK text and split on "=": the part after it is
        // the emotion name, the part before it the drawable name. On an IOException the map keeps
        // whatever lines were read before it.
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(NeteaseMusicApplication.getInstance().getResources().openRawResource(R.raw.emotion_image), "gbk"));
            String content;
            String[] data;
            while ((content = r.readLine()) != null) {
                data = content.trim().split("=");
                emotionResourceMap.put(data[1], data[0]);
                emotionNames.add(data[1]);
                maxEmotionNameLength = maxEmotionNameLength < data[1].length() ? data[1].length() : maxEmotionNameLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(r);
        }
    }

    /**
     * Needs a FragmentActivity as its context, since the pager's fragments come from its support
     * FragmentManager.
     */
    public EmotionView(Context context, AttributeSet atts) {
        super(context, atts);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xFF484A4C);
        setPadding(0, (int) (14.0 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density), 0, (int) (14.0 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density));

        // Rounds up to whole pages of 27: with 60 emotions, 60 / 27 = 2 with remainder 6, so
        // pageCount becomes 3.
        pageCount = emotionResourceMap.size() / pageSize;
        pageCount = emotionResourceMap.size() % pageSize > 0 ? pageCount + 1 : pageCount;

        final ViewPager vp = new ViewPager(context);
        // FragmentPagerAdapter needs the ViewPager to have an id, so a random one below 1000 is
        // set.
        vp.setId(new Random().nextInt(1000));
        vp.setAdapter(new EmotionPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), pageCount, context));


        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int index) {
                // Keeps exactly one indicator dot selected, the one whose index matches the page
                // now shown.
                for (int i = 0; i < pageCount; i++) {
                    indicatorLayout.getChildAt(i).setSelected(i == index);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        addView(vp, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (186.66666666666666 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density)));
        indicatorLayout = new LinearLayout(context);
        // One dot per page, each built from a state list so that selecting it swaps the normal
        // image for the focused one; dot 0 starts selected to match the first page.
        for (int i = 0; i < pageCount; i++) {
            View v = new View(context);
            LayoutParams params = new LayoutParams(NeteaseMusicUtils.dpToPx(7.67f), NeteaseMusicUtils.dpToPx(7.67f));
            params.rightMargin = (int) (6.0 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density);
            v.setLayoutParams(params);
            v.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(context, R.drawable.dot_emotion_normal, -1, -1, -1, R.drawable.dot_emotion_focus, false));
            v.setSelected(i == 0);
            indicatorLayout.addView(v);
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6.0 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density);
        addView(indicatorLayout, lp);
    }

    private OnEmotionItemClickListener onEmotionItemClickListener;
    private LinearLayout indicatorLayout;
    private int pageCount;
    private final int pageSize = 27;

    /**
     * Returns 0 for names not in the table, and also when no drawable has the mapped name, since
     * getIdentifier gives 0 then. Callers test for a positive id before using it.
     */
    public static int getEmotionResId(String text) {
        if (!emotionResourceMap.containsKey(text)) {
            return 0;
        }
        Resources res = NeteaseMusicApplication.getInstance().getResources();
        String id = emotionResourceMap.get(text);
        return res.getIdentifier(id, "drawable", res.getResourcePackageName(R.id.actionBtn));
    }


    /**
     * Applies emotion, profile link and topic spans to the given text.
     */
    public static Spannable toSpannable(String content) {
        // Returns null for blank input instead of an empty span.
        if (StringUtils.isBlank(content)) {
            return null;
        }
        Spannable span = new SpannableString(content);
        return applyEmotionsDefault(null, span);
    }

    public static Spannable applyEmotionsDefault(EditText editText, @Nullable Spannable span) {
        return applyEmotions(editText, span, false);
    }

    //param notProfileLink not link 2 profile span
    public static Spannable parseEmotions(EditText editText, @Nullable Spannable span, boolean notProfileLink) {
        return applyEmotions(editText, span, notProfileLink);
    }

    public static Spannable applyEmotions(EditText editText, @Nullable Spannable span, boolean notProfileLink) {
        return applyEmotionSpans(editText, span, notProfileLink, true);
    }

    /**
     * When an EditText is given, its own text replaces the span argument, so spans land directly
     * in the field. The loop then classifies each match: a leading "@" makes a profile link,
     * "#...#" makes a topic, and anything else is looked up as an emotion. Unknown emotion names
     * stay as plain text.
     */
    public static Spannable applyEmotionSpans(EditText editText, @Nullable Spannable span, boolean notProfileLink, boolean emotionLinearTop) {
        if (editText != null) {
            span = editText.getText();
        }
        if (span == null) {
            return null;
        }

        String content = span.toString();
        Matcher spanMatcher = EMOTION_PATTERN.matcher(content);

        while (spanMatcher.find()) {
            String group = spanMatcher.group(1);
            int spanStart = spanMatcher.start(1);
            int spanEnd = spanMatcher.end(1);
            String emotionName = null;
            String profileLink = null;
            String topicName = null;
            if (group.startsWith("@")) {
                profileLink = group;
            } else if (group.startsWith("#") && group.endsWith("#")) {
                topicName = group;
            } else {
                emotionName = group;
            }

            //apply emotion
            if (!TextUtils.isEmpty(emotionName) && span.getSpans(spanStart, spanEnd, ImageSpan.class).length < 1) {
                int res_id = getEmotionResId(emotionName);
                if (res_id > 0) {
                    Drawable emDrawable = new EmotionDrawable(NeteaseMusicApplication.getInstance().getResources().getDrawable(res_id));
                    emDrawable.setBounds(0, 0, emDrawable.getIntrinsicWidth(), emDrawable.getIntrinsicHeight());

                    span.setSpan(new ImageSpan(emDrawable, emotionLinearTop ? DynamicDrawableSpan.ALIGN_BOTTOM : DynamicDrawableSpan.ALIGN_BASELINE), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // When the cursor sits strictly inside the emotion, it is moved to the
                    // emotion's start so it never ends up inside the image.
                    if (editText != null && spanStart < editText.getSelectionStart() && spanEnd > editText.getSelectionStart()) {
                        editText.setSelection(spanStart);
                    }
                }
            }

            //apply profile url
            if (!notProfileLink && !TextUtils.isEmpty(profileLink) && editText == null) {
                span.setSpan(new TextViewFixTouchConsume.ProfileLinkSpan(profileLink.replace("@", "")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            //apply topic url
            if (!TextUtils.isEmpty(topicName)) {
                // The topic span gets the tag text with every "#" removed, e.g. "#rock#" becomes
                // "rock".
                span.setSpan(new TextViewFixTouchConsume.TrackLinkSpan(topicName.replace("#", "")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    /**
     * Applies emotion, profile link and topic spans to the given text.
     */
    public static Spannable toEmotionSpannable(CharSequence text) {
        return buildEmotionSpannable(text, null);
    }

    /**
     * Like applyEmotionSpans but always on a fresh copy of the text, with no EditText handling.
     * Emotions use EmotionImageSpan, scaled to 0.75 and centred in a box the height of
     * R.dimen.trackMsgSp. Profile links are always added, and topic spans carry the given click
     * listener. Returns null only for null text.
     */
    public static Spannable buildEmotionSpannable(CharSequence text, View.OnClickListener onClickListener) {
        Spannable span = null;
        if (text != null) {
            span = new SpannableString(text);
            String content = span.toString();
            Matcher spanMatcher = EMOTION_PATTERN.matcher(content);

            while (spanMatcher.find()) {
                String group = spanMatcher.group(1);
                int spanStart = spanMatcher.start(1);
                int spanEnd = spanMatcher.end(1);
                String emotionName = null;
                String profileLink = null;
                String topicName = null;
                if (group.startsWith("@")) {
                    profileLink = group;
                } else if (group.startsWith("#") && group.endsWith("#") && !group.contains(NeteaseMusicApplication.getInstance().getString(R.string.httpLinkHint))) {
                    topicName = group;
                } else {
                    emotionName = group;
                }

                //apply emotion
                if (!TextUtils.isEmpty(emotionName) && span.getSpans(spanStart, spanEnd, ImageSpan.class).length < 1) {
                    int res_id = getEmotionResId(emotionName);
                    if (res_id > 0) {
                        span.setSpan(new EmotionImageSpan(NeteaseMusicApplication.getInstance(), res_id, 0.75f, DynamicDrawableSpan.ALIGN_BASELINE, NeteaseMusicUtils.getDimensionPixelSize(R.dimen.trackMsgSp)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                //apply profile url
                if (!TextUtils.isEmpty(profileLink)) {
                    span.setSpan(new TextViewFixTouchConsume.ProfileLinkSpan(profileLink.replace("@", "")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                //apply topic url
                if (!TextUtils.isEmpty(topicName)) {
                    span.setSpan(new TextViewFixTouchConsume.TrackLinkSpan(topicName.replace("#", ""), onClickListener), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return span;
    }

    public void setOnEmotionItemClickListener(OnEmotionItemClickListener onEmotionItemClickListener) {
        this.onEmotionItemClickListener = onEmotionItemClickListener;
    }

    public interface OnEmotionItemClickListener {
        public void onEmotionClick(String emotion);
    }

    public static class EmotionPageFragment extends Fragment {
        private OnEmotionItemClickListener emotionClickListener;

        public void setEmotionClickListener(OnEmotionItemClickListener listener) {
            emotionClickListener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            GridView page = new GridView(getActivity());
            // The "page" argument is 1-based, as EmotionPagerAdapter.getItem stores it, and the
            // grid adapter uses it to find its slice of the emotion list.
            page.setAdapter(new EmotionGridAdapter(getActivity(), getArguments().getInt("page")));
            page.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (emotionClickListener != null) {
                        // The cell's tag is handed on as is: an emotion name, "" for an empty
                        // cell, or null for the delete cell, as set in EmotionGridAdapter.getView.
                        String s = (String) view.getTag();
                        emotionClickListener.onEmotionClick(s);
                    }
                }
            });
            page.setNumColumns(7);
            page.setColumnWidth(emoticonSize);
            page.setVerticalSpacing((int) (32d / 3 * NeteaseMusicApplication.getInstance().getResources().getDisplayMetrics().density));
            page.setGravity(Gravity.CENTER);
            page.setSelector(NeteaseMusicUtils.createItemSelector(getActivity(), -1, -1, -1, -1));
            return page;
        }

    }

    public static class EmotionGridAdapter extends BaseAdapter {
        private Context context;
        private int page;

        @Override
        public int getCount() {
            // Always 28 cells: 27 emotion slots plus the delete key in the last cell, shown as
            // four rows of seven.
            return 28;
        }

        @Override
        public Object getItem(int position) {
            return getEmotionAt(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public EmotionGridAdapter(Context context, int page) {
            this.context = context;
            this.page = page;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageView dlt;
            // Reuses the recycled view when the grid hands back an ImageView, and builds a
            // fixed-size cell otherwise.
            if (view instanceof ImageView) {
                dlt = (ImageView) view;
            } else {
                dlt = new ImageView(context);
                dlt.setLayoutParams(new AbsListView.LayoutParams(emoticonSize, emoticonSize));
                dlt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            String emotion = getEmotionAt(position);
            if (emotion != null) {
                // A non-empty name draws the emotion; "" can only come from cell 27 and shows the
                // delete icon. Null means the page has run past the list; such a cell gets no
                // pressed background, and since no image is set here, a recycled view keeps its
                // old image.
                if (emotion.length() > 0) {
                    dlt.setImageDrawable(new EmotionDrawable(context.getResources().getDrawable(getEmotionResId(emotion))));
                } else {
                    dlt.setImageResource(R.drawable.face_btn_dlt);
                }
                dlt.setBackgroundDrawable(NeteaseMusicUtils.createDrawableSelector(context, null, new ColorDrawable(0x33FFFFFF), null, null));
            } else {
                dlt.setBackgroundDrawable(null);
            }
            dlt.setTag(position == 27 ? null : (emotion == null ? "" : emotion));
            return dlt;
        }

        /**
         * Turns a cell on a 1-based page into an index in emotionNames, e.g. page 2, cell 5 gives
         * (2 - 1) * 27 + 5 = 32. Indices past the end of the list give null.
         */
        public String getEmotionAt(int position) {
            // the last cell of every page is the delete button
            if (position == 27) {
                return "";
            }
            position = (page - 1) * 27 + position;
            return position >= emotionNames.size() ? null : emotionNames.get(position);
        }
    }

    /**
     * Wraps an emotion drawable so the night filter is applied once on creation. Alpha changes are
     * dropped, but colour filters still go through to the wrapped drawable.
     */
    public static class EmotionDrawable extends DrawableWrapper
    {

        public EmotionDrawable(Drawable drawable)
        {
            super(drawable);
            NeteaseMusicSimpleDraweeView.applyNightFilter(this);
        }

        @Override
        public void setAlpha(int i)
        {
            // alpha changes are ignored
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
            this.getWrappedDrawable().setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Inner, not static, so that getItem reads the enclosing view's current listener. The listener
     * is copied into each fragment only when getItem builds it, so it should be set on the view
     * before pages are created.
     */
    public class EmotionPagerAdapter extends FragmentPagerAdapter {
        public EmotionPagerAdapter(FragmentManager fm, int count, Context context) {
            super(fm);
            this.pageCount = count;
            this.context = context;
        }

        int pageCount;
        Context context;

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("page", position + 1);
            EmotionPageFragment fragment = (EmotionPageFragment) Fragment.instantiate(context, EmotionPageFragment.class.getName(), args);
            fragment.setEmotionClickListener(onEmotionItemClickListener);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Draws an emotion drawable scaled by a factor and centred vertically in a box of fixed pixel
     * height. The drawable is built lazily on first use and then cached.
     */
    public static class EmotionImageSpan extends DynamicDrawableSpan {
        private final Context context;
        private final int resId;
        private final float scale;
        private final int boxHeight;
        private int scaledHeight;
        private int scaledWidth;
        private int verticalOffset;
        private Drawable drawable;
        private WeakReference<Drawable> mDrawableRef;

        public EmotionImageSpan(Context context, int resId, float scale, int verticalAlignment, int boxHeight) {
            super(verticalAlignment);
            this.context = context;
            this.resId = resId;
            this.scale = scale;
            this.boxHeight = boxHeight;
        }

        @Override
        public Drawable getDrawable() {
            // Scales the height, then derives the width from the intrinsic aspect ratio and
            // centres the result in boxHeight. E.g. a 60x60 drawable at 0.75 becomes 45x45, and
            // with boxHeight 50 the offset is (50 - 45) / 2 = 2, so the bounds are (0, 2, 45, 47).
            // Any exception is swallowed and drawable stays null.
            if (drawable == null) {
                try {
                    drawable = new EmotionDrawable(context.getResources().getDrawable(resId));
                    scaledHeight = (int) (drawable.getIntrinsicHeight() * scale);
                    scaledWidth = (scaledHeight * drawable.getIntrinsicWidth()) / drawable.getIntrinsicHeight();
                    verticalOffset = (boxHeight - scaledHeight) / 2;
                    drawable.setBounds(0, verticalOffset, scaledWidth, scaledHeight + verticalOffset);
                } catch (Exception e) {
                }
            }
            return drawable;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getCachedDrawable();
            canvas.save();

            // The default, bottom alignment puts the drawable's bottom on the line bottom. For
            // baseline alignment the next line instead centres it in the line: with top 0, bottom
            // 60, a 45px tall drawable and offset 2, transY = 30 - 22 - 2 = 6.
            int transY = bottom - b.getBounds().bottom;
            if (mVerticalAlignment == ALIGN_BASELINE) {
                // center the drawable vertically within the line
                transY = (bottom - top) / 2 + top - (b.getBounds().bottom - b.getBounds().top) / 2 - verticalOffset;
            }

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        /**
         * Tries the weak reference first and falls back to getDrawable, which itself returns the
         * strongly held cached drawable after the first call.
         */
        private Drawable getCachedDrawable() {
            WeakReference wr = mDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = (Drawable) wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference(d);
            }

            return d;
        }
    }
}
