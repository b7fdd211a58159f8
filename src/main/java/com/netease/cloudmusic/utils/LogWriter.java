/*
 * Appends analytics events as one-line records to a file named by the current user id, rotates
 * that file on a timer and uploads older files zipped. The static log methods build a JSON object,
 * and postLog runs writeLog on the global handler's thread. writeLog opens or switches the file
 * when the user id changes, adds seq, pid and mode, and appends the line. In process type 1, a
 * self-rescheduling message 3 renames the file with a timestamp suffix and broadcasts the rotate
 * action so other processes close their streams; it then posts message 1 five seconds later to
 * upload. Other processes forward upload requests to it by broadcast.
 */
package com.netease.cloudmusic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.netease.analytics.Analytics;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.LogException;
import com.netease.cloudmusic.module.abtest.AbTestManager;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogWriter {

	/**
	 * Built when the class is first used, so the constructor's receiver registration and first
	 * tick happen on the first static log call.
	 */
	private static LogWriter instance = new LogWriter();
	/**
	 * Counts rotation ticks skipped in a row while sampling was still true; reset to 0 after a
	 * rotation.
	 */
	private int skipCount;

	private FileOutputStream logStream;
	/**
	 * Stays true until an event other than proxyAnalysis is written. While it is true, a tick
	 * skips rotation unless it is forced or two ticks were already skipped.
	 */
	private boolean sampling = true;
	/**
	 * Holds the user id whose file is open. Long.MIN_VALUE means no file is open; it never equals
	 * a real id, so openLogFile reopens.
	 */
	private long currentLogTime = Long.MIN_VALUE;
	/**
	 * Limits the write-failure report to one per instance.
	 */
	private boolean errorReported;

	/**
	 * Uses the global handler's looper, the same thread postLog posts to, so writes, rotation,
	 * closing and upload run one at a time. Message 1 uploads, 2 closes, 3 is the rotate tick.
	 */
	private Handler handler = new Handler(NeteaseMusicApplication.getInstance().getGlobalHandler().getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				uploadOldLogs();
				return;
			}
			if (msg.what == 2) {
				closeLogFile();
				return;
			}
			// An arg1 of 1 forces rotation whatever the sampling state; the constructor's first
			// tick carries it.
			if (msg.what == 3) {
				// Rotation is postponed up to two times while only proxy analysis logs were written
				if (!sampling || skipCount >= 2 || (msg.arg1 == 1)) {
					File file = getLogFile(currentLogTime);
					if (file.length() != 0) {
						// Renamed to "<id>_<millis>", so the next write opens a fresh "<id>" file
						// and upload still groups this one under the same id. An empty file is
						// left as is, and the counters stay unchanged.
						file.renameTo(new File(getLogPath(currentLogTime + "_" + System.currentTimeMillis())));
						closeLogFile();

						// Receivers in other processes close their stream on this action, so each
						// reopens the bare-id file on its next write.
						NeteaseMusicApplication.getInstance().sendBroadcast(new Intent(getRotateAction()));
						sendEmptyMessageDelayed(1, 5000);

						skipCount = 0;
						sampling = true;
					}
				} else {
					skipCount++;
				}
				// Keeps only one tick queued; requestUpload removes queued ticks before posting
				// its own.
				if (!hasMessages(3)) {
					long sendTime = 30000L;
					SessionManager session = SessionManager.getInstance();
					// The tick is 30 s, raised to 5 min once a user is logged in and 24 h have
					// passed since firstOpenAppTime. For example, userId 0 keeps 30 s.
					if (session.getUserId() != 0
							&& System.currentTimeMillis() - AppPreferences.getPreferences().getLong("firstOpenAppTime", 0) >= 1000 * 60 * 60 * 24) {
						sendTime = 5 * 60 * 1000;
					}
					sendEmptyMessageDelayed(3, Math.min(5 * 60 * 1000, sendTime));
				}
			}
		}
	};

	private int logMode;

	/**
	 * The process type decides the role: type 1 rotates and uploads, and the others only close
	 * their file when told to.
	 */
	public LogWriter() {
		logMode = NeteaseMusicApplication.getInstance().getProcessType();

		if (logMode == 1) {
			// The first tick comes after 20 s with arg1 of 1, forcing rotation of whatever earlier
			// runs left in the file.
			handler.sendMessageDelayed(handler.obtainMessage(3, 1, 0), 20000);

			NeteaseMusicApplication.getInstance().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					requestUpload();
				}
			}, new IntentFilter("com.netease.cloudmusic.action.UPLOAD_LOGFILE"));
		} else {
			NeteaseMusicApplication.getInstance().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handler.sendEmptyMessage(2);
				}
			}, new IntentFilter(getRotateAction()));
		}
	}

	protected String getRotateAction(){
		return "com.netease.cloudmusic.action.ROTATE_LOGFILE";
	}

	protected String getBiLogPrefName() {
		return "bilog_perfer_file";
	}

	protected String getOcPrefName() {
		return "log_oc_prefer_file";
	}


	public static LogWriter getInstance() {
		return instance;
	}

	/**
	 * In the rotating process, drops the queued tick and runs one at once; elsewhere it asks that
	 * process by broadcast.
	 */
	public void requestUpload() {
		if (logMode == 1) {
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);
		} else {
			NeteaseMusicApplication.getInstance().sendBroadcast(new Intent("com.netease.cloudmusic.action.UPLOAD_LOGFILE"));
		}
	}

	private File getLogFile(long time) {
		return new File(getLogPath(String.valueOf(time)));
	}

    protected String getLogDir(){
        return AppConstants.LOG_DIR;
    }

    protected String getLogPath(String filename){
        return getLogDir() + File.separator + filename;
    }


	/**
	 * Opens, in append mode, the file named by the current user id, and does nothing while that
	 * id's stream is already open. A changed id closes the old stream first. For ids above 0, the
	 * oc token is stored under the id so upload can send it with that id's zip later. On
	 * IOException logStream stays null and writeLog writes nothing.
	 */
	private synchronized void openLogFile() {
		long time = SessionManager.getInstance().getUserId();

		if (logStream != null) {
			if (time == currentLogTime) {
				return;
			}
			closeLogFile();
		}
		try {
			logStream = new FileOutputStream(getLogFile(time), true);
			currentLogTime = time;
			String oc = null;
			if (time > 0) {
				oc = NeteaseMusicUtils.getOcToken();
			}
			if (oc != null) {
				AppPreferences.getPreferencesByName(getOcPrefName()).edit().putString(String.valueOf(time), oc).commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives up when there is no network, on mobile data with data saving on, or on first app use
	 * over mobile data.
	 */
	private synchronized void uploadOldLogs() {
		if (!NeteaseMusicUtils.isNetworkAvailable()) {
			return;
		}

		boolean firstUseApp = AppPreferences.getPreferences().getBoolean("firstOpenApp", true);
		if ((NetworkUtils.isMobileNetwork() && NeteaseMusicUtils.isDataSavingEnabled()) || (firstUseApp && NeteaseMusicUtils.isMobileDataConnected())) {
			return;
		}

		String[] files = new File(getLogDir()).list();
		if (files == null || files.length <= 0) {
			return;
		}

		Map<Long, List<String>> logs = new HashMap<>();
		for (String filename : files) {
			// The file currently being appended to, under the bare id of this process or of the
			// current user, is left alone.
			if (filename.equals(String.valueOf(currentLogTime))
					|| filename.equals(String.valueOf(SessionManager.getInstance().getUserId()))) {
				continue;
			}
			// The part before the first underscore is the id, so "42" and "42_1700" both group
			// under 42.
			long time = Long.parseLong(filename.split("_")[0]);
			List<String> list = logs.get(time);
			if (!logs.containsKey(time)) {
				list = new ArrayList<>();
				logs.put(time, list);
			}
			list.add(filename);
		}

		if (logs.size() == 0) {
			return;
		}

		byte[] buf = new byte[8192];
		List<File> filesToDelete = new ArrayList<>();
		for (Map.Entry<Long, List<String>> entry : logs.entrySet()) {
			ByteArrayOutputStream buffer = null;
			ZipOutputStream zip = null;
			filesToDelete.clear();
			try {
				buffer = new ByteArrayOutputStream();
				zip = new ZipOutputStream(new BufferedOutputStream(buffer));
				// All files of one id are joined into the single entry "log".
				zip.putNextEntry(new ZipEntry("log"));
				for (String filename : entry.getValue()) {
					RandomAccessFile randomFile = null;
					try {
						File file = new File(getLogPath(filename));
						if (file.length() != 0) {
							// Only the last 1 MB of each file is uploaded
							long pos = Math.max(0, file.length() - 1024 * 1024);
							randomFile = new RandomAccessFile(file, "r");
							randomFile.seek(pos);
							if (pos > 0) {
								// When the head of a file is cut, a logDrop record marks the gap;
								// it also uses up a seq number.
								String record = buildLogLine("logDrop", null);
								zip.write(record.getBytes());
							}

							int read;
							while ((read = randomFile.read(buf)) != -1) {
								zip.write(buf, 0, read);
							}

						}
						// Empty files are queued for deletion as well; a file whose read failed is
						// not.
						filesToDelete.add(file);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						StreamUtils.closeQuietly(randomFile);
					}
				}
				zip.finish();
				zip.flush();

				long time = entry.getKey();
				String oc = AppPreferences.getPreferencesByName(getOcPrefName()).getString(String.valueOf(time), "");
				// Files are deleted only when the upload returns true. On false or an exception
				// they stay for the next run.
				if (verifyLogZip(buffer.toByteArray(), oc)) {
					for (File file : filesToDelete) {
						file.delete();
					}
					// Keeps the token while its id's file may still be written.
					if (time != currentLogTime && time != SessionManager.getInstance().getUserId()) {
						AppPreferences.getPreferencesByName(getOcPrefName()).edit().remove(String.valueOf(time)).commit();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ApiException e) {
				e.printStackTrace();
			} catch (LogException e) {
				e.printStackTrace();
			} finally {
				StreamUtils.closeQuietly(zip);
				StreamUtils.closeQuietly(buffer);
			}
		}
	}

    protected boolean verifyLogZip(byte[] content, String oc) {
        return ApiClient.getInstance().uploadLog(content, oc);
    }


	/**
	 * Resetting currentLogTime makes the next write reopen a file.
	 */
	private synchronized void closeLogFile() {
		StreamUtils.closeQuietly(logStream);
		logStream = null;
		currentLogTime = Long.MIN_VALUE;
	}

	/**
	 * Goes only to Analytics.onEvent, not to the file. The varargs overloads write to the file.
	 */
	public static void logEvent(String eventId) {
		logWithParams(eventId, null);
	}

	/** An event with its arguments goes into the log file */
	public static void logEvent(String eventId, Object... args) {
		logWithArgs(eventId, args);
	}

	/**
	 * Resolves to the deprecated String overload, which parses the text; null becomes an empty
	 * object, and parse errors are printed and the event dropped.
	 */
	public static void logEvent(String eventId, String json) {
		logJson(eventId, json);
	}

	public static void logJson(String eventId, Object... args) {
		logWithArgs(eventId, args);
	}

	public static void logType(String event) {
		logEvent(event);
	}

	public static void log(String eventId, Object... args) {
		logWithArgs(eventId, args);
	}

	public static void logTrack(String eventId, Object... args) {
		logWithArgs(eventId, args);
	}

	/** A statistics point of a screen action */
	public static void logAction(String code) {
		logEvent(code);
	}

	/**
	 * With a non-null value, the code is sent to Analytics and also written to the file with a
	 * value field.
	 */
	public static void logAction(String code, String value) {
		logEvent(code);
		if (value != null) {
			logWithArgs(code, "value", value);
		}
	}

	public static void logClick(String code) {
		logEvent(code);
	}

	public static void logEventCode(String code) {
		logEvent(code);
	}

	public static void logWithParams(String eventId, Map args) {
		Analytics analytics = Analytics.getInstance();
		if (analytics != null) {
			analytics.onEvent(eventId, args);
		}
	}

	@Deprecated
	public static void logJson(final String eventId, final String json) {
		try {
			JSONObject obj = JSONObject.parseObject(json == null ? "{}" : json);

			postLog(eventId, obj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void logWithArgs(String eventId, Object... args) {
		JSONObject obj = JsonUtils.buildJsonObject(args);
		postLog(eventId, obj);
	}

	/**
	 * Defers the write to the global handler thread, so callers do no file work themselves.
	 */
	private static void postLog(final String eventId, final JSONObject obj) {
		NeteaseMusicApplication.getInstance().getGlobalHandler().post(new Runnable() {
			@Override
			public void run() {
				instance.writeLog(eventId, obj);
			}
		});
	}

	private String getSeqPrefName() {
		return getBiLogPrefName() + "_" + logMode;
	}

	/**
	 * Takes this mode's sequence number from preferences and stores the next one, wrapping from
	 * Long.MAX_VALUE to 1; a stored 5 gives seq 5 and leaves 6. Fields are put into obj itself.
	 * The line is seconds since epoch, \1, event id, \1, JSON, newline.
	 */
	private String buildLogLine(String eventId, JSONObject obj) {
		String perfName = getSeqPrefName();

		long seq = AppPreferences.getPreferencesByName(perfName).getLong("logSeq", 1L);
		long nextSeq;
		if (seq != Long.MAX_VALUE) {
			nextSeq = seq + 1;
		} else {
			nextSeq = 1L;
		}
		AppPreferences.getPreferencesByName(perfName).edit().putLong("logSeq", nextSeq).apply();

		if (obj == null) {
			obj = new JSONObject();
		}
		obj.put("seq", seq);
		obj.put("pid", Process.myPid());
		obj.put("lca", logMode);

		AbTestManager.getInstance().refresh(true);
		if (AbTestManager.getInstance().getAbTestInfo() != null) {
			obj.put("abtest", AbTestManager.getInstance().getAbTestInfo());
		}

		if (NeteaseMusicApplication.isAppInBackground()) {
			obj.put("_ib", 1);
		}

		String log = "" + System.currentTimeMillis() / 1000 + '\1';
		log += eventId + '\1';
		log += obj.toString();
		log += "\n";
		return log;
	}

	/**
	 * Any failure to open leaves logStream null, and the event is dropped without a report.
	 */
	protected void writeLog(String eventId, JSONObject obj) {
		openLogFile();
		if (logStream != null) {
			try {
				String logLine = buildLogLine(eventId, obj);
				writeBytes(logLine);
				// Any event but proxyAnalysis makes the file count as worth rotating.
				if (sampling && !isProxyAnalysis(eventId)) {
					sampling = false;
				}
			} catch (final IOException e) {
				e.printStackTrace();
				if (!errorReported) {
					errorReported = true;
					// The report carries pid, the next seq to assign, mode, and whether this
					// instance is an HttpDnsManager.
					final long seq = AppPreferences.getPreferencesByName(getSeqPrefName()).getLong("logSeq", 1L);
					NeteaseAsyncTask.submit(new Runnable() {
						@Override
						public void run() {
							try {
								ApiClient.getInstance().reportLogWriteError(e.getMessage(), Process.myPid() + "," + seq + "," + logMode + "," + (LogWriter.this instanceof HttpDnsManager));
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (ApiException e1) {
								e1.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	private boolean isProxyAnalysis(String eventId) {
		return "proxyAnalysis".equals(eventId);
	}

	/**
	 * Encodes with the platform default charset.
	 */
	private void writeBytes(String log) throws IOException {
		logStream.write(log.getBytes());
	}

	public static void logDownloadFailure(String url, int errorCode, String errorMessage) {
		logFailure(false, url, errorCode, errorMessage);
	}

	/**
	 * Writes an error record whose message field is a JSON string, and may start network pings.
	 */
	public static void logFailure(boolean isPlayerFailed, String url, int errorCode, String errorMessage) {
		final JSONObject obj = new JSONObject();
		obj.put("type", isPlayerFailed ? "PlayFail" : "DownloadFailed");
		obj.put("code", errorCode);
		JSONObject msg = new JSONObject();
		msg.put("NetworkStatus", NeteaseMusicUtils.getNetworkStatus());
		msg.put("ErrorCode", Integer.MIN_VALUE);
		msg.put("Error", errorMessage);
		msg.put("URL", url);
		obj.put("message", msg.toString());

		postLog("error", obj);

		if ((errorCode == -2 || errorCode == -1)) {
			// Pings run at most once an hour. lastPingTime is set when a run is started.
			synchronized (LogWriter.class) {
			if (System.currentTimeMillis() - lastPingTime > 60 * 60 * 1000 && !NeteaseMusicUtils.isOfflineMode()) {
				lastPingTime = System.currentTimeMillis();
				NeteaseAsyncTask.submit(new Runnable() {
					@Override
					public void run() {
						try {
							String baiduResult = NeteaseMusicUtils.execCommand("ping -c 5 -w 15 baidu.com");

							JSONObject json = new JSONObject();
							json.put("baidu.com", baiduResult);

							String[] hosts = {
									"m1.media.example", "m2.media.example"
							};
							for (int i = 0; i < hosts.length; i++) {
								json.put(hosts[i], NeteaseMusicUtils.execCommand("ping -c 5 -w 15 " + hosts[i]));
							}
							postLog("ping", json);

							// Stamped again after the pings finish, so the hour also counts from
							// completion.
							synchronized (LogWriter.class) { lastPingTime = System.currentTimeMillis(); }
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
			}
		}
	}


	/**
	 * Sends event to Analytics only when it is not blank, then writes logId with the type to the
	 * file.
	 */
	public static void logType(String type, String event, String logId) {
		if (StringUtils.isNotBlank(event)) {
			logEvent(event);
		}
		logWithArgs(logId, "type", type);
	}


	public static void logTypeValue(String type, String event, String logId, String typeValue, String info) {
		if (StringUtils.isNotBlank(event)) {
			logEvent(event);
		}
		logWithArgs(logId, "type", type, "value", typeValue, "id", info);
	}


	public static void logWithType(String event, String logId, Object... args) {
		if (StringUtils.isNotBlank(event)) {
			logEvent(event);
		}
		logWithArgs(logId, args);
	}

	/**
	 * Starts two hours in the past, so the first qualifying failure pings at once.
	 */
	private static long lastPingTime = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
}
