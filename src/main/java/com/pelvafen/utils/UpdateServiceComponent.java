/*
 * Downloads an installer package in a started service and hands it to the system installer.
 * onStartCommand reads the URL and file name from the intent, posts an ongoing progress
 * notification and starts a worker thread. download streams the response into the file and reports
 * progress, success or failure as messages to a main-looper Handler, which is the only code that
 * touches the notification afterwards. Success cancels the notification and opens the install
 * screen; failure replaces it with a dismissable notice; both stop the service.
 */
package com.pelvafen.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixtalix.cloudbdoctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：通知栏显示进度，下载完成后打开安装
 * 启动参数：apkUrl、apkName、updateMsg
 */
public class UpdateServiceComponent extends Service {
	/**
	 * Progress and failure notifications share this ID, so the failure notice takes the place of
	 * the progress one.
	 */
	private static final int NOTIFY_ID = 1001;
	private static final int MSG_PROGRESS = 0;
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAIL = 2;

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private String mApkUrl;
	private File mApkFile;

	// 下载线程把进度、结果发回主线程
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// arg1 carries the percent, 0 to 100, sent by download; the one builder is reused
				// so only the bar and its text change.
				mBuilder.setProgress(100, msg.arg1, false).setContentText(msg.arg1 + "%");
				mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
				break;
			case MSG_SUCCESS:
				mNotificationManager.cancel(NOTIFY_ID);
				install();
				stopSelf();
				break;
			case MSG_FAIL:
				Notification.Builder fail = new Notification.Builder(UpdateServiceComponent.this)
						.setSmallIcon(R.drawable.logo).setContentTitle("下载失败")
						.setContentText("新版本下载失败，请稍后重试").setAutoCancel(true);
				mNotificationManager.notify(NOTIFY_ID, fail.build());
				stopSelf();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives nothing to download, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mApkUrl = intent.getStringExtra("apkUrl");
		String apkName = intent.getStringExtra("apkName");
		String updateMsg = intent.getStringExtra("updateMsg");
		// apkName is appended to the root directory string with no separator added between them.
		mApkFile = new File(DirectoryUtil.getRootDirectory() + apkName);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.logo)
				.setContentTitle("正在下载新版本").setContentText("0%").setTicker(updateMsg)
				.setOngoing(true).setProgress(100, 0, false);
		mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
		// With START_NOT_STICKY the system does not restart a killed service, so an interrupted
		// download is not resumed.
		return START_NOT_STICKY;
	}

	/** 下载安装包（在子线程中） */
	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				mHandler.sendEmptyMessage(MSG_FAIL);
				return;
			}
			// getContentLength is -1 when the server sends no length; then no progress messages go
			// out and the bar stays at 0 until success.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(mApkFile);
			byte[] buffer = new byte[8192];
			int len;
			int count = 0;
			int lastPercent = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					// Multiplying as a long avoids int overflow once count passes about 21 MB;
					// e.g. 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25.
					int percent = (int) (count * 100L / total);
					// 百分比变了才更新通知
					if (percent != lastPercent) {
						lastPercent = percent;
						mHandler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
					}
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			mHandler.sendEmptyMessage(MSG_SUCCESS);
		} catch (Exception e) {
			// Any exception, from a malformed URL to a failed write, ends in the failure notice.
			e.printStackTrace();
			mHandler.sendEmptyMessage(MSG_FAIL);
		}
	}

	/** 打开安装界面 */
	private void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI with the package-archive MIME type lets the system installer take the view
		// intent.
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		// A service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
