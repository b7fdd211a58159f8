/*
 * Wraps account-service requests as fire-and-forget tasks: login, tokens, auth codes,
 * registration, password reset, activation checks, captcha and logo fetches. Each public request
 * method builds a log tag, hands a runnable to TaskExecutor and returns true at once. The runnable
 * asks the shared WsClient for a BaseAgent, executes it, reads named fields from the response and
 * reports through the matching Callback sub-interface. A status of 0 means success, a rejected
 * call passes on the agent's result code, and a thrown exception leaves the starting value of 1.
 * HandlerTask runs a callback step either directly or posted to an Android Handler.
 */
package com.zalrelor.uac.android.common.wsapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import com.zalrelor.uac.android.common.net.BaseAgent;
import com.zalrelor.uac.android.common.net.HttpTransporter;
import com.zalrelor.uac.android.common.util.DeviceInfo;
import com.zalrelor.uac.android.common.util.HttpClient2;
import com.zalrelor.uac.android.common.util.PhotoUtil;
import com.zalrelor.uac.android.common.util.StringUtils;
import com.zalrelor.uac.android.common.util.TaskExecutor;
import com.zalrelor.uac.android.common.util.TaskExecutor.NamedRunnable;
import com.zalrelor.uac.android.common.util.UacLog;

/**
 * Instances share only client, context and handler between requests. Each request runs as its own
 * queued task, so nothing here orders the callbacks of two requests made one after the other.
 */
public class BasicWsApi {
    
    /**
     * Empty marker that every callback interface below extends, so HandlerTask can hold any of
     * them in one field.
     */
    public interface Callback {
        
    }
    
    public interface ResultCallback extends Callback {
        
        /**
         * For the request methods here, resultCode is 0 on success, the agent's result code when
         * the server rejects the call, or 1 when an exception was thrown before a code was set.
         */
        void onResult(int resultCode);
    }
    
    public interface CaptchaCallback extends Callback {
        
        /**
         * image is the raw response body when resultCode is 0 and null in every other case.
         */
        void onCaptcha(int resultCode, byte[] image);
    }
    
    public interface LogoBytesCallback extends Callback {
        
        /**
         * resultCode comes straight from HttpTransporter's completion callback, or is 1 with null
         * bytes when starting the download throws.
         */
        void onLogoBytes(int resultCode, byte[] imageBytes);
    }
    
    public interface LogoPathCallback extends Callback {
        
        /**
         * imagePath is null whenever resultCode is not 0.
         */
        void onLogoPath(int resultCode, String imagePath);
    }
    
    public interface LoginCallback extends Callback {
        
        /**
         * uid and token stay null unless resultCode is 0; the token is read from the response
         * field "rtkt".
         */
        void onLogin(int resultCode, String uid, String token);
    }
    
    public interface DynamicLoginCallback extends Callback {
        
        /**
         * isSetPwd is false unless the call succeeded and the response flag "isSetPwd" was set.
         */
        void onDynamicLogin(int resultCode, String uid, String token, boolean isSetPwd);
    }
    
    public interface TokenCallback extends Callback {
        
        /**
         * When the response is not read, expiresIn is 0, setIdCard is 0 and setIdCardSkip is 1,
         * because those are the starting values in getToken.
         */
        void onToken(int resultCode, String openid, String accessToken, String refreshToken, long expiresIn, int setIdCard, int setIdCardSkip);
    }
    
    public interface AuthCodeCallback extends Callback {
        
        /**
         * setIdCard and setIdCardSkip start at 0 and 1 and keep those values when the response
         * flags are missing or not numeric.
         */
        void onAuthCode(int resultCode, String authCode, int setIdCard, int setIdCardSkip);
    }
    
    public interface AppInfoCallback extends Callback {
        
        /**
         * Shared by getAppInfo and getBasicUserInfo; info is the agent's whole response bundle on
         * success and null otherwise.
         */
        void onAppInfo(int resultCode, Bundle info);
    }
    
    public interface ListCallback<V> extends Callback {
        
