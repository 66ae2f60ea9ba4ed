/*
 * Downloads one file in the background and reports progress through a single status-bar
 * notification. onStartCommand reads the name, URL and auto-install flag from the intent, posts
 * the notification at 0% and starts a worker thread that writes the file under the home directory
 * through DownHelper. The listener updates the progress bar, and when the download ends it posts
 * success to the handler only if the file parses as a package. The handler shows the result and,
 * if auto-install was asked for, opens the installer.
 */
package com.taltarel.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.taltarel.kdsearch.BaseApplication;
import com.taltarel.kdsearch.R;
import com.taltarel.utils.DownHelper;

import java.io.File;
import java.io.IOException;

public class DownService extends Service {
	public static final int mNotificationId = 100;
	private String mDownloadUrl = null;
	private String mDownloadName = null;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	private File destFile = null;
	private static final int DOWNLOAD_SUCCESS = 0;
	private static final int DOWNLOAD_FAIL = -1;
	private String mDownloadPath = BaseApplication.mHomeDir; // download路径
	private boolean mAutoInstall = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FAIL: {
				Toast.makeText(getApplicationContext(),
						R.string.app_download_fail, Toast.LENGTH_SHORT).show();
				mNotificationManager.cancel(mNotificationId);
				break;
			}
			case DOWNLOAD_SUCCESS: {
				// Without auto-install the notification keeps showing its finished state and the
				// file stays on disk.
				if (mAutoInstall) {
					Toast.makeText(getApplicationContext(),
							R.string.app_download_sucess, Toast.LENGTH_SHORT)
							.show();
					mNotificationManager.cancel(mNotificationId);
					install(destFile);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.app_download_sucess_butinstall,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}

		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent, so no download to resume.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mDownloadName = intent.getStringExtra("downloadName");
		mDownloadUrl = intent.getStringExtra("downloadUrl");
		mAutoInstall = intent.getBooleanExtra("autoInstall", false);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// One notification object is reused for every update; a change to its remote views shows
		// only after notify is called again with the same id.
		mNotification = new Notification();
		mNotification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.notification_download);

		Intent completingIntent = new Intent();

		completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		completingIntent.setClass(getApplication().getApplicationContext(),
				DownService.class);
		mPendingIntent = PendingIntent.getActivity(this, R.string.app_name,
				completingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 设置属性值
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "正在下载....";
		mNotification.contentIntent = mPendingIntent;
		mNotification.contentView.setProgressBar(R.id.progressBar, 100, 0,
				false);
		mNotification.contentView.setTextViewText(R.id.progressText, "0%");

		// 发出通知
		mNotificationManager.notify(mNotificationId, mNotification);
		// 开子线程进行下载
		new DownloadThread().start();

		return super.onStartCommand(intent, flags, startId);
	}

	class DownloadThread extends Thread {
		@Override
		public void run() {
			// The path joins the home directory and the name from the intent, so a name such as
			// "../x" would point outside it; the check below rejects that case.
			destFile = new File(mDownloadPath + "/" + mDownloadName);

			try {
				File baseDir = new File(mDownloadPath + "/");
				if (!isInsideDir(baseDir, destFile)) {
					throw new IOException("Invalid download name: "
							+ mDownloadName);
				}
				DownHelper.download(mDownloadUrl, destFile, false,
						downloadListener);
			} catch (Exception e) {
				Message msg = mHandler.obtainMessage();
				msg.what = DOWNLOAD_FAIL;
				mHandler.sendMessage(msg);
			}

			stopSelf();
		}
	}

	private DownHelper.DownloadListener downloadListener = new DownHelper.DownloadListener() {

		@Override
		public void downloading(int process) {
			mNotification.contentView.setProgressBar(R.id.progressBar, 100,
					process, false);
			mNotification.contentView.setTextViewText(R.id.progressText,
					process + "%");
			// 事件通知
			mNotificationManager.notify(mNotificationId, mNotification);
		}

		@Override
		public void downloaded() {
			// 下载完成后删除进度条并且提示安装
			mNotification.contentView.setViewVisibility(R.id.progressBlock,
					View.GONE);
			mNotification.defaults = Notification.DEFAULT_SOUND;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setTextViewText(R.id.progressText, "下载成功");
			mNotificationManager.notify(mNotificationId, mNotification);
			// 判断文件是否转存完成
			if (destFile.exists() && destFile.isFile()
					&& checkApkFile(destFile.getPath())) {
				Message msg = mHandler.obtainMessage();
				msg.what = DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.app_download_fail, Toast.LENGTH_SHORT).show();
				mNotificationManager.cancel(mNotificationId);

			}
		}

	};

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
	 * keeps a sibling such as "/data/app2" from passing as inside "/data/app".
	 */
	private static boolean isInsideDir(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * getPackageArchiveInfo returns null for a file it cannot read as a package; that case and any
	 * exception both give false.
	 */
	public boolean checkApkFile(String apkFilePath) {
		boolean result = true;
		try {
			// 读出安装文件的信息
			PackageInfo pInfo = this.getPackageManager().getPackageArchiveInfo(
					apkFilePath, PackageManager.GET_ACTIVITIES);
			if (pInfo == null) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
	 * not from an activity.
	 */
	public void install(File destFile) {
		Uri uri = Uri.fromFile(destFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

}
