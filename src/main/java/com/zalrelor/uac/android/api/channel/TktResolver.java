/*
 * Routes account requests either to the installed SSO service or to a local client, and turns a
 * successful login into a stored ticket. isSsoEnabled picks the route on each call: the request
 * must not turn off "sso", and the SSO service must report API version 2 or higher. Login results
 * pass through a ChainedCallback, whose handleResult builds a TktEntity, saves it through the
 * shared DelegatingProvider, and only then reports success or an ApiError to the caller's
 * callback. The resolver is a process-wide singleton tied to the application context, and throws
 * caught on the request paths are reported as ApiError(2).
 */
package com.zalrelor.uac.android.api.channel;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ApiCallback;
import com.zalrelor.uac.android.api.ApiError;
import com.zalrelor.uac.android.api.provider.DelegatingProvider;
import com.zalrelor.uac.android.common.store.CredentialStore;
import com.zalrelor.uac.android.common.store.TktEntity;
import com.zalrelor.uac.android.common.util.ExtraUtils;
import com.zalrelor.uac.android.common.util.UacLog;
import com.zalrelor.uac.android.common.wsapi.WsClient;

public class TktResolver {
	private static TktResolver instance = null;
	private CredentialStore provider = null;
	private WsClient client = null;

	private TktResolver(Context context) {
		provider = DelegatingProvider.getInstance(context);
		client = WsClient.getInstance(context, null, null);
	}