        /**
         * Used by getSmsChannels with String elements; list is null unless the call succeeded.
         */
        void onList(int resultCode, V[] list);
    }
    
    public interface PresentCallback extends Callback {
        
        /**
         * phone is read from the response on both success and server failure, so it can be
         * non-null even when resultCode is not 0.
         */
        void onPresent(int resultCode, String phone);
    }
    
    public interface PollingCallback extends Callback {
        
        /**
         * uid and tkt are set only on success, while phone is also read on failure.
         */
        void onPolling(int resultCode, String phone, String uid, String tkt);
    }
    
    public interface RegisterCallback extends Callback {
        
        /**
         * uid carries the response field "accountid" and is null unless resultCode is 0.
         */
        void onRegister(int resultCode, String uid);
    }

    /**
     * Stored at construction. The request methods call their callbacks directly instead of posting
     * them through this handler.
     */
    public Handler handler = null;
    /**
     * Obtained from the context in the constructor; every request method asks it for a BaseAgent
     * bound to one endpoint and its arguments.
     */
    public WsClient client = null;
    /**
     * Needed by getSmsChannels to read SIM details and by the constructor to obtain the client.
     */
    public Context context = null;

    /**
     * The context must be usable by WsClient.getInstance, because the client is resolved here
     * rather than on first request.
     */
    public BasicWsApi(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        client = WsClient.getInstance(context);
    }
    
