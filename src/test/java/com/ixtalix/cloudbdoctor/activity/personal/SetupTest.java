/*
 * Tests the settings screen's cache size and clearing, its version check, and the upgrade path it
 * shares with the question list. acceptUpdate() is the common step: it confirms the upgrade dialog
 * and returns the Intent for UpdateServiceComponent. The second test then runs that service by
 * hand to see a notification and an install Intent. A newer version is simulated by stubbing the
 * version endpoint with versionCode=2.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.utils.DirectoryUtil;
import com.pelvafen.utils.UpdateServiceComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SetupTest extends StubTestBase {

	private static final String MESSAGE = "修复若干问题";

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps OK on the upgrade prompt and answers the service Intent it sends. */
	private static Intent acceptUpdate() {
		// Reads the latest dialog, so it must run right after the action that shows the prompt.
		// The dialog text is a title line and the update message joined by a newline.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyDialog && dialog.isShowing());
		assertEquals("升级提示\n" + MESSAGE, ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateServiceComponent.class.getName(), service.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8084/healthy/download/cloudbdoctor_2.apk", service.getStringExtra("apkUrl"));
		assertEquals(MESSAGE, service.getStringExtra("updateMsg"));
		return service;
	}

	@Test
	public void showsAndClearsTheCacheAndTheVersion() throws Exception {
		File cache = ImageLoader.getInstance().getDiskCache().getDirectory();
		cache.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(cache, "picture"))) {
			out.write(new byte[1024 * 1024]);
		}
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		// One mebibyte of zeros in the image loader's disk cache gives a size text such as
		// "1.00M": one digit from 1 to 9, a point, two decimals and M.
		assertTrue(text(setup, R.id.tv_cache_size).matches("[1-9]\\.\\d\\dM"));
		assertEquals("当前版本号v1.0", text(setup, R.id.tv_version_name));

		LoginTest.click(setup, R.id.ll_clear_cache);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Clearing deletes the cached file itself, not only the number on the label.
		assertEquals(0, cache.list().length);
		assertEquals("0.00M", text(setup, R.id.tv_cache_size));

		LoginTest.click(setup, R.id.ll_update);
		// Without the versionCode=2 stub, the check reports the installed version as the latest.
		waitFor("answer", () -> "已是最新版本".equals(latestToast()));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		stub("POST", "/stub/version", "versionCode=2&updateMessage=" + MESSAGE);
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		// The update indicator appears from the screen's own check at start-up, before any tap.
		waitFor("check", () -> setup.findViewById(R.id.iv_update).getVisibility() == View.VISIBLE);
		LoginTest.click(setup, R.id.ll_update);
		Intent service = acceptUpdate();
		assertEquals("update.apk", service.getStringExtra("apkName"));

		Application app = RuntimeEnvironment.getApplication();
		// create() only creates the service and does not start it, so onStartCommand is called
		// directly with the same Intent.
		Robolectric.buildService(UpdateServiceComponent.class, service).create().get().onStartCommand(service, 0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Intent[] install = new Intent[1];
		// The install Intent is started from the application, not from Setup, and is waited for
		// because it follows the download.
		waitFor("install", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The download lands in the DirectoryUtil root under the apkName carried by the service
		// Intent.
		File apk = new File(DirectoryUtil.getRootDirectory() + "update.apk");
		assertEquals(apk.getPath(), install[0].getData().getPath());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("stand-in apk, versionCode 2"));
	}

	@Test
	public void questionListPromptUsesTheSameService() throws Exception {
		stub("POST", "/stub/version", "versionCode=2&updateMessage=" + MESSAGE);
		login();
		Robolectric.buildActivity(QuestionList.class).setup();
		waitFor("prompt", () -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		// The question list's prompt differs from the settings screen only in the apkName it
		// sends.
		assertEquals("huaxiDoc.apk", acceptUpdate().getStringExtra("apkName"));
	}
}