	/**
	 * Synchronized so that concurrent first calls create one instance; the application context is
	 * kept rather than the caller's, so an Activity passed here is not held for the life of the
	 * process.
	 */
	public static synchronized TktResolver getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new TktResolver(appContext);
		}
		return instance;
	}

	// SSO is used only when requested and the installed SSO service supports API version 2 or later
	public boolean isSsoEnabled(Context context, Bundle data) {
		// With no "sso" key the flag defaults to true, so a caller must pass sso=false to force
		// the local route; because && short-circuits, the SSO version probe is skipped in that
		// case.
		return ExtraUtils.getBoolean(data, "sso", true) && isVersionAtLeast(context, 2);
	}

	/**
	 * The client's result goes straight to the caller's callback and nothing is stored; only a
	 * throw while building or invoking the client is caught here and reported as ApiError(2).
	 */
	public void getDefaultAccount(Context context, Bundle paramBundle, ApiCallback callback) {
		try {
			if (isSsoEnabled(context, paramBundle)) {
				SSOClient sso = new SSOClient(context);
				sso.invoke("getDefaultAccount", paramBundle, callback);
			} else {
				LocalClient local = new LocalClient(context);
				local.invoke("getDefaultAccount", paramBundle, callback);
			}
		} catch (Throwable err) {
			UacLog.warn("TKTResolver", "[input:" + paramBundle + "] get default account failed(Throwable)", err);
			notifyError("getDefaultAccount", new ApiError(2), callback);
		}
	}

	public void login4app(Context context, Bundle paramBundle, ApiCallback callback) {
		startLogin(context, paramBundle, callback);
	}

	private void startLogin(Context context, final Bundle paramBundle, ApiCallback callback) {
		try {
			if (isSsoEnabled(context, paramBundle)) {
				SSOClient sso = new SSOClient(context);
				// The SSO result reaches handleLoginResult unchanged, so the appId used to save
				// the ticket comes only from the original request bundle.
				sso.invoke("login4app", paramBundle, new ChainedCallback("login4app", callback) {
					protected void handleResult(Bundle data) {
						handleLoginResult("login4app", paramBundle, data, callback);
					}
				});
			} else {
				LocalClient local = new LocalClient(context);
				local.invoke("login4app", paramBundle, new ChainedCallback("login4app", callback) {
					protected void handleResult(Bundle data) {
						// Carries appId between the result bundle and the request bundle before
						// handleLoginResult reads appId from the request; the SSO path has no such
						// step.
						ExtraUtils.copyBundleValue(data, paramBundle, "appId");
						handleLoginResult("login4app", paramBundle, data, callback);
					}
				});
			}
		} catch (Throwable err) {
			UacLog.warn("TKTResolver", "[input:" + paramBundle + "] login4app failed(Throwable)", err);
			notifyError("login4app", new ApiError(2), callback);
		}
	}

	/**
	 * Example: if TktEntity.isValid rejects the result, the code is 4013 and nothing is saved; a
	 * valid entity saved under the request's appId gives rcode 0 and success, and a failed save
	 * gives 5003. The result bundle is built in every case but delivered only on success, with uid
	 * sent both as uid and as openId. A throw from saveTkt is not caught here; it reaches
	 * ChainedCallback.onSuccess, which reports ApiError(2).
	 */
	final void handleLoginResult(String action, Bundle paramBundle, Bundle data, ApiCallback callback) {
		String uid = ExtraUtils.getString(data, "uid");
		String tkt = ExtraUtils.getString(data, "tkt");
		String username = ExtraUtils.getString(data, "username");
		String loginsource = ExtraUtils.getString(data, "loginsource");
		String inputaccount = ExtraUtils.getString(data, "inputaccount");

		int rcode = 0;
		TktEntity tkt_entity = new TktEntity(uid, tkt, username, loginsource, inputaccount);
		if (!TktEntity.isValid(tkt_entity)) {
			UacLog.error("TKTResolver", "[entity:" + tkt_entity + "] invalid login result(tkt)");
			rcode = 4013;
		} else {
			String appId = ExtraUtils.getString(paramBundle, "appId");
			// The provider forwards to LocalSqliteProvider, which returns false for an empty
			// appId, so a request without appId ends in error 5003.
			boolean ret = provider.saveTkt(appId, tkt_entity);
			if (ret) {
				rcode = 0;
			} else {
				rcode = 5003;
			}
			UacLog.debug("TKTResolver", "[entity:" + tkt_entity + "] handleLogin4appResult put to sql (rcode):" + rcode);
		}

		Bundle result = new Bundle();
		ExtraUtils.putString(result, "uid", tkt_entity.getUid());
		ExtraUtils.putString(result, "openId", tkt_entity.getUid());
		ExtraUtils.putString(result, "tkt", tkt_entity.getTkt());
		ExtraUtils.putString(result, "loginsource", tkt_entity.getLoginSource());
		ExtraUtils.putString(result, "username", tkt_entity.getAccount());
		ExtraUtils.putString(result, "inputaccount", tkt_entity.getInputAccount());
		if (rcode == 0) {
			notifySuccess(action, result, callback);
		} else {
			notifyError(action, new ApiError(rcode), callback);
		}
	}

	/**
	 * Builds a new SSOClient for each check, and any throwable counts as unsupported, so callers
	 * fall back to LocalClient. Example: a reported version 1 with versionRequired 2 logs
	 * "unsupported" and returns false.
	 */
	private boolean isVersionAtLeast(Context context, int versionRequired) {
		try {
			SSOClient sso = new SSOClient(context);
			int version = sso.getApiVersion();
			if (version >= versionRequired) {
				UacLog.debug("TKTResolver", "[version:" + version + "] >= [versionRequired:" + versionRequired + "] sso api supported ...");
				return true;
			}
			UacLog.info("TKTResolver", "[version:" + version + "] < [versionRequired:" + versionRequired + "] sso api unsupported  ...");
		} catch (Throwable err) {
			UacLog.error("TKTResolver", "[versionRequired:" + versionRequired + "] get version failed(Throwable): " + err.getMessage());
		}
		return false;
	}

	/**
	 * A null callback is skipped, and a throw from the caller's handler is caught and logged, so
	 * it does not propagate back into the client that delivered the result.
	 */
	private void notifySuccess(String action, Bundle data, ApiCallback callback) {
		if (callback == null)
			return;
		try {
			callback.onSuccess(data);
		} catch (Throwable err) {
			// the result data carries the login ticket, so it is not logged
			UacLog.warn("TKTResolver", action + " callback result failed(Throwable)", err);
		}
	}

	private void notifyError(String action, ApiError errInfo, ApiCallback callback) {
		if (callback == null)
			return;
		try {
			callback.onError(errInfo);
		} catch (Throwable err) {
			UacLog.warn("TKTResolver", action + "[errInfo:" + errInfo + "] callback error failed(Throwable)", err);
		}
	}

	private void notifyCancel(String action, ApiCallback callback) {
		if (callback == null)
			return;
		try {
			callback.onCancel();
		} catch (Throwable err) {
			UacLog.warn("TKTResolver", action + " callback cancel failed(Throwable)", err);
		}
	}

	// Forwards results to the wrapped callback; subclasses may post-process a successful result
	class ChainedCallback implements ApiCallback {
		/**
		 * May be null; the notify helpers then drop the result.
		 */
		private ApiCallback delegate = null;
		private String action = null;

		public ChainedCallback(String action, ApiCallback delegate) {
			this.action = action;
			this.delegate = delegate;
		}

		@Override
		public void onSuccess(Bundle data) {
			// Any throw from handleResult, including one from an override, becomes ApiError(2) for
			// the delegate.
			try {
				handleResult(data);
			} catch (Throwable err) {
				UacLog.warn("TKTResolver", action + " handle result failed(Throwable)", err);
				notifyError(action, new ApiError(2), delegate);
			}
		}

		/**
		 * The default passes the data through unchanged; the overrides in startLogin replace it
		 * with the stored-ticket result.
		 */
		protected void handleResult(Bundle data) {
			UacLog.debug("TKTResolver", action + " nothing to do on handle result ...");
			notifySuccess(action, data, delegate);
		}

		@Override
		public void onCancel() {
			UacLog.info("TKTResolver", action + " on cancel ...");
			notifyCancel(action, delegate);
		}

		@Override
		public void onError(ApiError errInfo) {
			UacLog.error("TKTResolver", action + " on error(" + errInfo + ") ...");
			notifyError(action, errInfo, delegate);
		}
	}
}
