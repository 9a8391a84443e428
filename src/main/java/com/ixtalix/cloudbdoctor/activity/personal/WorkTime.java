/*
 * Edits the user's working schedule: seven weekday checkboxes, a morning window, an afternoon
 * window and a capacity number. On open it loads the user's saved values by Consts.userId and
 * fills the form. Each time field opens a picker with whole-hour choices, a morning list or an
 * afternoon list, and closes the keyboard first. The right title button checks that each window
 * starts before it ends, then submits the days as a comma-separated code list with the four times
 * and the capacity. UserService holds one result listener, so each request sets its own listener
 * just before it runs.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.DateUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.common.Filter;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkTime extends BaseActivity {

	/**
	 * The fields without a suffix hold the morning window, and the "2" fields hold the afternoon
	 * window.
	 */
	private TextView mEtStartTime2;
	private TextView mEtEndTime2;
	private LinearLayout mLlStartTime2, mLlEndTime2;
	private TextView mEtStartTime, mEtEndTime, mEtCapacity;
	private LinearLayout mLlStartTime, mLlEndTime;
	private UserService mService;
	/**
	 * Each box stands for a day code from "1" (Monday) to "7" (Sunday) in the workDay string.
	 */
	private CheckBox mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday, mSunday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_personal_worktime);
		super.onCreate(savedInstanceState);
		initView();
		onCreateTitleBar();
		initEvents();
		// initData runs last because its callback writes into the views that initView looks up.
		initData();
	}

	@Override
	protected void initView() {
		mService = new UserService();
		mEtStartTime = (TextView) findViewById(R.id.et_startTime);
		mEtEndTime = (TextView) findViewById(R.id.et_endTime);
		// The capacity field is an EditText held as a TextView. It is typed by the user, not
		// picked.
		mEtCapacity = (EditText) findViewById(R.id.et_capacity);
		mLlStartTime = (LinearLayout) findViewById(R.id.ll_start_time);
		mLlEndTime = (LinearLayout) findViewById(R.id.ll_end_time);

		mEtStartTime2 = (TextView) findViewById(R.id.et_startTime2);
		mEtEndTime2 = (TextView) findViewById(R.id.et_endTime2);

		mLlStartTime2 = (LinearLayout) findViewById(R.id.ll_start_time2);
		mLlEndTime2 = (LinearLayout) findViewById(R.id.ll_end_time2);

		mMonday = (CheckBox) findViewById(R.id.monday);
		mTuesday = (CheckBox) findViewById(R.id.tuesday);
		mWednesday = (CheckBox) findViewById(R.id.wednesday);
		mThursday = (CheckBox) findViewById(R.id.thursday);
		mFriday = (CheckBox) findViewById(R.id.friday);
		mSaturday = (CheckBox) findViewById(R.id.saturday);
		mSunday = (CheckBox) findViewById(R.id.sunday);

	}

	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
				submitPersonalInfo();
			}

			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});
	}

	@Override
	protected void initEvents() {
		mLlStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides any keyboard opened by the capacity field so it doesn't cover the picker.
				hideSoftInput(mEtCapacity);
				final Filter filter = new Filter(getApplicationContext());
				filter.initComboPicker(mEtStartTime, getMorningList(), new Filter.OnResultBackListener() {

					@Override
					public void onBack(Object simple) {
						// A null pick leaves the current text unchanged.
						if (simple != null) {
							mEtStartTime.setText(String.valueOf(simple));
						}
					}
				});
			}
		});

		mLlEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput(mEtCapacity);
				final Filter filter = new Filter(getApplicationContext());
				// The morning end time uses the same 00:00–12:00 list as the morning start.
				filter.initComboPicker(mEtEndTime, getMorningList(), new Filter.OnResultBackListener() {

					@Override
					public void onBack(Object simple) {
						if (simple != null) {
							mEtEndTime.setText(String.valueOf(simple));
						}
					}
				});
			}
		});

		mLlStartTime2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput(mEtCapacity);
				final Filter filter = new Filter(getApplicationContext());
				// Both afternoon fields pick from the 12:00–24:00 list.
				filter.initComboPicker(mEtStartTime2, getAfternoonList(), new Filter.OnResultBackListener() {

					@Override
					public void onBack(Object simple) {
						if (simple != null) {
							mEtStartTime2.setText(String.valueOf(simple));
						}
					}
				});
			}
		});
		mLlEndTime2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput(mEtCapacity);
				final Filter filter = new Filter(getApplicationContext());
				filter.initComboPicker(mEtEndTime2, getAfternoonList(), new Filter.OnResultBackListener() {

					@Override
					public void onBack(Object simple) {
						if (simple != null) {
							mEtEndTime2.setText(String.valueOf(simple));
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the saved schedule. A login-expiry error is passed to LoginUnuseHandle first, and a
	 * toast appears only if it doesn't handle the error.
	 */
	private void initData() {
		mService.setResultListener(new OnResultListener() {

			@Override
			public void onSuccess(Object obj) {
				MUser user = (MUser) obj;
				// For example, "1,3,5," splits into ["1","3","5"] because String.split drops
				// trailing empty strings, which checks Monday, Wednesday and Friday.
				String[] workDayStr = user.workDay.split(",");
				setCheckedDay(workDayStr);
				mEtStartTime.setText(user.startTime);
				mEtEndTime.setText(user.endTime);
				mEtStartTime2.setText(user.startTime2);
				mEtEndTime2.setText(user.endTime2);
				// capacity must be non-null here, or toString throws.
				mEtCapacity.setText(user.capacity.toString());
				closeProcessDialog();
			}

			@Override
			public void onError(String message) {
				closeProcessDialog();
				if (!LoginUnuseHandle.handleUnLogin(WorkTime.this, message)) {
					showShortToast(message);
				}
			}
		});

		// The dialog is shown after the listener is set, and both callbacks close it.
		showUnClickableProcessDialog(this, R.string.submiting);
		mService.getUserInfoById(Consts.userId);
	}

	/**
	 * Only checks boxes and never unchecks them. Codes outside "1"–"7" are ignored, and a null
	 * array changes nothing.
	 */
	private void setCheckedDay(String[] workDay) {
		if (workDay != null) {
			for (int i = 0; i < workDay.length; i++) {
				if ("1".equals(workDay[i])) {
					mMonday.setChecked(true);
				} else if ("2".equals(workDay[i])) {
					mTuesday.setChecked(true);
				} else if ("3".equals(workDay[i])) {
					mWednesday.setChecked(true);
				} else if ("4".equals(workDay[i])) {
					mThursday.setChecked(true);
				} else if ("5".equals(workDay[i])) {
					mFriday.setChecked(true);
				} else if ("6".equals(workDay[i])) {
					mSaturday.setChecked(true);
				} else if ("7".equals(workDay[i])) {
					mSunday.setChecked(true);
				}
			}
		}
	}

	/**
	 * Builds the codes in Monday-to-Sunday order, each followed by a comma. Monday plus Friday
	 * gives "1,5,", and no days gives "".
	 */
	private String getCheckedDay() {
		String workDay = "";
		if (mMonday.isChecked()) {
			workDay += "1" + ",";
		}
		if (mTuesday.isChecked()) {
			workDay += "2" + ",";
		}
		if (mWednesday.isChecked()) {
			workDay += "3" + ",";
		}
		if (mThursday.isChecked()) {
			workDay += "4" + ",";
		}
		if (mFriday.isChecked()) {
			workDay += "5" + ",";
		}
		if (mSaturday.isChecked()) {
			workDay += "6" + ",";
		}
		if (mSunday.isChecked()) {
			workDay += "7" + ",";
		}
		return workDay;
	}

	private void submitPersonalInfo() {
		mService.setResultListener(new OnResultListener() {

			@Override
			public void onSuccess(Object obj) {
				showShortToast(R.string.submit_success);
				closeProcessDialog();
				finish();
			}

			@Override
			public void onError(String message) {
				closeProcessDialog();
				if (!LoginUnuseHandle.handleUnLogin(WorkTime.this, message)) {
					showShortToast(message);
				}
			}
		});

		String startTimeStr = mEtStartTime.getText().toString();
		String endTimeStr = mEtEndTime.getText().toString();

		String startAfternonTimeStr = mEtStartTime2.getText().toString();
		String endAfternonTimeStr = mEtEndTime2.getText().toString();

		// Each window is validated before the progress dialog opens, so an early return leaves no
		// dialog to close.
		if (!isEndTimeAfterStartTime(startTimeStr, endTimeStr)) {
			return;
		}

		if (!isEndTimeAfterStartTime(startAfternonTimeStr, endAfternonTimeStr)) {
			return;
		}

		showUnClickableProcessDialog(this);
		// The last argument is passed as null.
		mService.submitPersonalInfo(getCheckedDay(), startTimeStr,
				endTimeStr,startAfternonTimeStr ,endAfternonTimeStr , mEtCapacity.getText().toString(), null);
	}

	/**
	 * Parses both times as "HH:mm" and requires a strict start < end. 09:00 to 09:00 is rejected
	 * with the same toast as a reversed window.
	 */
	private boolean isEndTimeAfterStartTime(String startTimeStr, String endTimeStr) {
		Date startTime = DateUtil.strToDate(startTimeStr, "HH:mm");
		Date endTime = DateUtil.strToDate(endTimeStr, "HH:mm");
		if (!startTime.before(endTime)) {
			showShortToast("工作时段开始时间要小于结束时间");
			return false;
		}
		return true;
	}

	/**
	 * Returns 13 entries from "00:00" to "12:00". The first ten are written out zero-padded, and
	 * the loop adds 10 to 12, which need no padding.
	 */
	private List<String> getMorningList() {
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

		for (int i = 10; i <= 12; i++) {
			modelList.add(i + ":00");
		}
		return modelList;
	}

	/**
	 * Returns 13 entries from "12:00" to "24:00". Every hour here has two digits, so no padding is
	 * needed.
	 */
	private List<String> getAfternoonList() {

		List<String> modelList = new ArrayList<String>();
		for (int i = 12; i <= 24; i++) {
			modelList.add(i + ":00");
		}

		return modelList;

	}

	/**
	 * Uses the given view's window token to close the soft keyboard for that window.
	 */
	private void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
