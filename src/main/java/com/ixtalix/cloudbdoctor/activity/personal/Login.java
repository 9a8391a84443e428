/*
 * Collects a phone number and password, checks that neither is empty, and sends them to
 * UserService for login while an unclickable progress dialog blocks input. On success it opens the
 * question list, restarts the push service and finishes. On error it only closes the dialog and
 * shows the message. Two text links open ActWebview pages by passing "url" and "title" extras, and
 * the forget-password link opens RegisterPhone in its forget-password mode. A broadcast with
 * action "close" finishes the screen from elsewhere.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvafen.BaseActivityNoSwipe;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.common.PushService;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

public class Login extends BaseActivityNoSwipe {

    /**
     * Created in initView. Its result listener is set anew on every login attempt.
     */
    private UserService mService;
    private EditText mEtPhone;
    private EditText mEtPassword;
    private Button mBtnLogin;
    private TextView mTvForget;
    private TextView mTvAboutus;
    private TextView mTvcooperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_login);
        super.onCreate(savedInstanceState);
        initView();
        onCreateTitleBar();
        initEvents();
    }

    @Override
    protected void initView() {
        mService = new UserService();
        mTvForget = (TextView) findViewById(R.id.tv_forget);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mEtPhone = (EditText) findViewById(R.id.et_phone);
        mEtPassword = (EditText) findViewById(R.id.et_password);

        mTvAboutus = (TextView) findViewById(R.id.tv_aboutus);
        mTvcooperation = (TextView) findViewById(R.id.tv_cooperation);
    }

    @Override
    protected void onCreateTitleBar() {
    }

    @Override
    protected void initEvents() {
        mTvForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, RegisterPhone.class);
                // The mode travels as an intent flag built from RegisterPhone's constant, not as
                // an extra.
                intent.addFlags(RegisterPhone.FORGET_PASSWORD_FLAG);
                startActivity(intent);
            }
        });

        mTvAboutus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, ActWebview.class);
                intent.putExtra("url", "http://203.0.113.10:8084/healthy/templates/jsp/aboutDoctor.jsp");
                intent.putExtra("title", "关于我们");
                startActivity(intent);
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so a field holding only spaces counts as empty. The
                // phone is checked first, so when both fields are empty only the phone prompt
                // appears.
                String phone = mEtPhone.getText().toString().trim();
                String password = mEtPassword.getText().toString().trim();
                if (phone.equals("")) {
                    showShortToast("请输入手机号登录");
                } else if (password.equals("")) {
                    showShortToast(R.string.password_tips);
                } else {
                    // The listener is installed before userLogin is called so that the response
                    // reaches it. Both callbacks close the progress dialog opened just below.
                    mService.setResultListener(new OnResultListener() {

                        @Override
                        public void onSuccess(Object resultList) {
                            closeProcessDialog();
                            showShortToast(R.string.login_success);
                            Intent intent = new Intent(Login.this, QuestionList.class);
                            startActivity(intent);

                            // Stopping before starting makes the push service begin again from
                            // scratch, instead of only receiving another start command while it is
                            // already running.
                            Intent pushService = new Intent(Login.this, PushService.class);
                            stopService(pushService);// 停止精准推送的服务
                            startService(pushService);// 启动精准推送的服务

                            // Finishing removes the login screen from the back stack, so Back from
                            // the question list does not return here.
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            closeProcessDialog();
                            showShortToast(error);
                        }
                    });
                    showUnClickableProcessDialog(Login.this, R.string.login_ing);
                    mService.userLogin(phone, password);
                }
            }
        });

        mTvcooperation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, ActWebview.class);
                intent.putExtra("url", "http://203.0.113.10:8084/healthy/templates/jsp/aboutCooperate.jsp");
                intent.putExtra("title", "关于合作");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("close");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // closeProcessDialog runs before super.onDestroy, so a progress dialog left up by a
        // pending login is taken down with the activity.
        unregisterReceiver(receiver);
        closeProcessDialog();
        super.onDestroy();
    }

    /**
     * Finishes on any broadcast that matches the "close" filter. The intent's contents are not
     * read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

}
