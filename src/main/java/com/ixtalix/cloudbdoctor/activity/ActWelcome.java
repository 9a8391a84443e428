/*
 * Portrait splash screen that shows a welcome image, records the screen size, then routes the user
 * after a delay. A background thread sleeps welcome_time ms and posts a message to the main-thread
 * handler. What 0 picks a screen from the "isFirstRun" flag in the "share" preferences, then
 * finishes. What 1 only shows a toast.
 */
package com.ixtalix.cloudbdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvafen.utils.DensityUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;

public class ActWelcome extends Activity {

	/**
	 * Splash delay in milliseconds; 1000 means one second.
	 */
	private static long welcome_time = 1000;
	/**
	 * Set by the sleeping thread before it posts what 1, and read by the handler when it builds
	 * the toast.
	 */
	private String error;
	private boolean isFirstOpen = false;// 是否第一次打开

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_welcome);

		ImageView welcome_img = (ImageView) findViewById(R.id.img_welcome);
		try {
			welcome_img.setImageResource(R.drawable.img_welcome);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// 获取屏幕尺寸
		DensityUtil.setScreenSize(this);

		setDelayTread();

	}

	private void setDelayTread() {
		new Thread() {
			public void run() {
				// One message per run: what becomes 1 if the sleep throws, 0 otherwise.
				Message msg = new Message();
				try {
					Thread.sleep(welcome_time);
				} catch (Exception e) {
					error = e.getMessage();
					msg.what = 1;
					handler.sendMessage(msg);
					return;
				}
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * A Handler built without a Looper binds to the constructing thread, which here is the main
	 * thread, so handleMessage may start activities and show toasts.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SharedPreferences share = getSharedPreferences("share",
						MODE_PRIVATE);
				// The default true makes a fresh install with no stored value count as a first
				// launch.
				isFirstOpen = share.getBoolean("isFirstRun", true);
				if (isFirstOpen) {
					Intent i = new Intent(ActWelcome.this,
							ActStartNavigation.class);
					startActivity(i);
					// 设置不再是第一次启动
					SharedPreferences.Editor editor = share.edit();
					editor.putBoolean("isFirstRun", false);
					// commit writes synchronously; from then on, launches go to QuestionList.
					editor.commit();

				} else {
					Intent i = new Intent(ActWelcome.this, QuestionList.class);
					// 清除目标Activity之上的Activity后启动
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}

				ActWelcome.this.finish();
				break;
			// This branch does not finish the activity, so the splash stays on screen.
			case 1:
				Toast.makeText(getApplicationContext(), "程序异常结束：" + error,
						Toast.LENGTH_LONG).show();
				break;
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
