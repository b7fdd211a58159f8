/*
 * Presents one CredentialStore to the API layer and forwards ticket and account writes to the
 * SQLite-backed store. It is a lazily created singleton on the application context. The settings
 * and system-account stores are obtained when it is built, but both save methods here go to
 * LocalSqliteProvider.
 */
package com.zalrelor.uac.android.api.provider;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.common.provider.AbstractCredentialStore;
import com.zalrelor.uac.android.common.store.CredentialStore;
import com.zalrelor.uac.android.common.store.SettingsCredentialStore;
import com.zalrelor.uac.android.common.store.SystemAccountCredentialStore;
import com.zalrelor.uac.android.common.store.TktEntity;

public class DelegatingProvider extends AbstractCredentialStore {
	private static CredentialStore instance = null;

	private CredentialStore sqlProvider = null;
	private CredentialStore ssoProvider = null;
	private CredentialStore tokenProvider = null;
	private Context context = null;

	private DelegatingProvider(Context context) {
		this.context = context;
		this.sqlProvider = LocalSqliteProvider.getInstance(this.context);
		this.ssoProvider = SettingsCredentialStore.getInstance(this.context);
		this.tokenProvider = SystemAccountCredentialStore.getInstance(this.context);
	}

	public static synchronized CredentialStore getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new DelegatingProvider(appContext);
		}
		return instance;
	}

	@Override
	public boolean saveTkt(String appId, TktEntity entity) {
		return sqlProvider.saveTkt(appId, entity);
	}

	@Override
	public boolean saveAccount(String appId, Bundle data) {
		// This ends in LocalSqliteProvider.saveAccount, which stores nothing and returns true.
		return sqlProvider.saveAccount(appId, data);
	}

}
