/*
 * Collects a new password twice, checks it locally, then submits it with the user id and SMS code
 * handed over by the phone-verification screen. It is used both for first registration and for
 * password recovery. The mode comes from the launching intent's flags. On server success it shows
 * a toast, broadcasts an action that closes the earlier verification screens, and finishes itself.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

/**
 * 注册页面
 *
 */
public class RegisterPassword extends BaseActivity {
	private EditText mEtPassword; 					//密码
	private EditText mEtPasswordConfirm; 			//确认密码
	private Button mBtnSubmit; 						//注册完成
	private UserService mService; 					//用户接口类
	/**
	 * Verification code received as the "securityCode" extra; passed unchanged to userRegister.
	 */
	private String mSecurityCode;
	/**
	 * Mode value the caller put into the intent flags. It is compared for equality with
	 * RegisterPhone.FORGET_PASSWORD_FLAG, so any other value is treated as registration.
	 */
	private int flag;
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_personal_password);
		super.onCreate(savedInstanceState);
		initView(); 
		onCreateTitleBar();
		initEvents(); 
	}

	@Override
	protected void initView() {
		mService = new UserService();
		mUserId = getIntent().getStringExtra("userId");
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mEtPasswordConfirm = (EditText) findViewById(R.id.et_password_confirm);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		Intent intent = getIntent();
		mSecurityCode = intent.getStringExtra("securityCode");
		flag = intent.getFlags();
		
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
				final String password = mEtPassword.getText().toString()
						.trim();
				final String passwordConfirm = mEtPasswordConfirm.getText()
						.toString().trim();
				if (isValidy(password, passwordConfirm)) {
					// The listener is installed before the dialog and the request so the result of
					// this call reaches it; both branches close the dialog.
					mService.setResultListener(new OnResultListener() {
						@Override
						public void onSuccess(Object resultList) {
							Intent intent = new Intent();
							// Recovery broadcasts "close1" and registration broadcasts "close";
							// the phone and code screens register for both actions, so either one
							// finishes them.
							if (flag == RegisterPhone.FORGET_PASSWORD_FLAG) {
								intent.setAction("close1");
								showShortToast("设置成功");
							} else {
								showShortToast(R.string.register_success);
								intent.setAction("close");
	
							}
							sendBroadcast(intent);
							closeProcessDialog() ;
							finish();
						}
	
						@Override
						public void onError(String error) {
							closeProcessDialog() ;
							showShortToast(error);
						}
					});
					showUnClickableProcessDialog(RegisterPassword.this, R.string.submiting);
					mService.userRegister(mUserId, password,
							passwordConfirm, mSecurityCode);
				}
			}

		});
	}

	/**
	 * 密码校验
	 */
	private boolean isValidy(String password, String passwordConfirm) {
		// Checks run in this order and stop at the first failure, focusing the offending field and
		// showing a toast: empty password, empty confirmation, password length outside 6..16
		// inclusive, mismatch. For example, "abc12" (5 chars) fails the length check even when the
		// confirmation matches. The confirmation's length needs no separate check because it must
		// equal the password.
		boolean result = false;
		if (null == password || "".equals(password)) {
			mEtPassword.requestFocus();
			showShortToast(R.string.password_tips);
			return result;
		}
		if (null == passwordConfirm || "".equals(passwordConfirm)) {
			mEtPasswordConfirm.requestFocus();
			showShortToast(R.string.password_confirm_tips);
			return result;
		}
		if (password.length() < 6 || password.length() > 16) {
			mEtPassword.requestFocus();
			showShortToast(R.string.password_length_error);
			return result;
		}
		if (!password.equals(passwordConfirm)) {
			mEtPasswordConfirm.requestFocus();
			showShortToast(R.string.password_not_same);
			return result;
		}
		result = true;
		return result;
	}

}
