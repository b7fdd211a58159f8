package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.meta.Topic;

/**
 * A subject list: the articles of one column (request_type 1, by the column's id), or the subjects of a comment thread (by thread_id).
 */
public class TopicActivity extends MiniPlayerBaseActivity {

    public static void startWithTopic(Context context, Topic topic) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("request_type", 1);
        intent.putExtra("request_id", topic.getId());
        intent.putExtra("title", topic.getName());
        context.startActivity(intent);
    }

    public static void startWithThread(Context context, String threadId, String title, int requestType) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("request_type", requestType);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            setTitle(R.string.topic);
        } else {
            setTitle(title);
        }
        // The fragment is declared in the layout, so its view exists when it is handed the request: its own
        // reload(null) from onCreateView then repeats this request instead of replacing it.
        setContentView(R.layout.activity_topic);
        ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.topicFragment)).reload(getIntent().getExtras());
    }
}
