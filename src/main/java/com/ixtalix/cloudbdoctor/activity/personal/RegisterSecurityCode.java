/*
 * Shows that an SMS code was sent to a masked phone number, then checks a code typed by the user
 * against the expected one from the intent. After a match it branches on the mode in the intent
 * flags as RegisterPhone does: reopen phone entry for a new number, change the mobile, or go on to
 * RegisterPassword. A 60-second countdown starts on creation. When it ends, the counter is hidden
 * and a resend button appears, which requests a new code and restarts the countdown. "close" and
 * "close1" broadcasts finish the screen.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 *
 */
public class RegisterSecurityCode extends BaseActivity {
	private Button mBtnSubmit; 						//注册完成
	private UserService mService; 					//用户接口类
	/**
	 * Same value as RegisterPhone.NEW_PHONE, so both screens agree on this mode.
	 */
	public static final int NEW_PHONE = 4 ; 
	private TextView mTvSecurity;
	/**
	 * Expected code from the "securityCode" extra; replaced when a resend succeeds.
	 */
	private String mRealSercurityCode;
	private String mUserId;
	private Button mBtnSendAgain;
	private TextView mTvSendSercurity;
	private String mPhone;
	private int totalTime = 60;
	private int flag ;
	private TextView mTvLeftTime;
	private LinearLayout mLlCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_personal_security_code);
		super.onCreate(savedInstanceState);
		initView(); 
		onCreateTitleBar();
		initEvents(); 
	}

	@Override
	protected void initView() {
		Intent intent = getIntent();
		mRealSercurityCode = intent.getStringExtra("securityCode");
		mUserId = intent.getStringExtra("userId");
		mPhone = intent.getStringExtra("phone");
		mService = new UserService();
		String phone = subStringPhone(); 
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mTvSecurity = (TextView) findViewById(R.id.tv_security);
		mTvSendSercurity = (TextView) findViewById(R.id.tv_send_security);
		mLlCounter = (LinearLayout) findViewById(R.id.ll_counter);
		mTvLeftTime = (TextView) findViewById(R.id.left_time);
		mLlCounter = (LinearLayout) findViewById(R.id.ll_counter);
		mBtnSendAgain = (Button) findViewById(R.id.btn_send_again);
		mTvSendSercurity.setText("已经向"+phone+"发送了短信验证码");
		flag = getIntent().getFlags();
		startCountTimer();
		
	}

	/**
	 * Fires at once and then every second. Starting from 60 it sends 59 down to 0, then sends 0
	 * once more before cancelling itself.
	 */
	private void startCountTimer() {
		mLlCounter.setVisibility(View.VISIBLE);
    	mBtnSendAgain.setVisibility(View.GONE);
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (totalTime > 0) {
					totalTime--;
					handler.sendEmptyMessage(totalTime);
				} else {
					handler.sendEmptyMessage(0);
					cancel();
					timer.purge();
					timer.cancel();
				}
			}
		}, 0, 1000);
	}
	/**
	 * Keeps the first three and last four characters, e.g. "12345678901" becomes "123***8901". A
	 * null or too-short phone throws; the exception is caught and the empty string is returned.
	 */
	private String subStringPhone(){
		String phone = "";
		try {
			int length = mPhone.length();
			phone = mPhone.substring(0, 3)+"***"+mPhone.substring(length-4, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phone;
	}
	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar= (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {
			@Override
			public void rightButtonOnClick() {
			}
			@Override
			public void leftButtonOnClick() {
				finish();
				
			}
		});
	}
	
	@Override
	protected void initEvents() {
		// 注册完成跳转 
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String currentSecurity = mTvSecurity.getText().toString();
				// The typed text is compared exactly, without trimming.
				if (currentSecurity.equals(mRealSercurityCode)) {
					if (flag == RegisterPhone.CHANGE_MOBILE) {
						Intent intent = new Intent(RegisterSecurityCode.this, RegisterPhone.class);
						// Old number verified: reopen RegisterPhone in NEW_PHONE mode.
						intent.addFlags(NEW_PHONE); 
						startActivity(intent);
						
					}else if (flag == NEW_PHONE) {
						mService.setResultListener(new OnResultListener() {
							
							@Override
							public void onSuccess(Object resultList) {
								Intent i = new Intent();
								i.setAction("close");
								// "close" finishes every verification screen registered for it,
								// including this one.
								sendBroadcast(i);
								showShortToast("设置成功");
							}
							
							@Override
							public void onError(String error) {
								showShortToast(error);
							}
						});
						mService.changeMobile(mPhone, currentSecurity);
						
					}else {
						// Forward the user id, the verified code and the unchanged mode flag to
						// the password screen.
						Intent intent = new Intent(RegisterSecurityCode.this, RegisterPassword.class);
						intent.putExtra("userId", mUserId) ;
						intent.putExtra("securityCode", mRealSercurityCode);
						intent.addFlags(flag); 
						startActivity(intent);
					}
				}else {
					showShortToast(getResources().getString(R.string.security_error));
				}
				
			}

		});
		
		mBtnSendAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mService.setResultListener(new OnResultListener() {
					@Override
					public void onSuccess(Object resultList) {
						MUser user = (MUser) resultList;
						// Only the expected code is updated. Errors are ignored, so the previous
						// code stays the one compared against.
						mRealSercurityCode = user.securityCode;
					}
					
					@Override
					public void onError(String error) {
					}
				});
				// A resend passes no token and no captcha id.
				mService.getSecurityCode(mPhone, flag, null, null);
				// The previous countdown ended at 0, so the count is reset before the new timer
				// starts.
				totalTime = 60;
				startCountTimer();
			}
		});
	}
	/**
	 * Runs on the main thread. msg.what is the seconds left, shown in mTvLeftTime, and 0 swaps the
	 * counter for the resend button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mLlCounter.setVisibility(View.GONE);
				mBtnSendAgain.setVisibility(View.VISIBLE);
			} else {
				mTvLeftTime.setText(String.valueOf(msg.what));
			}
		};
	};
	
	 @Override
    protected void onResume() {
     	super.onResume();
     	IntentFilter filter = new IntentFilter();
    	filter.addAction("close");
    	filter.addAction("close1");
    	registerReceiver(receiver, filter);
     }
     private BroadcastReceiver receiver = new BroadcastReceiver() {

 		@Override
 		public void onReceive(Context context, Intent intent) {
  			finish();
 		}
 	};
    
    @Override
    protected void onDestroy() {
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
}
