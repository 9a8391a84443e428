/*
 * Verifies a phone number by SMS in one of several modes chosen by the intent flags: registration,
 * password recovery, confirming the old number, or entering a new one. Each resume loads a captcha
 * image and its uuid. The get-code button sends the phone, the uuid and an RSA token built from
 * the typed captcha, and the reply supplies the expected SMS code and a temporary user id.
 * Confirming compares the typed SMS code with that reply, then either reopens this screen for a
 * new number, changes the mobile, or moves to RegisterPassword. A 60-second countdown runs on a
 * Timer thread and updates the button through a Handler.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvafen.BaseActivity;
import com.pelvafen.ImageManager;
import com.pelvafen.ui.TopBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.common.RSA;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 *
 */
public class RegisterPhone extends BaseActivity {
	private String mPhone;							//手机号 
	private Button mBtnGetSecurity; 				//获取验证码信息
	private Button mBtnConfirm; 					//显示下一页 
	private EditText mEtPhone; 				//手机号
	private EditText mEtMessageCode; 					//验证码
	/**
	 * Mode values carried in the intent flags: the launcher sets one with addFlags and initView
	 * reads it back with getFlags, so modes are compared by equality.
	 */
	public static final int REGISTER_FLAG = 1 ;          
	public static final int FORGET_PASSWORD_FLAG = 3 ;
	public static final int NEW_PHONE = 4 ;
	public static int CHANGE_MOBILE = 2;        
	private UserService mService;
	private int flag ;
	private LayoutInflater mInflater;
	private LinearLayout mLlGrade;
	private String mOldPhone;
	private EditText mEtSecurityCode;
	private String mSecurityCode;
	private Button mBtnRefresh;
	/**
	 * Expected SMS code returned by getSecurityCode. It stays null until a request succeeds, which
	 * confirm treats as no code yet.
	 */
	private String mRealSercurityCode;
	private String mCode;
	private ImageView mIvSecurityCode;
	/**
	 * Captcha id from getAuthenticodeRandom. It is replaced on each captcha reload and sent with
	 * the next code request.
	 */
	private String uuid;
	private String tempUserId;
	private int mUserType;
	DisplayImageOptions options;
	/**
	 * Seconds left in the resend countdown; reset to 60 each time startCountTimer runs.
	 */
	private int totalTime = 60;
	
