/*
 * Shows the logged-in user's profile. It is fetched again from UserService on every resume, behind
 * an unclickable progress dialog that both callbacks close. Real name, mobile and job number are
 * shown as returned, and the department line joins department and subspecialty. Tapping the mobile
 * row opens RegisterPhone in change-mobile mode with the current number, so the fetch on return
 * shows whatever the server now holds.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.SwitchButton;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfo extends BaseActivity {

    /**
     * Created in initView. initData installs its listener before each fetch.
     */
    private UserService mService;
    private TextView mTvRealName;
    /**
     * Declared as a TextView, though it is found by an et_ id. Its text is the source of the
     * "oldMobile" extra.
     */
    private TextView mEtMobile;
    private LinearLayout mLlMobile;
    private TextView mTvJobNumber;
    private TextView mTvdepartName;
    private SwitchButton mSwitchFree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_info);
        super.onCreate(savedInstanceState);
        initView();
        onCreateTitleBar();
        initEvents();
    }

    @Override
    protected void onResume() {
        // initData runs before super.onResume, on every return to the screen and not just on first
        // creation, so changes made in RegisterPhone show up.
        initData();
        super.onResume();
    }

    @Override
    protected void initView() {
        mService = new UserService();
        mTvRealName = (TextView) findViewById(R.id.tv_realname);
        mEtMobile = (TextView) findViewById(R.id.et_mobile);
        mLlMobile = (LinearLayout) findViewById(R.id.ll_mobile);
        mTvJobNumber = (TextView) findViewById(R.id.tv_jobNumber);
        mTvdepartName = (TextView) findViewById(R.id.tv_departName);
        mSwitchFree = (SwitchButton) findViewById(R.id.switch_free);
    }

    @Override
    protected void onCreateTitleBar() {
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
        mLlMobile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfo.this, RegisterPhone.class);
                String oldMobile = mEtMobile.getText().toString().trim();
                // With no number loaded yet, such as before the first fetch returns, the text is
                // empty after trim and the tap does nothing.
                if (!"".equals(oldMobile)) {
                    // The mode goes as an intent flag from RegisterPhone's constant, and the
                    // current number goes as the "oldMobile" extra.
                    intent.addFlags(RegisterPhone.CHANGE_MOBILE);
                    intent.putExtra("oldMobile", oldMobile);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                // The department line always contains the joining space. For example, departName
                // "Cardiology" with a null profSubspecialty gives "Cardiology " with a trailing
                // space, and both null gives a single space.
                MUser user = (MUser) resultList;
                mTvRealName.setText(user.realName);
                mEtMobile.setText(user.mobile);
                mTvJobNumber.setText(user.jobNumber);
                // A field the server leaves unset shows as empty.
                mTvdepartName.setText((user.departName == null ? "" : user.departName) + " "
                        + (user.profSubspecialty == null ? "" : user.profSubspecialty));
                closeProcessDialog();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                // When handleUnLogin returns true, the error counts as handled and no toast
                // appears. Otherwise the message is shown.
                if (!LoginUnuseHandle.handleUnLogin(PersonalInfo.this, error)) {
                    showShortToast(error);
                }
            }
        });
        showUnClickableProcessDialog(PersonalInfo.this, R.string.submiting);
        // Fetches by the session's Consts.userId.
        mService.getUserInfoById(Consts.userId);
    }

    private void submitPersonalInfo() {
        mService.setResultListener(new OnResultListener() {

            @Override
            public void onSuccess(Object resultList) {
                showShortToast(R.string.submit_success);
                closeProcessDialog();
                finish();
            }

            @Override
            public void onError(String error) {
                closeProcessDialog();
                if (!LoginUnuseHandle.handleUnLogin(PersonalInfo.this, error)) {

                }
                showShortToast(error);
            }
        });
        showUnClickableProcessDialog(PersonalInfo.this);
    }

    private List<String> getList() {
        List<String> modelList = new ArrayList<String>();
        modelList.add("00:00");
        modelList.add("01:00");
        modelList.add("02:00");
        modelList.add("03:00");
        modelList.add("04:00");
        modelList.add("05:00");
        modelList.add("06:00");
        modelList.add("07:00");
        modelList.add("08:00");
        modelList.add("09:00");
        for (int i = 10; i <= 24; i++) {
            modelList.add(i + ":00");
        }
        return modelList;
    }

    private void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
