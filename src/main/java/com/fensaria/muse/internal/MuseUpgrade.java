/*
 * Offers an app upgrade based on a status code, then either sends the user to a URL or downloads
 * the APK into the app cache and starts the package installer on it. The constructor sets the
 * shared static file location. It also posts the creation of the handlers and the download
 * runnable to the UI thread, so it must have run before any download starts. A download runs on a
 * fresh worker thread, sends progress to a ProgressDialog through one handler, and reports its
 * result string through another. On that result the code either shows an install prompt or shows
 * an error whose OK button retries the download.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MuseUpgrade {
	private static final String TAG = "MuseUpgrade";

	/**
	 * Static and overwritten by every constructor call, so the static deleteUpgradeAPK uses
	 * whatever location was set last, or these initial values if no instance was built.
	 */
	private static String DOWNLOAD_PATH = "";
	private static String FILE_NAME = "MuseUG.apk";

	/**
	 * Set by the OK listener for downloadType 2 on the UI thread, then read by the download
	 * runnable on the worker thread.
	 */
	private String upgradeDownloadUrl = "";

	/**
	 * These stay null until the runnable posted by the constructor has run on the UI thread.
	 */
	private Runnable downloadUpgradeAPKRunnable = null;
	private Handler downloadUpgradeAPKHandler = null;
	private ProgressDialog progressBar = null;
	private Handler progressBarHandler = null;

	public MuseUpgrade() {
		// The app's own cache, which no other app can write; the installer reads it through the
		// upgrade provider.
		DOWNLOAD_PATH = Muse.getCurrentActivity().getCacheDir() + "/IGS/";
		// For example, package "com.example.game" gives "com.example.game.apk" inside the cache's
		// IGS folder.
		FILE_NAME = Muse.getCurrentActivity().getPackageName() + ".apk";

		myLog("MuseUpgrade DOWNLOAD_PATH = " + DOWNLOAD_PATH);
		myLog("MuseUpgrade FILE_NAME = " + FILE_NAME);

		// The Handlers are built inside this runnable so they bind to the main looper, and
		// messages sent from the worker thread are handled where dialogs can be touched.
		MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBarHandler = new Handler();

				downloadUpgradeAPKRunnable = new Runnable() {
					@Override
					public void run() {
						// Returns an empty string on success or a localized error message, which
						// the handler below uses to pick the next step.
						String errStr = downloadUpgradeAPK(upgradeDownloadUrl);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("errStr", errStr);
						msg.setData(data);
						downloadUpgradeAPKHandler.sendMessage(msg);
					}
				};

				downloadUpgradeAPKHandler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Bundle data = msg.getData();

						hideProgressbar();

						String errStr = data.getString("errStr");
						// An empty or null errStr means the download finished without an
						// exception.
						if (MuseInternal.isNullOrEmpty(errStr)) {
							onUpgradeDownloadFinished();
						} else {
							onError(errStr);
						}
					}
				};
			}
		});
	}
	/**
	 * The only way out of this dialog finishes the current activity, which ends the upgrade flow.
	 */
	public void onUpgradeUrlError(){
		Muse.alert(Muse.getMultiLanguageMessage("UPGRADE_URL_ERROR","無法解析下載位址，請稍候進行重試"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Activity at = Muse.getCurrentActivity();
				at.finish(); 
			}
		});
	}
	/**
	 * Status 1 shows an OK-only dialog and status 2 adds Cancel; any other status shows nothing.
	 * On OK, downloadType 1 always opens the URL, and type 2 downloads only URLs ending in ".apk"
	 * and opens the rest; other types do nothing.
	 */
	public void showUpgradeMsg(final int status, final String url, final int downloadType) {
		myLog("showUpgradeMsg status:" + status + ", url:" + url + ", downloadType:" + downloadType);
		
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				myLog("onClick in checkAppStatus status:1");
				if (downloadType == 1) { // google开启网址
					open3rdApp(url);
				} else if (downloadType == 2) { // 本身下载
					upgradeDownloadUrl = url;
					if (url.endsWith(".apk")) {
						startDownloadUpgradeAPK();
					} else {
						open3rdApp(url);
					}
				} 
			}
		};

		// Cancel removes any earlier downloaded APK and reports initialization success, so startup
		// goes on without upgrading.
		final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				deleteUpgradeAPK();
				Muse.initializeDone(SimpleResult.success, null);
			}
		};
		
		final Activity activity = Muse.getCurrentActivity();
		switch (status) {
		case 1: // 强制更新
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String message = Muse.getMultiLanguageMessage("UPGRADE_COMPULSORY_UPGRADE","有新版本需更新，將導往更新頁");
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, 
									okListener
									)
							.setCancelable(false).create().show();
				}
			});      
			break;
		case 2: // 非强制更新
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String message = Muse.getMultiLanguageMessage("UPGRADE_NONCOMPULSORY_UPGRADE","有版本更新，是否前往更新");
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, 
									okListener
									)
							.setNegativeButton(android.R.string.cancel,
									cancelListener)
							.setCancelable(false).create().show();
				}
			});
			break;
		}
	}

	private void open3rdApp(String url) {
		myLog("open3rdApp url:" + url);
		if (url.startsWith("http") || url.startsWith("market://")) {
			MuseInternal.getInstance().openBrowser(url);
			Muse.getCurrentActivity().finish();
		} else {
			onUpgradeUrlError();
		}
	}

	/**
	 * Each call starts a new thread. The retry in onError comes back here too, so the same
	 * runnable can run more than once.
	 */
	private void startDownloadUpgradeAPK() {
		showProgressbar();
		Thread downloadUpgradeAPKThread = new Thread(downloadUpgradeAPKRunnable);
		downloadUpgradeAPKThread.start();
	}

	//刪除已下載的apk資料
	public static void deleteUpgradeAPK() {
		myLog("deleteUpgradeAPK");
		try {
			File file = new File(DOWNLOAD_PATH, FILE_NAME);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	// 更新檔下載
	private String downloadUpgradeAPK(String httpUrl) {
		myLog("downloadUpgradeAPK httpUrl:" + httpUrl);
		String s = "";
		try {
			File dir = new File(DOWNLOAD_PATH);
			if (!dir.exists()) {
				// mkdir creates only the final IGS folder, relying on the cache directory above it
				// existing.
				dir.mkdir();
			}
			File file = new File(DOWNLOAD_PATH, FILE_NAME);
			try {
				URL myFileUrl = new URL(httpUrl);
				try {
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					InputStream is = conn.getInputStream();
					FileOutputStream fileOutput = new FileOutputStream(file);
					byte buf[] = new byte[256];
					conn.connect();
					// The length is kept as a double so the division gives a fraction; for
					// example, 512 of 2048 bytes gives 0.25 * 100 = 25 percent.
					double lengthOfFile = conn.getContentLength();
					if (conn.getResponseCode() >= 400) {
						Toast.makeText(Muse.getCurrentActivity(), Muse.getMultiLanguageMessage("UPGRADE_TIMEOUT","網路連線逾時，請稍候進行重試"), Toast.LENGTH_SHORT).show();
					} else {
						double currentLength = 0;
						// Copies 256-byte chunks until read returns -1 or 0 at the end of the
						// stream.
						while (is != null) {
							int numread = is.read(buf);
							if (numread <= 0)
								break;
							else {
								fileOutput.write(buf, 0, numread);
								currentLength += numread;
								updateProgressbar((int) (currentLength / lengthOfFile * 100));
							}
						}
					}
					conn.disconnect();
					fileOutput.close();
					is.close();
				} catch (IOException e) {
					myLog("catach IOException");
					e.printStackTrace();
					s = Muse.getMultiLanguageMessage("UPGRADE_IO_ERROR","寫入安裝檔案失敗，請稍候進行重試");
				}
			} catch (MalformedURLException e) {
				myLog("catach MalformedURLException");
				e.printStackTrace();
				s = Muse.getMultiLanguageMessage("UPGRADE_URL_ERROR","無法解析下載位址，請稍候進行重試");
			}
		} catch (Exception e) {
			s = Muse.getMultiLanguageMessage("UPGRADE_UNKNOW_ERROR","下載發生錯誤，請稍候進行重試");
		}
		return s;
	}

	/**
	 * Pressing OK restarts the download from the beginning, overwriting the file.
	 */
	private void onError(final String errStr) {
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startDownloadUpgradeAPK();
			}
		};
		Muse.alert(errStr, okListener);
	}

	private void onUpgradeDownloadFinished() {
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				myLog("onClick in afterUpgradeDownload");
				// The installer starts only after the user confirms, and this dialog cannot be
				// dismissed any other way.
				startInstall();
			}
		};
		
		final Activity activity = Muse.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String message = Muse.getMultiLanguageMessage("UPGRADE_INSTALL","下載完成, 開始安裝");
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, 
								okListener
								)
						.setCancelable(false).create().show();
			}
		});
	}

	/**
	 * If the file is missing, the error dialog's OK button downloads it again.
	 */
	private void startInstall() {
		myLog("startInstall");
		File file = new File(DOWNLOAD_PATH, FILE_NAME);
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Activity activity = Muse.getCurrentActivity();
			// The content URI comes from the FileProvider authority "<package>.upgrade"; the
			// read-permission flag below lets the installer open it.
			intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".upgrade", file),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Muse.getCurrentActivity().startActivity(intent);
			// The activity is finished right after the installer is launched.
			Muse.getCurrentActivity().finish(); 
		} else {
			onError(Muse.getMultiLanguageMessage("UPGRADE_INSTALL_ERROR","開啟安裝檔案失敗，請稍候進行重試"));
		}
	}
	
	/**
	 * A single dialog is created once and reused on retries, reset to 0 out of 100 each time.
	 */
	private void showProgressbar() {
		if (progressBar == null) {
			progressBar = new ProgressDialog(Muse.getCurrentActivity());
		}

		if (progressBar != null) {
			progressBar.setCancelable(false);
			progressBar.setMessage(Muse.getMultiLanguageMessage("UPGRADE_DOWNLOADING","下載更新檔中 ..."));
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.show();
		}
	}

	private void hideProgressbar() {
		if (progressBar != null) {
			progressBar.dismiss();
		}
	}

	/**
	 * Called from the worker thread; the value is a percentage, and the post moves setProgress
	 * onto the UI thread.
	 */
	private void updateProgressbar(final int vaule) {
		if (progressBarHandler != null && progressBar != null) {
			progressBarHandler.post(new Runnable() {
				public void run() {
					progressBar.setProgress(vaule);
				}
			});
		}
	}

	/**
	 * Logs at verbose level under the class tag.
	 */
	private static void myLog(String msg)
	{
		Log.v(TAG, msg);
	}
}