	/**
	 * Created with the activity on the main thread, so messages from the Timer thread are handled
	 * here. msg.what is the seconds left: 59 shows "59s" with the background faded to alpha 100,
	 * and 0 restores the button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mBtnGetSecurity.setClickable(true);
				mBtnGetSecurity.getBackground().setAlpha(255);
				mBtnGetSecurity.setText("点击获取验证码");
			} else {
				mBtnGetSecurity.setText(String.valueOf(msg.what) + "s");
				mBtnGetSecurity.getBackground().setAlpha(100);//0~255透明度值
			}
			
			
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pesonal_register_phone);
		super.onCreate(savedInstanceState);
		// initView must run first, because onCreateTitleBar reads flag and writes to mEtPhone.
		initView();
		onCreateTitleBar();
		initEvents();
	}

	protected void initView() {
		mService = new UserService(); 
		mBtnGetSecurity = (Button) findViewById(R.id.btn_get_security);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mEtPhone = (EditText) findViewById(R.id.et_phone);
		mEtMessageCode = (EditText) findViewById(R.id.et_message_code);
		flag = getIntent().getFlags();
		mInflater = LayoutInflater.from(getApplicationContext());
		mLlGrade = (LinearLayout) findViewById(R.id.ll_grade);
		Intent intent = this.getIntent();
		if (intent != null) {
			String phone = intent.getStringExtra("phone");
			mEtPhone.setText(phone);

		}
		mEtSecurityCode = (EditText) findViewById(R.id.et_security_code);
		mIvSecurityCode = (ImageView) findViewById(R.id.iv_security_code);
		mBtnRefresh = (Button) findViewById(R.id.btn_refresh);
		
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.friends_sends_pictures_no)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.displayer(new FadeInBitmapDisplayer(100))
		.displayer(new RoundedBitmapDisplayer(5)).build();
	}

	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
			}

			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});
		if (flag == FORGET_PASSWORD_FLAG) {
			titleBar.setTitle("找回密码");
		}else if (flag == CHANGE_MOBILE) {
			titleBar.setTitle("输入旧手机");
			// In this mode the field is locked to the "oldMobile" extra, replacing any "phone"
			// extra set in initView. The get-code click later requires the typed number to equal
			// it.
			mOldPhone = getIntent().getStringExtra("oldMobile");
			mEtPhone.setText(mOldPhone);
			mEtPhone.setEnabled(false);
		}else if (flag == NEW_PHONE) {
			titleBar.setTitle("输入新手机");
		}
	}

	protected void initEvents() {
		// 获取验证码
		mBtnGetSecurity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPhone = mEtPhone.getText().toString().trim();
				mSecurityCode = mEtSecurityCode.getText().toString().trim();
				// Checks stop at the first failure: wrong old number in change mode, empty phone,
				// empty captcha. Otherwise the code is requested.
				if (flag == CHANGE_MOBILE && (mOldPhone == null || !mOldPhone.equals(mPhone))) {
					showShortToast("输入的手机号不正确,请输入您已经绑定的手机号");
				} else if (mPhone.equals("")) {
					showShortToast(R.string.register_hint);
				}else if ("".equals(mSecurityCode)) {
					showShortToast("请输入验证码");
				}else {
					mService.setResultListener(new OnResultListener() {
						
						@Override
						public void onSuccess(Object resultList) {
							closeProcessDialog() ;
							MUser user = (MUser) resultList;
							mRealSercurityCode = user.securityCode;
							tempUserId = user.userId;
							startCountTimer();
						}
						
						@Override
						public void onError(String error) {
							closeProcessDialog() ;
							showShortToast(error);
							// A failed request reloads the captcha, so the next attempt uses a
							// fresh image and uuid.
							getAuthencode();
						}
					});
					showUnClickableProcessDialog(RegisterPhone.this,R.string.get_security_coding);
					try {
						// The token input is the captcha text followed by the phone's last four
						// characters. A phone shorter than four characters makes substring throw;
						// the catch then closes the dialog without sending anything.
						mCode = RSA.getEncryptToken(mSecurityCode+mPhone.substring(mPhone.length()-4));
						mService.getSecurityCode(mPhone,flag,mCode,uuid);
					
					} catch (Exception e) {
						e.printStackTrace();
						closeProcessDialog() ;
					}
				}

			}
		});
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAuthencode();
			}
		});
		// 确认短信验证码
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			 confirm();
			}

		});
	}
	
	/**
	 * 确认
	 */
	private void confirm() {
		// No code request has succeeded yet, so there is nothing to compare against and the field
		// is cleared.
		if (mRealSercurityCode ==null) {
			mEtMessageCode.setText("");
			showShortToast("请输入正确的短信验证码");
			return;
		}
		String meesageCode = mEtMessageCode.getText().toString().trim();
		if (meesageCode.equals(mRealSercurityCode)) {
				if (flag == CHANGE_MOBILE) {
					// Old number verified: reopen this screen in NEW_PHONE mode to verify the new
					// number.
					Intent intent = new Intent(RegisterPhone.this, RegisterPhone.class);
					intent.addFlags(NEW_PHONE); 
					startActivity(intent);
					
				}else if (flag == NEW_PHONE) {
					mService.setResultListener(new OnResultListener() {
						
						@Override
						public void onSuccess(Object resultList) {
							// Store the new number globally, then broadcast "close" so every
							// registered verification screen finishes, including this one.
							Consts.phone = mPhone;
							Intent i = new Intent();
							i.setAction("close");
							sendBroadcast(i);
							showShortToast("设置成功");

						}
						
						@Override
						public void onError(String error) {
							showShortToast(error);
						}
					});
					mService.changeMobile(mPhone, meesageCode);
					
				}else {
					// Registration or recovery: forward the temporary user id, the verified code
					// and the same mode flag to the password screen.
					Intent intent = new Intent(RegisterPhone.this, RegisterPassword.class);
					intent.putExtra("userId", tempUserId) ;
					intent.putExtra("securityCode", mRealSercurityCode);
					intent.addFlags(flag); 
					startActivity(intent);
				}
				
		}else {
				showShortToast(getResources().getString(R.string.security_error));
		}
	}
	
	/**
	 * Requests a new captcha. The result map's "url" is appended to the image host, and its "uuid"
	 * is kept for the next code request. The image is loaded with the options built in initView,
	 * and only a completed load replaces the view's bitmap.
	 */
	private void getAuthencode() {
		mService.getAuthenticodeRandom(new OnResultListener() {
			
			@Override
			public void onSuccess(Object resultList) {
				Map<String, String> map = (Map<String, String>) resultList;
				String url = map.get("url");
				uuid = map.get("uuid");
				ImageManager.load("http://203.0.113.10:8084"+url, mIvSecurityCode, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						mIvSecurityCode.setImageBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				}, options);
			}
			
			@Override
			public void onError(String error) {
				showShortToast(error);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen always shows a fresh captcha.
		getAuthencode();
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
	/**
	 * 启动定时器
	 */
	private void startCountTimer() {
		// The button stays unclickable until the handler receives 0. The task fires immediately
		// and then every second: 60 ticks send 59 down to 0, and one more tick at 0 sends 0 again
		// and cancels the timer.
		mBtnGetSecurity.setClickable(false);
		totalTime = 60 ;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (totalTime > 0) {
					totalTime-- ;
					handler.sendEmptyMessage(totalTime);
				} else {
					handler.sendEmptyMessage(0);
					cancel() ;
					timer.purge() ;
					timer.cancel() ;
				}
			}
		}, 0, 1000);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