	/**
	 * Reads the SIM's IMSI and CCID, sends them with appId, and reports the server's ";"-separated
	 * channel string as an array. The result reaches the caller only through the callback; the
	 * returned true says nothing about the request.
	 */
	public boolean getSmsChannels(final String appId, final ListCallback<String> callback) {
		String tag = "[getSMSChannels][appId:" + appId + "]";
		UacLog.debug("BasicWsApi", tag + " get sms channels ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                String[] smsChannels = null;
                int statusCode = 1;
                try {
                    // With no SIM info, both identifiers go to the server as empty strings rather
                    // than null.
                    String imsi = "";
                    String ccid = "";
                	final DeviceInfo.SimInfo simInfo = DeviceInfo.getSimInfo(context);
                	if (simInfo != null) {
                		imsi = simInfo.getImsi();
                		ccid = simInfo.getCcid();
                	}
                    BaseAgent agent = client.smsChannels(imsi, ccid, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        String smsChannel = agent.getString("smschannel");
                        // Spaces are stripped before splitting, so "a; b;c" becomes {"a","b","c"}.
                        // String.split drops trailing empty pieces, so "a;b;" gives {"a","b"},
                        // while an empty string gives a one-element array holding "".
                        smsChannels = smsChannel.replace(" ", "").split(";");
                        // If the response has no usable "smschannel" string, replace throws. That
                        // reaches the catch below with statusCode still 1 and smsChannels null.
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] get sms channels ok(" + smsChannel + ")");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get sms channels failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get sms channels failed(Exception)", e);

                } finally {
                	// The finally block makes the callback fire exactly once per request, whether
                	// the agent succeeded, failed or threw.
                	if (callback != null) {
                		callback.onList(statusCode, smsChannels);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * The password argument is encoded with HttpClient2.encode on the caller's thread before the
     * task is queued. Only the encoded form reaches the client.
     */
    public boolean login(final String account, String encrypt, final String appId, final LoginCallback callback) {
        final String pwd = HttpClient2.encode(encrypt);
        // The password is written as "..." so the log tag never carries it; the account and appId
        // are logged as given.
        String tag = "[login][account:" + account + "][pwd:...][appId:" + appId + "]";
        UacLog.debug("BasicWsApi", tag + " login ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                String uid = null;
                String tkt = null;
                int statusCode = 1;
                try {
                    BaseAgent agent = client.login(account, pwd, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        uid = agent.getString("uid");
                        // The session ticket comes from "rtkt", unlike pollingOnActivate, which
                        // reads "tkt".
                        tkt = agent.getString("rtkt");
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] login ok(" + uid + ",...)");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] login failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] login failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onLogin(statusCode, uid, tkt);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * Logs in with a one-time code instead of a password and also reports whether the account
     * already has a password. Unlike login, the code is sent and logged unencoded.
     */
    public boolean dynamicLogin(final String account, final String code, final String appId, final DynamicLoginCallback callback) {
        String tag = "[dynamicLogin][account:" + account + "][code:" + code + "][appId:" + appId + "]";
        UacLog.debug("BasicWsApi", tag + " dynamicLogin ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                String uid = null;
                String tkt = null;
                boolean isSetPwd = false;
                int statusCode = 1;
                try {
                    BaseAgent agent = client.dynamicLogin(account, code, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        uid = agent.getString("uid");
                        tkt = agent.getString("rtkt");
                        // getFlag turns the response field into a boolean; the other fields are
                        // read as strings.
                        isSetPwd = (agent.getFlag("isSetPwd"));
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] login ok(" + uid + ",...)");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] login failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] login failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onDynamicLogin(statusCode, uid, tkt, isSetPwd);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Sends the identity card number and name for the user identified by uid and ticket. Only a
     * status reaches the callback, and the server's response fields are not read.
     */
    public boolean bindIdCard(final String uid, final String tkt, final String devid, final String idcard, final String name, final ResultCallback callback) {
    	String tag = "[uid:"+ uid +"][tkt:...][devid:"+devid+"][idcard:"+idcard+"][name:\" + name + \"]";
		UacLog.debug("BasicWsApi", tag + " bindIdCard   ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                try {
                    BaseAgent agent = client.bindIdCard(uid, tkt, devid,idcard,name);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] bindIdCard code ok");
                    } else {
                    	statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] bindIdCard failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] bindIdCard failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onResult(statusCode);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * The whole response is handed back as a Bundle, so callers pick out fields by key themselves.
     */
    public boolean getAppInfo(final String appId, final AppInfoCallback callback) {
    	String tag = "[getAppInfo][appId:" + appId + "]";
		UacLog.debug("BasicWsApi", tag + " get appInfo ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                Bundle appInfo = null;
                try {
                    BaseAgent agent = client.appInfo(appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                    	// The bundle is logged in full on success, so every field the server
                    	// returns appears in the info log.
                    	appInfo = agent.getBundle();
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] get app info ok(" + appInfo + ")");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get app info failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get app info failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onAppInfo(statusCode, appInfo);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * Authenticates with uid and ticket and returns the profile through AppInfoCallback, the same
     * shape as getAppInfo.
     */
    public boolean getBasicUserInfo(final String uid, final String tkt, final String appId, final AppInfoCallback callback) {
    	String tag = "[getBasicUserInfo][uid:" + uid + "][tkt:...][appId:" + appId + "]";
		UacLog.debug("BasicWsApi", tag + " get basic user info ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                Bundle appInfo = null;
                try {
                    BaseAgent agent = client.basicUserInfo(uid, tkt, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                    	appInfo = agent.getBundle();
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] get basic user info ok(" + appInfo + ")");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get basic user info failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get basic user info failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onAppInfo(statusCode, appInfo);
                	}
                }
            }
        });
        return true;
    }

 
    
    /**
     * Exchanges a uid and ticket for an openid, access token, refresh token and lifetime under the
     * given scope, plus two identity-card flags.
     */
    public boolean getToken(final String uid, final String tkt, final String appId, final String scope, final TokenCallback callback) {
    	String tag = "[uid:"+ uid +"][tkt:...][appId:"+appId+"][scope:"+scope+"]";
		UacLog.debug("BasicWsApi", tag + " get token ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                String openId = null;
                String accessToken = null;
                String refreshToken = null;
                long expiresIn = 0;
                int setIdCard = 0;
                // Reported as is when the call fails or throws before the flags are parsed.
                int setIdCardSkip = 1;
                try {
                    BaseAgent agent = client.token(uid, tkt, appId, scope);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        openId = agent.getString("openid");
                        accessToken = agent.getString("access_token");
                        refreshToken = agent.getString("refresh_token");
                        // expires_in, setidcard and setidcardskip must all be numeric strings. A
                        // non-numeric one throws NumberFormatException into the outer catch,
                        // leaving statusCode at 1. Any openId or tokens already read are still
                        // passed to the callback.
                        expiresIn = Long.valueOf(agent.getString("expires_in"));
                        String strSetIdCard = agent.getString("setidcard");
                        String strSetIdCardSkip = agent.getString("setidcardskip");
                        setIdCard = Integer.parseInt(strSetIdCard);
                        setIdCardSkip = Integer.parseInt(strSetIdCardSkip);
                        // A response the agent counts as successful is still rejected with 1007
                        // when openid or access_token is empty. For example, openid "abc" with an
                        // empty access_token yields 1007.
                        if (StringUtils.isEmpty(openId) || StringUtils.isEmpty(accessToken)) {
                        	statusCode = 1007;
                            UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get token implicit invalid(" + openId + ",...,...," + expiresIn + ")");
                        } else {
                        	statusCode = 0;
                            UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] get token implicit ok(" + openId + ",...,...," + expiresIn + ")");
                        }
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get token implicit failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "] get token implicit failed(Exception)", e);

                } finally {
                    // The callback always gets the current values of every local, so on failure it
                    // sees the defaults or whatever was read before the error.
                    if (callback != null) {
                        callback.onToken(statusCode, openId, accessToken, refreshToken, expiresIn, setIdCard, setIdCardSkip);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Like getToken, but returns a one-time authorization code and treats the identity-card flags
     * as optional.
     */
    public boolean getAuthCode(final String uid, final String tkt, final String appId, final String scope, final AuthCodeCallback callback) {
    	String tag = "[uid:"+ uid +"][tkt:...][appId:"+appId+"][scope:"+scope+"]";
		UacLog.debug("BasicWsApi", tag + " get auth code ...");
        // A plain Runnable is queued here rather than a NamedRunnable, so the tag is not attached
        // to the task itself.
        TaskExecutor.execute(new Runnable() {
            public void run() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                String authCode = null;
                int setIdCard = 0;
                int setIdCardSkip = 1;
                try {
                    BaseAgent agent = client.authCode(uid, tkt, appId, scope);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        authCode = agent.getString("code");
                        // Flag parsing is isolated so that bad flags do not fail the request.
                        // Parsing runs in order, so setidcard "1" with setidcardskip "x" leaves
                        // setIdCard 1 and setIdCardSkip reset to 1.
                        try {
                            String strSetIdCard = agent.getString("setidcard");
                            String strSetIdCardSkip = agent.getString("setidcardskip");
                            setIdCard = Integer.parseInt(strSetIdCard);
                            setIdCardSkip = Integer.parseInt(strSetIdCardSkip);
                        } catch (NumberFormatException e) {
                            // missing or malformed id card flags keep their defaults
                            setIdCardSkip = 1;
                        }
                        // An empty "code" in a successful response is reported as 5001 instead of
                        // 0.
                        if (StringUtils.isEmpty(authCode)) {
                        	statusCode = 5001;
                            UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get auth code invalid(" + authCode + ")");
                        } else {
                        	statusCode = 0;
                            UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] get auth code ok(" + authCode + ")");
                        }
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] get auth code failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "] get auth code failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onAuthCode(statusCode, authCode, setIdCard, setIdCardSkip);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Asks whether the SIM identified by ccid and imsi is already known for appId and returns the
     * linked phone.
     */
    public boolean checkPresentOnActivate(final String ccid, final String imsi, final String deviceId, final String deviceModel, final String appId, final PresentCallback callback) {
    	String tag = "[ccid:"+ ccid +"][imsi:"+imsi+"][deviceId:"+deviceId+"][deviceModel:"+deviceModel+"][appId:"+appId+"]";
        UacLog.debug("BasicWsApi", tag + " check present on activate ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                String phone = null;
                try {
                    // deviceId and deviceModel appear only in the log tag; only ccid, imsi and
                    // appId go to the client.
                    BaseAgent agent = client.checkPresentOnActivate(ccid, imsi, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                    	statusCode = 0;
                    	phone = agent.getString("phone");
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] check present on activate code ok(" + phone + ")");
                    } else {
                        statusCode = agent.getResultCode();
                    	// The phone is read even when the server rejects the call, so callers may
                    	// get a number together with a non-zero status.
                    	phone = agent.getString("phone");
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] check present on activate failed(" + statusCode+","+phone + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] check present on activate failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onPresent(statusCode, phone);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Checks whether activation for simId has completed and, if so, returns the phone, uid and
     * ticket. deviceId and deviceModel are only logged.
     */
    public boolean pollingOnActivate(final String simId, final String deviceId, final String deviceModel, final String appId, final PollingCallback callback) {
        String tag = "[simId:"+ simId +"][deviceId:"+deviceId+"][deviceModel:"+deviceModel+"][appId:"+appId+"]";
        UacLog.debug("BasicWsApi", tag + " polling on activate ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                String phone = null;
                String uid = null;
                String tkt = null;
                try {
                    BaseAgent agent = client.pollingOnActivate(simId, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                    	phone = agent.getString("phone");
                    	uid = agent.getString("uid");
                    	// The ticket field here is "tkt", not the "rtkt" used by the login calls.
                    	tkt = agent.getString("tkt");
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] polling on activate code ok");
                    } else {
                        statusCode = agent.getResultCode();
                    	// On failure only the phone is read; uid and tkt stay null.
                    	phone = agent.getString("phone");
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] polling on activate failed(" + statusCode+","+phone + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] polling on activate failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onPolling(statusCode, phone, uid, tkt);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Requests a one-time code for phone login. Alongside the phone and appId it sends an encoded
     * value derived from the phone number.
     */
    public boolean dynamicLoginGetActivateCode(final String phone, final String appId, final ResultCallback callback) {
    	// The phone is joined to a fixed suffix before encoding, so the encoded value changes with
    	// the phone and is computed on the caller's thread.
    	String encrypt = phone +"YOUR_SIGN_SALT";
        final String encryptStr = HttpClient2.encode(encrypt);
        String tag = "[phone:"+ phone +"][appId:"+appId+"]";
        UacLog.debug("BasicWsApi", tag + " dynamic login get activate code ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                try {
                    BaseAgent agent = client.dynamicLoginGetActivateCode(phone, appId, encryptStr);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] dynamic login get activate code ok");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] dynamic login get activate code failed(" + statusCode+","+phone + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] dynamic login get activate code failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onResult(statusCode);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Registers a phone account using the activation code and a password encoded the same way as
     * in login. The server's account id is returned.
     */
    public boolean registerPhone(final String phone, String code, String encrypt, final String nickname, final String appId, final RegisterCallback callback) {
        final String pwd = HttpClient2.encode(encrypt);
        // The code and nickname are logged in the tag; only the password is masked.
        String tag = "[phone:"+ phone +"][code:" + code + "][pwd:...][nickname:"+ nickname +"][appId:"+appId+"]";
        UacLog.debug("BasicWsApi", tag + " register phone ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                String uid = null;
                try {
                    BaseAgent agent = client.registerPhone(phone, code, pwd, nickname, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                    	// The new account's id is read from "accountid" and reported as uid.
                    	uid = agent.getString("accountid");
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] register phone ok(" + uid + ")");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] register phone failed(" + statusCode + ")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] register phone failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onRegister(statusCode, uid);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Sets a new password for a phone account after password recovery, using the activation code.
     * The password is encoded as in login and only a status comes back.
     */
    public boolean findPwdPhoneSetPwd(final String phone, final String code, String encrypt, final String appId, final ResultCallback callback) {
        final String pwd = HttpClient2.encode(encrypt);
        String tag = "[phone:"+ phone +"][activateCode:" + code + "][pwd:...][appId:"+appId+"]";
        UacLog.debug("BasicWsApi", tag + " findpwd phone set pwd ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                try {
                    BaseAgent agent = client.findPwdPhoneSetPwd(phone, code, pwd, appId);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone set pwd ok");
                    } else {
                        statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone set pwd failed(" + statusCode+")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone set pwd failed(Exception)", e);

                } finally {
                    if (callback != null) {
                        callback.onResult(statusCode);
                    }
                }
            }
        });
        return true;
    }
    
    /**
     * Fetches raw image bytes from logoUrl through HttpTransporter. It does not use the WsClient,
     * so result codes here come from the transporter, not from a BaseAgent.
     */
    public boolean downloadLogo(final String logoUrl, final LogoBytesCallback callback) {
        String tag = "[logoUrl:"+ logoUrl +"]";
        UacLog.debug("BasicWsApi", tag + " download logo ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                try {
                    // The completion callback forwards result and data unchanged, so their meaning
                    // follows HttpTransporter's own codes.
                    HttpTransporter.create().download(logoUrl, new HttpTransporter.DownloadCallback() {
						@Override
						public void onComplete(int result, byte[] data) {
							long millis = System.currentTimeMillis() - startMillis;
							UacLog.info("BasicWsApi", tag +"[millis:" + millis + "] download logo result(" + result+")");
	                        if (callback != null) {
	                            callback.onLogoBytes(result, data);
	                        }
						}
					}, null);
                    
                } catch (Throwable throwable) {
                    // Catches Throwable rather than Exception, so errors thrown while starting the
                    // download are also turned into a callback with status 1 and null bytes.
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag +"[millis:" + millis + "] download logo failed(Throwable)", throwable);
                    if (callback != null) {
                        callback.onLogoBytes(1, null);
                    }
                }
            }
        });
        return true;
    }
    
    // Returns the cached logo file path, downloading and saving the logo first if it is not cached yet
    public boolean getUserLogo(final String uid, final String logoUrl, final LogoPathCallback callback) {
        // The cache file name is derived from logoUrl alone, so the uid only appears in the log
        // tag.
        String tag = "[logoUrl:"+ logoUrl +"][uid:"+ uid +"]";
        UacLog.debug("BasicWsApi", tag + " get User Logo ...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
               
                // PhotoUtil maps the URL to a local path; whether a cached copy exists decides
                // between a download and an immediate answer.
                final String photoPath = PhotoUtil.getPhotoPath(logoUrl);
    			final File file = new File(photoPath);
    			if (!file.exists()) {
    				// downloadLogo queues a second task, so on a cache miss the callback runs from
    				// the download's completion, not from this task.
    				downloadLogo(logoUrl, new LogoBytesCallback() {
    					
						@Override
						public void onLogoBytes(int result, byte[] logoBytes) {
							long millis = System.currentTimeMillis() - startMillis;
							UacLog.info("BasicWsApi", tag +"[millis:" + millis + "] get User Logo  result(" + result+")");
		                    if (callback != null) {
		                    	if (result == 0) {
		                			// The downloaded bytes are written to the cache file, and the
		                			// path saveHeadFile returns is what the caller receives.
		                			String logoPath = PhotoUtil.saveHeadFile(file, logoBytes);
		                			callback.onLogoPath(result, logoPath);
		                		} else {
		                			callback.onLogoPath(result, null);
		                		}
		                    }
						}
					});
    			}
    			else if (callback != null) {
    				// On a cache hit nothing is fetched; the callback gets 0 and the existing
    				// file's absolute path.
    				callback.onLogoPath(0,file.getAbsolutePath());
    			}
            }
        });
        return true;
    }
    
    /**
     * Fetches a captcha image for captchaKey. Width, height and length are passed to the client as
     * strings without checks.
     */
    public boolean getCaptchaImg(final String appId,final String captchaKey,final String width,final String height,final String length,final CaptchaCallback callback) {
        String tag="[appid:"+appId+"][captchaKey:"+captchaKey+"][width:" + width + "][height:" + height + "][length:" + length + "]";
        UacLog.debug("BasicWsApi", tag + " getCaptchaImg...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                byte[] captchab = null;
                int statusCode = 1;
                try {
                    BaseAgent agent = client.getCaptchaImg(appId, captchaKey, width,height,length);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                    	// The image is the agent's raw body, not a parsed field.
                    	captchab = agent.getBody();
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] getCaptchaImg code ok");
                    } else {
                    	statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] getCaptchaImg failed(" + statusCode+")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] getCaptchaImg failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onCaptcha(statusCode, captchab);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * Requests a registration activation code for the phone, gated by a captcha: captchaKey names
     * the image fetched by getCaptchaImg and captchaCode is the user's answer.
     */
    public boolean registerPhoneGetActivateCodeSafe(final String phone, final String appId, final String captchaKey,final String captchaCode,final ResultCallback callback) {
        String tag="[phone:"+phone+"][appId:"+appId+"][captchakey:"+captchaKey+"][captchacode:"+captchaCode+"]";
        UacLog.debug("BasicWsApi", tag + " register phone get activate code Safe...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                try {
                    BaseAgent agent = client.registerPhoneGetActivateCodeSafe(phone, appId, captchaKey, captchaCode);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] register phone get activate Safe code ok");
                    } else {
                    	statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] register phone get activate Safe code failed(" + statusCode+")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] register phone get activate code Safe failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onResult(statusCode);
                	}
                }
            }
        });
        return true;
    }
    
    /**
     * Same captcha-gated flow as registerPhoneGetActivateCodeSafe, but for the password-recovery
     * code.
     */
    public boolean findPwdPhoneGetActivateCodeSafe(final String phone, final String appId, final String captchaKey,final String captchaCode,final ResultCallback callback) {
        String tag="[phone:"+phone+"][appId:"+appId+"][captchakey:"+captchaKey+"][captchacode:"+captchaCode+"]";
        UacLog.debug("BasicWsApi", tag + " findpwd phone get activate code Safe...");
        TaskExecutor.execute(new NamedRunnable(tag) {
            @Override
            public void onRun() {
                long startMillis = System.currentTimeMillis();
                int statusCode = 1;
                try {
                    BaseAgent agent = client.findPwdPhoneGetActivateCodeSafe(phone, appId, captchaKey, captchaCode);
                    agent.execute();
                    long millis = System.currentTimeMillis() - startMillis;
                    if (agent.isSuccess()) {
                        statusCode = 0;
                        UacLog.info("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone get activate Safe code ok");
                    } else {
                    	statusCode = agent.getResultCode();
                        UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone get activate Safe code failed(" + statusCode+")");
                    }
                    
                } catch (Exception e) {
                    long millis = System.currentTimeMillis() - startMillis;
                    UacLog.error("BasicWsApi", tag + "[millis:" + millis + "] findpwd phone get activate code Safe failed(Exception)", e);

                } finally {
                	if (callback != null) {
                		callback.onResult(statusCode);
                	}
                }
            }
        });
        return true;
    }

    
    /**
     * Base for work that must run on a given Handler's thread. A subclass puts its callback
     * invocation in onDispatch, and dispatch decides where it runs.
     */
    public abstract static class HandlerTask {
        
        private String tag = null;
        private Handler handler = null;
        private Callback callback = null;
        public HandlerTask(String tag, Handler handler, Callback callback) {
            super();
            this.handler = handler;
            this.tag = tag;
            this.callback = callback;
        }
        
        /**
         * With no handler, onDispatch runs on the caller's thread; otherwise it is posted and runs
         * later on the handler's looper. Either way it is skipped when the callback is null.
         */
        public void dispatch() {
            if (handler == null) {
                if (callback != null) {
                    onDispatch();
                }
            } else {
                // The null check on callback is repeated inside the posted runnable, so the
                // decision is made when the task runs, not when it is posted.
                handler.post(new NamedRunnable(tag) {
                    @Override
                    public void onRun() {
                        if (callback != null) {
                            onDispatch();
                        }
                    }
                });
            }
        }
        
        /**
         * Runs at most once per dispatch call and only when a callback was supplied, so
         * implementations may use the callback without a null check.
         */
        protected abstract void onDispatch();
    }
}
