/*
 * Keeps one logcat child process per app process, writing to a fresh file. start prunes old files,
 * writes a header line, stores the file name in the shared preferences and then launches logcat on
 * that file. stop kills the process and restart does both. All three lock the single instance, so
 * a second start while logcat runs does nothing.
 */
package com.lanvazo.android.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbefen.android.EasiioApp;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log to a file in the log folder with a logcat process, and keeps the name of
 * the current file in the preferences, where GetAppLogTASK finds it to share it. Only the newest
 * files are kept.
 */
public class LogcatFileManager {
	private static final String TAG = "[EASIIO]LogcatFileManager";

	private static final int MAX_LOG_FILES = 5;

	private static LogcatFileManager sInstance = null;

	private Process mLogcatProcess = null;

	public static synchronized LogcatFileManager getInstance() {
		if (sInstance == null) {
			sInstance = new LogcatFileManager();
		}
		return sInstance;
	}

	public synchronized void start() {
		if (mLogcatProcess != null) {
			return;
		}
		Context context = EasiioApp.getContextEasiio();
		if (context == null) {
			return;
		}
		try {
			File dir = new File(FileUtils.getEasiioLogFilePath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Pruning runs before the new file exists, so with MAX_LOG_FILES at 5 it leaves four
			// older files and the new one makes five.
			deleteOldFiles(dir);
			String fileName = "logcat_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
					+ "_" + android.os.Process.myPid() + ".log";
			File file = new File(dir, fileName);
			FileWriter header = new FileWriter(file);
			header.write("--- " + context.getPackageName() + " log, process " + android.os.Process.myPid() + "\n");
			header.close();
			SharedPreferences preferences = context.getSharedPreferences(EasiioConstants.EASIIO_SHARED_PREFERENCES_CONSTANTS,
					Context.MODE_PRIVATE);
			preferences.edit().putString(EasiioConstants.EASIIO_LOGCAT_FILE_NAME, fileName).commit();
			MarketLog.i(TAG, "Logging to " + fileName);
			mLogcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-f",
					file.getAbsolutePath() });
		} catch (Throwable t) {
			// A failure leaves mLogcatProcess null, so a later start tries again.
			MarketLog.e(TAG, "start failed: " + t.toString());
		}
	}

	public synchronized void stop() {
		if (mLogcatProcess != null) {
			mLogcatProcess.destroy();
			mLogcatProcess = null;
		}
	}

	public synchronized void restart() {
		stop();
		start();
	}

	private static void deleteOldFiles(File dir) {
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File folder, String name) {
				return name.startsWith("logcat_");
			}
		});
		if (files == null || files.length < MAX_LOG_FILES) {
			return;
		}
		// The names share the prefix and carry a zero-padded stamp from year down to second, so
		// name order is age order and the oldest come first; with 7 files the loop deletes indexes
		// 0 to 2.
		Arrays.sort(files);
		for (int i = 0; i <= files.length - MAX_LOG_FILES; i++) {
			files[i].delete();
		}
	}
}
