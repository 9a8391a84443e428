/*
 * Runs the settings screen: it shows the size of the image loader's disk cache, clears that cache
 * after a confirmation dialog, and shows the installed version name. An update check is sent once,
 * silently, when the screen opens. On success it stores the download URL and message, shows the
 * update badge and sets isUpdate. Tapping the update row either asks to download, when an update
 * is known, or runs a second check that shows a progress dialog and toasts any error. Confirming
 * the download starts UpdateServiceComponent with the URL.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.FileUtils;
import com.pelvafen.utils.UpdateServiceComponent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.SetupService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * 
 * @Description 设置
 */
public class Setup extends BaseActivity {

	private TextView mTvCacheSize, mTvVersionName;
	private LinearLayout mLlClearCache, mLlUpdate;
	private ImageView mIvUpdate;
	private SetupService mService;
	/**
	 * versionCode is filled by getAppInfo and sent to every update check. mApkUrl and
	 * mUpdateMessage are written only by a successful check and read by the download dialog.
	 */
	private String versionCode, mApkUrl, mUpdateMessage;
	/**
	 * Decides what a tap on the update row does. Nothing in this class sets it back to false once
	 * a check has succeeded.
	 */
	private boolean isUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_presonal_setup);
		super.onCreate(savedInstanceState);
		// initView runs before initEvents because the click listeners use the views it looks up.
		initView();
		onCreateTitleBar();
		initEvents();
	}

	@Override
	protected void initView() {
		mService = new SetupService();
		mTvCacheSize = (TextView) findViewById(R.id.tv_cache_size);
		mLlClearCache = (LinearLayout) findViewById(R.id.ll_clear_cache);
		mIvUpdate = (ImageView) findViewById(R.id.iv_update);
		mLlUpdate = (LinearLayout) findViewById(R.id.ll_update);
		// The size is megabytes with two decimals, such as "3.00", plus a unit suffix.
		mTvCacheSize.setText(getCacheSize() + "M");
		mTvVersionName = (TextView) findViewById(R.id.tv_version_name);
		// Must run before checkUpdate below, because it sets versionCode. If the package lookup
		// fails, versionCode stays null.
		getAppInfo();
		// Startup listener: errors are ignored, so opening the screen never shows a toast when the
		// check fails.
		mService.setResultListener(new OnResultListener() {

			@Override
			public void onSuccess(Object obj) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) obj;
				// The map's "apkUrl" value is a path that is appended to a fixed server base. A
				// missing key becomes the text "null" in the URL.
				mApkUrl = "http://203.0.113.10:8084" + map.get("apkUrl");
				mUpdateMessage = map.get("updateMessage");
				mIvUpdate.setVisibility(View.VISIBLE);
				isUpdate = true;
			}

			@Override
			public void onError(String message) {
				// do nothing
			}
		});
		mService.checkUpdate(versionCode);
	}

	@Override
	protected void onCreateTitleBar() {
		TopBar titlebar = (TopBar) findViewById(R.id.titlebar);
		titlebar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
				// do nothing

			}

			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});
	}

	@Override
	protected void initEvents() {
		mLlClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final MyDialog dialog = new MyDialog(Setup.this, "您真的要清理缓存吗?");
				dialog.show();
				dialog.setClickListener(new MyDialog.ClickListener() {

					@Override
					public void onButtonOk() {
						// Deletes the whole disk cache directory, then measures it again. If the
						// directory is gone, listFiles returns null and the label reads "0.00M".
						FileUtils.deleteDirectory(ImageLoader.getInstance().getDiskCache().getDirectory());
						mTvCacheSize.setText(getCacheSize() + "M");
						dialog.dismiss();
					}

					@Override
					public void onButtonCancel() {
						dialog.dismiss();
					}
				});
			}
		});

		mLlUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isUpdate) {
					final MyDialog dialog = new MyDialog(Setup.this, "升级提示\n" + mUpdateMessage);
					dialog.show();
					dialog.setClickListener(new MyDialog.ClickListener() {

						@Override
						public void onButtonOk() {
							dialog.dismiss();
							// 启动服务
							Intent updateServiceIntent = new Intent(Setup.this, UpdateServiceComponent.class);
							updateServiceIntent.putExtra("apkUrl", mApkUrl);
							updateServiceIntent.putExtra("apkName", "update.apk");
							updateServiceIntent.putExtra("updateMsg", mUpdateMessage);
							startService(updateServiceIntent);
						}

						@Override
						public void onButtonCancel() {
							dialog.dismiss();
						}
					});
				} else {
					// No update is known yet, so the row runs a new check. initData swaps in a
					// listener that reports errors.
					initData();
				}
			}
		});
	}

	/**
	 * Replaces the startup listener with one that closes the progress dialog in both outcomes and
	 * toasts error messages. It stores a success in the same way as the startup listener.
	 */
	private void initData() {

		showUnClickableProcessDialog(this);
		mService.setResultListener(new OnResultListener() {

			@Override
			public void onSuccess(Object obj) {
				closeProcessDialog();
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) obj;
				mApkUrl = "http://203.0.113.10:8084" + map.get("apkUrl");
				mUpdateMessage = map.get("updateMessage");
				mIvUpdate.setVisibility(View.VISIBLE);
				isUpdate = true;
			}

			@Override
			public void onError(String message) {
				closeProcessDialog();
				showShortToast(message);
			}
		});

		mService.checkUpdate(versionCode);
	}

	/**
	 * Reads the installed versionCode and versionName with flag 0. It updates the label and
	 * returns the code, which is null when the lookup fails. The caller uses only the field it
	 * sets.
	 */
	private String getAppInfo() {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionCode = String.valueOf(info.versionCode);
			String versionName = info.versionName;
			mTvVersionName.setText("当前版本号v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Adds up the lengths of the cache directory's direct children only, then formats the total as
	 * megabytes.
	 */
	private String getCacheSize() {
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();

		File[] childFile = dir.listFiles();
		String cacheSize;
		if (childFile == null) {
			cacheSize = "0.00";
		} else {
			long size = 0;
			for (File f : childFile) {
				size += f.length();
			}
			// B-->KB-->MB
			double fileSize = size / (1024 * 1024.0);
			DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
			cacheSize = df.format(fileSize);
		}
		return cacheSize;
	}
}
