/*
 * Hosts four message pages in a tabbed pager and appends cached unread counts to the tab titles.
 * onCreate keeps a copy of the plain titles in baseTitles, so bindViews rebuilds each title from
 * it instead of adding counts to titles that already have them. Selecting a page refreshes it, and
 * page 0 is refreshed after the pager's first layout. The activity is also the share callback for
 * comments: a hidden ShareCommentFragment draws the comment, and getShareBitmap captures it.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.fragment.CommentFragment;
import com.netease.cloudmusic.fragment.MessageAtFragment;
import com.netease.cloudmusic.fragment.MessageListFragment;
import com.netease.cloudmusic.fragment.PrivateMessageListFragment;
import com.netease.cloudmusic.fragment.ShareCommentFragment;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.ui.ShareDialog;

import org.xjy.android.image.listener.CommentListener;

/**
 * My messages: four pages (private messages, comments, @me, notices), the tabs carrying the unread counts (the push cache "pushNewAll").
 */
public class MessageActivity extends TabPagerActivity implements ShareDialog.ShareCallback {
    private static final Class<?>[] PAGES = {PrivateMessageListFragment.class, CommentFragment.class,
            MessageAtFragment.class, MessageListFragment.class};
    /**
     * Titles as they were before any count was added; every call to bindViews starts from these.
     */
    private String[] baseTitles;
    private ShareCommentFragment commentFragment;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabPager(R.string.myMessage, R.array.messageTabs, new MessagePagerAdapter(getSupportFragmentManager()));
        baseTitles = tabTitles.clone();
        bindViews();
        // the pages exist only once the pager has been laid out
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                refreshTabFragment(0);
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Each page is refreshed whenever it becomes the selected one.
        refreshTabFragment(position);
    }

    /**
     * Puts the cached unread counts after each page's title
     */
    public void bindViews() {
        PushMessage msg = (PushMessage) SessionManager.getInstance().getCache("pushNewAll");
        // Without a cached push message every count is 0, so plain titles are shown.
        int[] counts = msg == null ? new int[4] : new int[]{msg.getMsg(), msg.getComment(), msg.getAt(), msg.getNotice()};
        // Bounded by both lengths so a shorter titles array can't overrun. For example, a base
        // title "Comments" with 3 unread becomes "Comments(3)", and with 0 it stays "Comments".
        for (int i = 0; i < baseTitles.length && i < counts.length; i++) {
            setTabTitle(i, counts[i] > 0 ? baseTitles[i] + "(" + counts[i] + ")" : baseTitles[i]);
        }
    }

    public void refreshMsgBadge() {
        bindViews();
    }

    public void applyTheme() {
        applyTabTheme();
    }

    @Override
    public void prepareCommentImage(Comment comment, CommentListener listener) {
        Bundle args = new Bundle();
        args.putSerializable("comment", comment);
        // The first call builds the container and fragment. Later calls reuse the fragment,
        // swapping the listener and reloading it with the new comment.
        if (commentFragment == null) {
            // Comment images are drawn in a container that is laid out but not shown
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            container.setVisibility(View.INVISIBLE);
            ((ViewGroup) findViewById(android.R.id.content)).addView(container, 0);
            commentFragment = (ShareCommentFragment) Fragment.instantiate(this, ShareCommentFragment.class.getName(), args);
            commentFragment.setCallback(listener);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, commentFragment).commit();
        } else {
            commentFragment.setCallback(listener);
            commentFragment.reload(args);
        }
    }

    @Override
    public Bitmap getShareBitmap() {
        // Null until prepareCommentImage has been called at least once.
        return commentFragment == null ? null : commentFragment.captureBitmap();
    }

    private class MessagePagerAdapter extends FragmentPagerAdapter {
        MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position,
            // so each page is created from PAGES once.
            return Fragment.instantiate(MessageActivity.this, PAGES[position].getName());
        }

        @Override
        public int getCount() {
            // The count follows the titles array, so PAGES needs at least as many entries.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
