/*
 * Runs per-phone countdowns on one shared Timer and shows the seconds left on one TextView through
 * a Handler. countDown() points the singleton at a view and phone and starts a task unless map
 * already holds one for that phone. Tasks post only while their phone is current and endTimer()
 * has not been called.
 */
package com.pelvafen.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CountDownTimer {
	private static CountDownTimer countDownTimer = new CountDownTimer();
	private TextView mTv;
	public static Map<String, TimerTask> map = Collections.synchronizedMap(new HashMap<String, TimerTask>());
	private String mCurrentPhone;
	private boolean isEnd = false;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mTv.setClickable(true);
				mTv.getBackground().setAlpha(255);
				mTv.setText("获取验证码");
			} else {
				mTv.getBackground().setAlpha(100);
				mTv.setClickable(false);
				mTv.setText(msg.what + "");
			}
		};
	};

	private Timer mTimer;

	private CountDownTimer() {
		mTimer = new Timer();
	}

	public static CountDownTimer getInstance() {
		return countDownTimer;
	}

	public void countDown(int mis, String phon, TextView tv) {
		mTv = tv;
		mCurrentPhone = phon;
		isEnd = false;
		if (!map.containsKey(phon)) {
			MyTimerTask mtt = new MyTimerTask(mis, phon);
			mTimer.schedule(mtt, 0, 1000);
		}
	}

	public void endTimer(TextView btn) {
		mTv = btn;
		isEnd = true;
		handler.sendEmptyMessage(0);
	}

	private class MyTimerTask extends TimerTask {
		private int mis;
		private String phone;

		public MyTimerTask(int mis, String phone) {
			this.mis = mis;
			this.phone = phone;
			CountDownTimer.map.put(phone, this);
		}

		@Override
		public void run() {
			// With mis 60 the first run happens at once and posts 59, the sixtieth posts 0, which
			// re-enables the view, and the sixty-first cancels the task and drops its map entry.
			if (mis > 0) {
				mis--;
				if (!isEnd) {
					if (phone.equals(mCurrentPhone)) {			
						handler.sendEmptyMessage(mis);
					}
				}
			} else {
				cancel();
				CountDownTimer.map.remove(phone);
				mTimer.purge();
			}

		}
	}
}
