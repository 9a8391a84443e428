/*
 * Shows the doctor's personal menu. Tapping the name, avatar or personal row opens either login or
 * the profile, depending on whether a user session is held, and the other rows open feedback,
 * setup, bills, order-taking time and web pages. On every resume it fetches the user from
 * UserService to seed three switches, whose later toggles each send a "1" or "0" update. It then
 * redraws the logged-in or logged-out state from Consts. All requests share one UserService: each
 * installs its own result listener just before calling it and shows an unclickable progress dialog
 * that its callbacks close. Logout clears stored user data and the Consts session, stops the push
 * service and finishes with result code 4.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.BaseActivity;
import com.pelvafen.ui.BasePopupWindow;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.ui.SwitchButton;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.PreferenceUtils;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.activity.bill.BillList;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.common.PushService;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

public class Personal extends BaseActivity {

    private LinearLayout mLlSuggestion;
    private LinearLayout mLlSetup;
    private TextView mTvName;
    private LinearLayout mLlLogout;
    private LinearLayout mLlAboutus;
    private LinearLayout mLlPersonal;
    private LinearLayout mLlBill;// 账单明细
    private LinearLayout mLlWorktime;// 接单时间管理
    /**
     * Seeded from user.isAccept in initData. After seeding, each toggle sends updateAccept.
     */
    private SwitchButton mSbIsAccept;
    private SwitchButton mSbReceiveMessage;
    private UserService mService;
    private LinearLayout mLlHelp;
    /**
     * Seeded from user.isFree in initData. After seeding, each toggle sends updateIsFree.
     */
    private SwitchButton mSwitchFree;
    /**
     * Shown together with mLine2 only when Consts.role is 1 (see setPersonalState).
     */
    private LinearLayout mLlFee;
    /**
     * mLine0 and mLine1 are hidden and shown together with the logout and personal rows.
     */
    private View mLine0;
    private View mLine1;
    private ImageView mIvThumb;
    private View mLine2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the other screens here, the views are found and wired before super.onCreate runs.
        setContentView(R.layout.fragment_personal);
        initView();
        onCreateTitleBar();
        initEvents();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tip appears once until this store is cleared. The "isFirst" flag defaults to true
        // and is written false before the popup shows, so a popup closed without a tap still never
        // returns.
        PreferenceUtils preference = PreferenceUtils.getInstance("personal_isFirst");
        boolean isFirst = preference.getPrefBoolean("isFirst", true);
        if (isFirst) {
            preference.setPrefBoolean("isFirst", false);
            // Inflated with the application context and anchored at the top over mTvName. Showing
            // a popup needs the activity window, which is attached by the time this callback runs.
            View contentView = LayoutInflater.from(App.getContext()).inflate(R.layout.popwindow_no_tittlebar, null);
            final BasePopupWindow window = new BasePopupWindow(Personal.this, contentView);
            ImageView ivEnd = (ImageView) (contentView.findViewById(R.id.iv));
            ivEnd.setImageResource(R.drawable.tips_personal);
            window.showAtLocation(mTvName, Gravity.TOP, 0, 0);
            // Tapping the tip image opens the same WorkTime3 screen as the worktime row, then
            // closes the popup.
            ivEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Personal.this, WorkTime3.class);
                    startActivity(intent);
                    window.dismiss();
                }
            });
        }
    }

    /**
     * Frees the bitmap behind an ImageView. It does nothing for a null or non-ImageView view, for
     * a drawable that is not a BitmapDrawable, or for a bitmap that is null or already recycled.
     * The view's image is cleared before recycle so the view no longer points at a recycled
     * bitmap.
     */
    public static void recycleImageView(View view) {
        if (view == null || !(view instanceof ImageView)) {
            return;
        }
        Drawable d = ((ImageView) view).getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                ((ImageView) view).setImageBitmap(null);
                bmp.recycle();
            }
        }
    }

    @Override
    protected void initView() {
        mLlSuggestion = (LinearLayout) findViewById(R.id.ll_suggestion);
        mLlSetup = (LinearLayout) findViewById(R.id.ll_setup);
        mLlAboutus = (LinearLayout) findViewById(R.id.ll_aboutus);
        mLlLogout = (LinearLayout) findViewById(R.id.ll_logout);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mLine0 = findViewById(R.id.line0);
        mLine1 = findViewById(R.id.line1);
        mLlPersonal = (LinearLayout) findViewById(R.id.ll_personal);
        mIvThumb = (ImageView) findViewById(R.id.thumb);

        mLlBill = (LinearLayout) findViewById(R.id.ll_bill);
        mLlWorktime = (LinearLayout) findViewById(R.id.ll_worktime);
        mSbIsAccept = (SwitchButton) findViewById(R.id.switch_isAccept);
        mSbReceiveMessage = (SwitchButton) findViewById(R.id.switch_receive_message);
        mLlHelp = (LinearLayout) findViewById(R.id.ll_help);
        mSwitchFree = (SwitchButton) findViewById(R.id.switch_free);
        mLine2 = findViewById(R.id.line2);
        mLlFee = (LinearLayout) findViewById(R.id.ll_fee);

        // This one UserService instance serves initData and all three switch updates.
        mService = new UserService();
    }

    @Override
    protected void onCreateTitleBar() {
        // The left title-bar button closes the screen. The right button has an empty handler.
        TopBar titlebar = (TopBar) findViewById(R.id.titlebar);
        titlebar.setClickListener(new TopBar.ButtonClickListener() {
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
        mLlSuggestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, Suggestion.class);
                startActivity(intent);
            }
        });

        mLlSetup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, Setup.class);
                startActivity(intent);
            }
        });

        // The name, avatar and personal row all go through clickLogin, so one test decides between
        // Login and PersonalInfo.
        mTvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickLogin();
            }
        });

        mIvThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickLogin();
            }
        });

        mLlLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing changes until the user confirms in the dialog. Cancel only dismisses it.
                final MyDialog dialog = new MyDialog(Personal.this, getResources().getString(R.string.logout_tips));
                dialog.show();
                dialog.setClickListener(new MyDialog.ClickListener() {

                    @Override
                    public void onButtonOk() {
                        // Clears the whole "user_info" store, then the in-memory session in
                        // Consts. setPersonalState runs after userId and token are nulled, so its
                        // test sees userId as null.
                        PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
                        shared.clearPreference();
                        setLoginGone();
                        Consts.userId = null;
                        Consts.token = null;
                        setPersonalState();
                        dialog.dismiss();

                        // The push service is only stopped here. Login starts it again after the
                        // next successful login.
                        Intent pushService = new Intent(Personal.this, PushService.class);
                        stopService(pushService);// 停止精准推送的服务

                        // Result code 4 is delivered to an activity that started this screen with
                        // startActivityForResult, followed by finish.
                        setResult(4);
                        finish();
                    }

                    @Override
                    public void onButtonCancel() {
                        dialog.dismiss();
                    }
                });
            }
        });

        mLlPersonal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickLogin();
            }
        });

        mLlAboutus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, ActWebview.class);
                intent.putExtra("url", "http://203.0.113.10:8084/healthy/templates/jsp/aboutDoctor.jsp");
                intent.putExtra("title", "关于我们");
                startActivity(intent);
            }
        });

        mLlBill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, BillList.class);
                startActivity(intent);
            }
        });
        mLlWorktime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, WorkTime3.class);
                startActivity(intent);
            }
        });

        mLlHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Personal.this, ActWebview.class);
                intent.putExtra("url", "http://203.0.113.10:8084/healthy/templates/jsp/helpForDoc.jsp");
                intent.putExtra("title", "使用手册");
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the user's settings into the three switches. Their listeners are taken off before
     * setChecked runs, so seeding them sends no update to the server.
     */
    private void initData() {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                MUser user = (MUser) resultList;
                mSbIsAccept.setOnCheckedChangeListener(null);
                mSbReceiveMessage.setOnCheckedChangeListener(null);
                mSwitchFree.setOnCheckedChangeListener(null);
                // Any nonzero flag turns a switch on. For example, isAccept 0 gives off, while 1
                // or 2 gives on; receiveMessageFlag and isFree follow the same rule.
                mSbIsAccept.setChecked(user.isAccept == 0 ? false : true);
                mSbReceiveMessage.setChecked(user.receiveMessageFlag == 0 ? false : true);

                // Listeners are attached again only after seeding, so from here on each toggle by
                // the user sends exactly one update.
                mSbIsAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String isAccept = isChecked ? "1" : "0";
                        updateAccept(isAccept);
                    }
                });

                mSbReceiveMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String isReceiveMessage = isChecked ? "1" : "0";
                        updateReceiveMessage(isReceiveMessage);
                    }
                });

                // The free switch is seeded after the other two get their listeners back, but its
                // own listener is still null at this point, so seeding it sends no update.
                mSwitchFree.setChecked(user.isFree == 0 ? false : true);
                mSwitchFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String isFree = isChecked ? "1" : "0";
                        updateIsFree(isFree);
                    }
                });
                closeProcessDialog();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                // When LoginUnuseHandle.handleUnLogin returns true, the error counts as handled
                // and no toast appears. Otherwise the raw message is shown.
                if (!LoginUnuseHandle.handleUnLogin(Personal.this, error)) {
                    showShortToast(error);
                }
            }
        });
        // The dialog goes up before the request and is closed in both callbacks.
        showUnClickableProcessDialog(Personal.this, R.string.submiting);
        mService.getUserInfoById(Consts.userId);

    }

    /**
     * Sends the accept flag as "1" or "0". For example, switching mSbIsAccept on calls
     * updateAccept("1"). It sets the shared service's listener just before the request, as
     * initData does.
     */
    private void updateAccept(String isAccept) {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                closeProcessDialog();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                if (!LoginUnuseHandle.handleUnLogin(Personal.this, error)) {
                    showShortToast(error);
                }
            }
        });
        showUnClickableProcessDialog(Personal.this, R.string.submiting);
        mService.updateAccept(isAccept);
    }

    /**
     * Same pattern as updateAccept, for the receive-message flag. Switching it off sends "0".
     */
    private void updateReceiveMessage(String isReceiveMessage) {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                closeProcessDialog();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                if (!LoginUnuseHandle.handleUnLogin(Personal.this, error)) {
                    showShortToast(error);
                }
            }
        });
        showUnClickableProcessDialog(Personal.this, R.string.submiting);
        mService.updateReceiveMessage(isReceiveMessage);
    }

    /**
     * Same pattern as updateAccept, for the free flag taken from mSwitchFree.
     */
    private void updateIsFree(String isFree) {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                closeProcessDialog();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                if (!LoginUnuseHandle.handleUnLogin(Personal.this, error)) {
                    showShortToast(error);
                }
            }
        });
        showUnClickableProcessDialog(Personal.this, R.string.submiting);
        mService.updateIsFree(isFree);
    }

    /**
     * Treats the user as logged out only when Consts.userId is null and UserService.replace()
     * returns false. In that case it opens Login; in every other case it opens PersonalInfo.
     */
    private void clickLogin() {
        if (Consts.userId == null&&!UserService.replace()) {
            Intent intent = new Intent(Personal.this, Login.class);
            startActivity(intent);

        } else {
            Intent intent = new Intent(Personal.this, PersonalInfo.class);
            startActivity(intent);

        }
    }

    /**
     * Uses the same logged-in test as clickLogin. When logged out, the name shows the
     * not-logged-in text in blue and the logout and personal rows are hidden. When logged in,
     * those rows come back and the name shows Consts.realName in black. The fee row and mLine2
     * appear only when Consts.role is 1, so role 0 or 2 hides them.
     */
    private void setPersonalState() {
        if (Consts.userId == null && !UserService.replace()) {
            mTvName.setText(getResources().getString(R.string.not_login));
            mTvName.setTextColor(getResources().getColor(R.color.btn_blue));
            setLoginGone();
        } else {
            setLoginVisible();
            mTvName.setTextColor(getResources().getColor(R.color.textBlack));
            mTvName.setText(Consts.realName);
            if(Consts.role==1){
                mLine2.setVisibility(View.VISIBLE);
                mLlFee.setVisibility(View.VISIBLE);
            }else{
                mLine2.setVisibility(View.GONE);
                mLlFee.setVisibility(View.GONE);
            }
            
        }
    }

    /**
     * Toggles the same four views as setLoginGone, in the opposite direction.
     */
    private void setLoginVisible() {
        mLlLogout.setVisibility(View.VISIBLE);
        mLine1.setVisibility(View.VISIBLE);
        mLine0.setVisibility(View.VISIBLE);
        mLlPersonal.setVisibility(View.VISIBLE);
    }

    private void setLoginGone() {
        mLlLogout.setVisibility(View.GONE);
        mLine1.setVisibility(View.GONE);
        mLine0.setVisibility(View.GONE);
        mLlPersonal.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData runs first and starts the request. setPersonalState then redraws at once from
        // Consts, without waiting for the response.
        initData();
        setPersonalState();
    }

}
