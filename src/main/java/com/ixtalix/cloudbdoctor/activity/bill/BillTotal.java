/*
 * Shows the total income and the "unReceived" amount, fetched once from BillService.getTotal when
 * the screen is created. No progress dialog is shown. The left title-bar button opens BillList
 * instead of closing this screen, and the right button does nothing.
 */
package com.ixtalix.cloudbdoctor.activity.bill;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.service.BillService;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;

import java.util.Map;

public class BillTotal extends BaseActivity {

	/**
	 * Filled from the "unReceived" value of the result map.
	 */
	private TextView mTvThisYear;
	// 收益总计
	private TextView mTvTotal;
	private BillService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bill_total);
		super.onCreate(savedInstanceState);
		// init View
		initView();

		// set Title Bar
		onCreateTitleBar();

		// set event instence
		initEvents();

		// initData
		initData();
	}

	@Override
	protected void initView() {
		mTvThisYear = (TextView) findViewById(R.id.tv_this_year);
		mTvTotal = (TextView) findViewById(R.id.tv_total);
		mService = new BillService();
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
				// 跳转到账单列表
				Intent intent = new Intent(BillTotal.this, BillList.class);
				// finish is not called, so this screen stays in the back stack beneath BillList.
				startActivity(intent);
			}
		});
	}

	/**
	 * No listeners are needed beyond the title-bar ones.
	 */
	@Override
	protected void initEvents() {

	}

	/**
	 * 获取年收益和总和
	 */
	private void initData() {
		mService.getTotal(new OnResultListener() {

			@Override
			public void onSuccess(Object resultList) {

				// The service result is cast to a string map without a check.
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) resultList;
				mTvTotal.setText(map.get("totalIncome"));
				mTvThisYear.setText(map.get("unReceived"));
			}

			@Override
			public void onError(String error) {

				// A true result means LoginUnuseHandle took care of the error; only otherwise is a
				// toast shown.
				if (LoginUnuseHandle.handleUnLogin(BillTotal.this, error)) {
				} else {
					showShortToast(error);
				}
			}
		});
	}

}
