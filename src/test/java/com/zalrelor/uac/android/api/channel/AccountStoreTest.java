/*
 * Signs in through the account SDK with its system account service made unreachable, so the SDK
 * falls back to its local channel. setUp clears every SDK singleton and the cache of AccountClient
 * instances, so this test's context and data directory are used. Outcome turns the callback API
 * into a blocking wait, and storedTicket reads the ticket row straight from uac4app.db. The test
 * follows a login from no account, through two logins that share one stored row, to the default
 * account, and checks that a sign-in result without a ticket is refused.
 */
package com.zalrelor.uac.android.api.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ApiCallback;
import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.api.account.AccountClient;
import com.zalrelor.uac.android.api.provider.DelegatingProvider;
import com.zalrelor.uac.android.api.provider.LocalSqliteProvider;
import com.zalrelor.uac.android.common.net.APNManager;
import com.zalrelor.uac.android.common.store.SettingsCredentialStore;
import com.zalrelor.uac.android.common.store.SystemAccountCredentialStore;
import com.zalrelor.uac.android.common.wsapi.WsClient;
import com.zalrelor.uac.android.common.wsapi.WsStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sign-in through the account SDK without a system account service: the local channel signs in
 * the device's account, and the ticket goes to uac4app.db.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK's singletons live once per process and keep the first application context. Robolectric keeps
        // them from earlier test classes (e.g. the app's login screens), whose data dir is not this test's.
        for (Class<?> type : new Class<?>[]{TktResolver.class, SSOConnectionManager.class, DelegatingProvider.class,
                LocalSqliteProvider.class, SettingsCredentialStore.class, SystemAccountCredentialStore.class,
                WsClient.class, WsStorage.class, APNManager.class}) {
            // Each listed class keeps its singleton in a static field named "instance"; nulling it
            // makes the next call build it on this application.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field instances = AccountClient.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // Binding to the SSO action then fails, which pushes the SDK onto the local channel.
        shadowOf(app).declareActionUnbindable("com.zalrelor.uac.ACCESS_SSO");
    }

    /**
     * Whichever callback comes first counts the latch down; on cancel, data and error both stay
     * null.
     */
    private static class Outcome implements ApiCallback<Bundle> {
        final CountDownLatch done = new CountDownLatch(1);
        Bundle data;
        ApiError error;

        @Override
        public void onSuccess(Bundle data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onError(ApiError error) {
            this.error = error;
            done.countDown();
        }

        @Override
        public void onCancel() {
            done.countDown();
        }

        /**
         * Fails the test if no callback arrives within 10 s, and returns this so a result can be
         * read in the same expression.
         */
        Outcome await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private String storedTicket(String appId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("uac4app.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // One row per app id holds the ticket under the name "user.tkt"; a second row would fail
        // the assert.
        try (Cursor cursor = db.rawQuery("SELECT value FROM user_online WHERE appId=? AND name=?", new String[]{appId, "user.tkt"})) {
            assertTrue("one row per app", cursor.getCount() <= 1);
            // Null when the app has no stored row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void loginStoresTheTicketAndTheDefaultAccountFollowsIt() throws Exception {
        AccountClient client = AccountClient.getInstance(app, "music");
        assertNotNull("the SDK's screens are declared", client);

        Outcome before = new Outcome();
        client.getDefaultAccount(app, null, null, before);
        // Before any login there is no default account, and the SDK reports code 4016.
        assertEquals(4016, before.await().error.getCode());

        Bundle input = new Bundle();
        input.putString("loginType", "system");
        Outcome login = new Outcome();
        client.login(app, input, null, login);
        String uid = login.await().data.getString("uid");
        // The local channel returns the same value as uid and as openId.
        assertEquals(uid, login.data.getString("openId"));
        // The stored row is JSON whose uid and tkt match what the login returned.
        JSONObject ticket = new JSONObject(storedTicket("music"));
        assertEquals(uid, ticket.getString("uid"));
        assertEquals(login.data.getString("tkt"), ticket.getString("tkt"));

        Outcome again = new Outcome();
        // A second login with an empty input signs in the same account and replaces the row
        // instead of adding one.
        client.login(app, new Bundle(), null, again);
        assertEquals(uid, again.await().data.getString("uid"));
        assertEquals("a second login replaces the row", uid, new JSONObject(storedTicket("music")).getString("uid"));

        Outcome account = new Outcome();
        client.getDefaultAccount(app, null, null, account);
        assertEquals(uid, account.await().data.getString("uid"));
        // The default account carries the uid but no tkt.
        assertNull("the ticket stays inside the SDK", account.data.getString("tkt"));

        // a sign-in result without a ticket is refused and nothing is stored
        Bundle request = new Bundle();
        request.putString("appId", "other");
        Bundle result = new Bundle();
        result.putString("uid", "1001");
        Outcome outcome = new Outcome();
        // Feeds the resolver a sign-in result that has a uid but no tkt, as if it came from a
        // sign-in for app "other".
        TktResolver.getInstance(app).handleLoginResult("login4app", request, result, outcome);
        // Such a result is refused with code 4013, no row is written for "other", and the row for
        // "music" is left unchanged.
        assertEquals(4013, outcome.await().error.getCode());
        assertNull(storedTicket("other"));
        assertEquals(uid, new JSONObject(storedTicket("music")).getString("uid"));
    }
}
