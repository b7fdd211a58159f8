package com.netease.cloudmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.HandlerThread;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.TopicActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClientTest;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.TaskHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * TopicActivity hosts TopicFragment, which pages the subjects of a comment thread from the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicFragmentTest.App.class)
public class TopicFragmentTest {
    /**
     * The app's Application with the theme, image pipeline and log thread that screens use, and none of the
     * services its onCreate starts.
     */
    public static class App extends NeteaseMusicApplication {
        private TaskHandler globalHandler;

        @Override
        public void onCreate() {
            HandlerThread thread = new HandlerThread("GlobalHandlerThread");
            thread.start();
            globalHandler = new TaskHandler(thread.getLooper());
            FrescoImageHelper.initialize(this);
        }

        @Override
        public TaskHandler getGlobalHandler() {
            return globalHandler;
        }

        @Override
        public ThemeResourceManager getThemeManager() {
            return ThemeResourceManager.getInstance();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ApiClientTest.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ApiClientTest.stopServer();
    }

    @Test
    public void topicScreenListsTheSubjectsOfItsThread() throws Exception {
        // an earlier test may have pointed ApiRequest at its own server
        ApiRequest.initUrls();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("request_type", 2).putExtra("thread_id", "R_SO_4_101");
        TopicActivity activity = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
        @SuppressWarnings("unchecked")
        PagerListView<Subject> list = (PagerListView<Subject>) activity.findViewById(R.id.classification_tags_list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getRealAdapter().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.getRealAdapter().getCount() > 0);
        assertEquals("常见问题", ((Subject) list.getRealAdapter().getItem(0)).getTitle());
    }
}
