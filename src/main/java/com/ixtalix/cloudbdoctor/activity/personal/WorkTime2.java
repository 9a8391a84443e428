/*
 * Provides a weekly schedule editor: for each of seven days it holds a start and end time for a
 * morning, an afternoon and a night period, plus one capacity value. On creation it binds the
 * views, wires the title bar and the row taps, then fetches the current user and fills the grid
 * from the user's schedule JSON. Tapping a row opens a picker offering that period's whole-hour
 * list and writes the chosen value into the row's text view. The right title button checks each
 * filled pair, rebuilds the schedule JSON from the grid and submits it with the capacity through
 * the same UserService. Loading and saving both rely on getWeekFields for one shared layout: row
 * index is workday minus one, and the column order matches the JSON key order used in
 * submitPersonalInfo.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.DateUtil;
import com.pelvafen.utils.JSONUtils;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.common.Filter;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.model.MWorkDay;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The time text views are read and written only through getWeekFields, so adding or removing a
 * slot means keeping fields, initView, initEvents, getWeekFields and the keys array in
 * submitPersonalInfo in step.
 */
public class WorkTime2 extends BaseActivity {
	/**
	 * Capacity entry; its text is sent as the capacity argument on save and also copied into every
	 * day's JSON object.
	 */
	private TextView mEtCapacity;
	/**
	 * Tappable row containers, one per day, period and start or end; initEvents attaches a
	 * picker-opening listener to each of them.
	 */
	private LinearLayout mLlMonamStartTime;
	private LinearLayout mLlMonamEndTime;
	private LinearLayout mLlMonpmStartTime;
	private LinearLayout mLlMonpmEndTime;
	private LinearLayout mLlMonnightStartTime;
	private LinearLayout mLlMonnightEndTime;
	private LinearLayout mLlTueamStartTime;
	private LinearLayout mLlTueamEndTime;
	private LinearLayout mLlTuepmStartTime;
	private LinearLayout mLlTuepmEndTime;
	private LinearLayout mLlTuenightStartTime;
	private LinearLayout mLlTuenightEndTime;
	private LinearLayout mLlWedamStartTime;
	private LinearLayout mLlWedamEndTime;
	private LinearLayout mLlWedpmStartTime;
	private LinearLayout mLlWedpmEndTime;
	private LinearLayout mLlWednightStartTime;
	private LinearLayout mLlWednightEndTime;
	private LinearLayout mLlThuamStartTime;
	private LinearLayout mLlThuamEndTime;
	private LinearLayout mLlThupmStartTime;
	private LinearLayout mLlThupmEndTime;
	private LinearLayout mLlThunightStartTime;
	private LinearLayout mLlThunightEndTime;
	private LinearLayout mLlFriamStartTime;
	private LinearLayout mLlFriamEndTime;
	private LinearLayout mLlFripmStartTime;
	private LinearLayout mLlFripmEndTime;
	private LinearLayout mLlFrinightStartTime;
	private LinearLayout mLlFrinightEndTime;
	private LinearLayout mLlSatamStartTime;
	private LinearLayout mLlSatamEndTime;
	private LinearLayout mLlSatpmStartTime;
	private LinearLayout mLlSatpmEndTime;
	private LinearLayout mLlSatnightStartTime;
	private LinearLayout mLlSatnightEndTime;
	private LinearLayout mLlSunamStartTime;
	private LinearLayout mLlSunamEndTime;
	private LinearLayout mLlSunpmStartTime;
	private LinearLayout mLlSunpmEndTime;
	private LinearLayout mLlSunnightStartTime;
	private LinearLayout mLlSunnightEndTime;

	/**
	 * Display views for the chosen times; their text is what gets saved, and an empty text means
	 * the slot is unset.
	 */
	private TextView mEtMonamStartTime;
	private TextView mEtMonamEndTime;
	private TextView mEtMonpmStartTime;
	private TextView mEtMonpmEndTime;
	private TextView mEtMonnightStartTime;
	private TextView mEtMonnightEndTime;
	private TextView mEtTueamStartTime;
	private TextView mEtTueamEndTime;
	private TextView mEtTuepmStartTime;
	private TextView mEtTuepmEndTime;
	private TextView mEtTuenightStartTime;
	private TextView mEtTuenightEndTime;
	private TextView mEtWedamStartTime;
	private TextView mEtWedamEndTime;
	private TextView mEtWedpmStartTime;
	private TextView mEtWedpmEndTime;
	private TextView mEtWednightStartTime;
	private TextView mEtWednightEndTime;
	private TextView mEtThuamStartTime;
	private TextView mEtThuamEndTime;
	private TextView mEtThupmStartTime;
	private TextView mEtThupmEndTime;
	private TextView mEtThunightStartTime;
	private TextView mEtThunightEndTime;
	private TextView mEtFriamStartTime;
	private TextView mEtFriamEndTime;
	private TextView mEtFripmStartTime;
	private TextView mEtFripmEndTime;
	private TextView mEtFrinightStartTime;
	private TextView mEtFrinightEndTime;
	private TextView mEtSatamStartTime;
	private TextView mEtSatamEndTime;
	private TextView mEtSatpmStartTime;
	private TextView mEtSatpmEndTime;
	private TextView mEtSatnightStartTime;
	private TextView mEtSatnightEndTime;
	private TextView mEtSunamStartTime;
	private TextView mEtSunamEndTime;
	private TextView mEtSunpmStartTime;
	private TextView mEtSunpmEndTime;
	private TextView mEtSunnightStartTime;
	private TextView mEtSunnightEndTime;

	/**
	 * One service instance serves both the load and the save; each operation installs its own
	 * result listener just before it issues its request.
	 */
	private UserService mService;
	/**
	 * Starts as an empty list and is replaced by the list of MWorkDay objects parsed from the
	 * loaded schedule.
	 */
	private List<Object> mWorkdayList;// 出诊日程信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initEvents and initData, because both dereference the view
		// fields and mService that it assigns.
		setContentView(R.layout.activity_personal_worktime2);
		super.onCreate(savedInstanceState);
		initView();
		onCreateTitleBar();
		initEvents();
		initData();
	}

	@Override
	protected void initView() {
		// Created here rather than at field declaration so that it exists before initData sets a
		// listener on it.
		mService = new UserService();
		mWorkdayList = new ArrayList<Object>();
		// The capacity view is an EditText in the layout but is kept through the TextView type,
		// since only getText and setText are needed.
		mEtCapacity = (EditText)findViewById(R.id.et_capacity);
		mLlMonamStartTime = (LinearLayout)findViewById(R.id.ll_mon_am_start_time);

		mLlMonamEndTime = (LinearLayout)findViewById(R.id.ll_mon_am_end_time);
		mLlMonpmStartTime = (LinearLayout)findViewById(R.id.ll_mon_pm_start_time);

		mLlMonpmEndTime = (LinearLayout)findViewById(R.id.ll_mon_pm_end_time);
		mLlMonnightStartTime = (LinearLayout)findViewById(R.id.ll_mon_night_start_time);

		mLlMonnightEndTime = (LinearLayout)findViewById(R.id.ll_mon_night_end_time);
		mLlTueamStartTime = (LinearLayout)findViewById(R.id.ll_tue_am_start_time);

		mLlTueamEndTime = (LinearLayout)findViewById(R.id.ll_tue_am_end_time);
		mLlTuepmStartTime = (LinearLayout)findViewById(R.id.ll_tue_pm_start_time);

		mLlTuepmEndTime = (LinearLayout)findViewById(R.id.ll_tue_pm_end_time);
		mLlTuenightStartTime = (LinearLayout)findViewById(R.id.ll_tue_night_start_time);

		mLlTuenightEndTime = (LinearLayout)findViewById(R.id.ll_tue_night_end_time);
		mLlWedamStartTime = (LinearLayout)findViewById(R.id.ll_wes_am_start_time);

		mLlWedamEndTime = (LinearLayout)findViewById(R.id.ll_wes_am_end_time);
		mLlWedpmStartTime = (LinearLayout)findViewById(R.id.ll_wes_pm_start_time);

		mLlWedpmEndTime = (LinearLayout)findViewById(R.id.ll_wes_pm_end_time);
		mLlWednightStartTime = (LinearLayout)findViewById(R.id.ll_wes_night_start_time);

		mLlWednightEndTime = (LinearLayout)findViewById(R.id.ll_wes_night_end_time);
		mLlThuamStartTime = (LinearLayout)findViewById(R.id.ll_thu_am_start_time);

		mLlThuamEndTime = (LinearLayout)findViewById(R.id.ll_thu_am_end_time);
		mLlThupmStartTime = (LinearLayout)findViewById(R.id.ll_thu_pm_start_time);

		mLlThupmEndTime = (LinearLayout)findViewById(R.id.ll_thu_pm_end_time);
		mLlThunightStartTime = (LinearLayout)findViewById(R.id.ll_thu_night_start_time);

		mLlThunightEndTime = (LinearLayout)findViewById(R.id.ll_thu_night_end_time);
		mLlFriamStartTime = (LinearLayout)findViewById(R.id.ll_fri_am_start_time);

		mLlFriamEndTime = (LinearLayout)findViewById(R.id.ll_fri_am_end_time);
		mLlFripmStartTime = (LinearLayout)findViewById(R.id.ll_fri_pm_start_time);

		mLlFripmEndTime = (LinearLayout)findViewById(R.id.ll_fri_pm_end_time);
		mLlFrinightStartTime = (LinearLayout)findViewById(R.id.ll_fri_night_start_time);

		mLlFrinightEndTime = (LinearLayout)findViewById(R.id.ll_fri_night_end_time);
		mLlSatamStartTime = (LinearLayout)findViewById(R.id.ll_sat_am_start_time);

		mLlSatamEndTime = (LinearLayout)findViewById(R.id.ll_sat_am_end_time);
		mLlSatpmStartTime = (LinearLayout)findViewById(R.id.ll_sat_pm_start_time);

		mLlSatpmEndTime = (LinearLayout)findViewById(R.id.ll_sat_pm_end_time);
		mLlSatnightStartTime = (LinearLayout)findViewById(R.id.ll_sat_night_start_time);

		mLlSatnightEndTime = (LinearLayout)findViewById(R.id.ll_sat_night_end_time);
		mLlSunamStartTime = (LinearLayout)findViewById(R.id.ll_sun_am_start_time);

		mLlSunamEndTime = (LinearLayout)findViewById(R.id.ll_sun_am_end_time);
		mLlSunpmStartTime = (LinearLayout)findViewById(R.id.ll_sun_pm_start_time);

		mLlSunpmEndTime = (LinearLayout)findViewById(R.id.ll_sun_pm_end_time);
		mLlSunnightStartTime = (LinearLayout)findViewById(R.id.ll_sun_night_start_time);

		mLlSunnightEndTime = (LinearLayout)findViewById(R.id.ll_sun_night_end_time);
		// Each id here must match the layout; a wrong or missing id leaves the field null, and the
		// first setText or getText on it throws.
		mEtMonamStartTime = (TextView)findViewById(R.id.et_mon_am_startTime);

		mEtMonamEndTime = (TextView)findViewById(R.id.et_mon_am_endTime);
		mEtMonpmStartTime = (TextView)findViewById(R.id.et_mon_pm_startTime);

		mEtMonpmEndTime = (TextView)findViewById(R.id.et_mon_pm_endTime);
		mEtMonnightStartTime = (TextView)findViewById(R.id.et_mon_night_startTime);

		mEtMonnightEndTime = (TextView)findViewById(R.id.et_mon_night_endTime);
		mEtTueamStartTime = (TextView)findViewById(R.id.et_tue_am_startTime);

		mEtTueamEndTime = (TextView)findViewById(R.id.et_tue_am_endTime);
		mEtTuepmStartTime = (TextView)findViewById(R.id.et_tue_pm_startTime);

		mEtTuepmEndTime = (TextView)findViewById(R.id.et_tue_pm_endTime);
		mEtTuenightStartTime = (TextView)findViewById(R.id.et_tue_night_startTime);

		mEtTuenightEndTime = (TextView)findViewById(R.id.et_tue_night_endTime);
		mEtWedamStartTime = (TextView)findViewById(R.id.et_wes_am_startTime);

		mEtWedamEndTime = (TextView)findViewById(R.id.et_wes_am_endTime);
		mEtWedpmStartTime = (TextView)findViewById(R.id.et_wes_pm_startTime);

		mEtWedpmEndTime = (TextView)findViewById(R.id.et_wes_pm_endTime);
		mEtWednightStartTime = (TextView)findViewById(R.id.et_wes_night_startTime);

		mEtWednightEndTime = (TextView)findViewById(R.id.et_wes_night_endTime);
		mEtThuamStartTime = (TextView)findViewById(R.id.et_thu_am_startTime);
		mEtThuamEndTime = (TextView)findViewById(R.id.et_thu_am_endTime);
		mEtThupmStartTime = (TextView)findViewById(R.id.et_thu_pm_startTime);
		mEtThupmEndTime = (TextView)findViewById(R.id.et_thu_pm_endTime);
		mEtThunightStartTime = (TextView)findViewById(R.id.et_thu_night_startTime);

		mEtThunightEndTime = (TextView)findViewById(R.id.et_thu_night_endTime);
		mEtFriamStartTime = (TextView)findViewById(R.id.et_fri_am_startTime);

		mEtFriamEndTime = (TextView)findViewById(R.id.et_fri_am_endTime);
		mEtFripmStartTime = (TextView)findViewById(R.id.et_fri_pm_startTime);

		mEtFripmEndTime = (TextView)findViewById(R.id.et_fri_pm_endTime);
		mEtFrinightStartTime = (TextView)findViewById(R.id.et_fri_night_startTime);

		mEtFrinightEndTime = (TextView)findViewById(R.id.et_fri_night_endTime);
		mEtSatamStartTime = (TextView)findViewById(R.id.et_sat_am_startTime);

		mEtSatamEndTime = (TextView)findViewById(R.id.et_sat_am_endTime);
		mEtSatpmStartTime = (TextView)findViewById(R.id.et_sat_pm_startTime);

		mEtSatpmEndTime = (TextView)findViewById(R.id.et_sat_pm_endTime);
		mEtSatnightStartTime = (TextView)findViewById(R.id.et_sat_night_startTime);

		mEtSatnightEndTime = (TextView)findViewById(R.id.et_sat_night_endTime);
		mEtSunamStartTime = (TextView)findViewById(R.id.et_sun_am_startTime);

		mEtSunamEndTime = (TextView)findViewById(R.id.et_sun_am_endTime);
		mEtSunpmStartTime = (TextView)findViewById(R.id.et_sun_pm_startTime);

		mEtSunpmEndTime = (TextView)findViewById(R.id.et_sun_pm_endTime);
		mEtSunnightStartTime = (TextView)findViewById(R.id.et_sun_night_startTime);

		mEtSunnightEndTime = (TextView)findViewById(R.id.et_sun_night_endTime);
	}

	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar = (TopBar)findViewById(R.id.titlebar);
		// The right button saves, and the left button closes the screen without saving anything.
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
		// Each listener passes its own text view together with the hour list for its period; the
		// start and end rows of a period share the same list, so a pair can be picked in reverse
		// order and is only caught on save.
		mLlMonamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonamStartTime, getMorningList());
			}
		});
		mLlMonamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonamEndTime, getMorningList());
			}
		});
		mLlMonpmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonpmStartTime, getAfternoonList());
			}
		});
		mLlMonpmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonpmEndTime, getAfternoonList());
			}
		});
		mLlMonnightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonnightStartTime, getNightList());
			}
		});
		mLlMonnightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtMonnightEndTime, getNightList());
			}
		});
		mLlTueamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTueamStartTime, getMorningList());
			}
		});
		mLlTueamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTueamEndTime, getMorningList());

			}
		});
		mLlTuepmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTuepmStartTime, getAfternoonList());
			}
		});
		mLlTuepmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTuepmEndTime, getAfternoonList());
			}
		});
		mLlTuenightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTuenightStartTime, getNightList());
			}
		});
		mLlTuenightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtTuenightEndTime, getNightList());
			}
		});
		mLlWedamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWedamStartTime, getMorningList());
			}
		});
		mLlWedamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWedamEndTime, getMorningList());
			}
		});
		mLlWedpmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWedpmStartTime, getAfternoonList());
			}
		});
		mLlWedpmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWedpmEndTime, getAfternoonList());
			}
		});
		mLlWednightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWednightStartTime, getNightList());
			}
		});
		mLlWednightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtWednightEndTime, getNightList());
			}
		});
		mLlThuamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThuamStartTime, getMorningList());
			}
		});
		mLlThuamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThuamEndTime, getMorningList());
			}
		});
		mLlThupmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThupmStartTime, getAfternoonList());
			}
		});
		mLlThupmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThupmEndTime, getAfternoonList());
			}
		});
		mLlThunightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThunightStartTime, getNightList());
			}
		});
		mLlThunightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtThunightEndTime, getNightList());
			}
		});
		mLlFriamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFriamStartTime, getMorningList());
			}
		});
		mLlFriamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFriamEndTime, getMorningList());
			}
		});
		mLlFripmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFripmStartTime, getAfternoonList());
			}
		});
		mLlFripmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFripmEndTime, getAfternoonList());
			}
		});
		mLlFrinightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFrinightStartTime, getNightList());
			}
		});
		mLlFrinightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtFrinightEndTime, getNightList());
			}
		});
		mLlSatamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSatamStartTime, getMorningList());
			}
		});
		mLlSatamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSatamEndTime, getMorningList());
			}
		});
		mLlSatpmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSatpmStartTime, getAfternoonList());
			}
		});
		mLlSatpmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSatpmEndTime, getAfternoonList());
			}
		});
		mLlSatnightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSatnightStartTime, getNightList());
			}
		});
		mLlSatnightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clickTime(mEtSatnightEndTime, getNightList());
			}
		});
		mLlSunamStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunamStartTime, getMorningList());
			}
		});
		mLlSunamEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunamEndTime, getMorningList());
			}
		});
		mLlSunpmStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunpmStartTime, getAfternoonList());
			}
		});
		mLlSunpmEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunpmEndTime, getAfternoonList());
			}
		});
		mLlSunnightStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunnightStartTime, getNightList());
			}
		});
		mLlSunnightEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickTime(mEtSunnightEndTime, getNightList());
			}
		});

	}

	/**
	 * 选择时间
	 */
	private void clickTime(final TextView tv, List<String> list) {
		// The keyboard is closed first so that an open capacity entry does not cover the picker.
		hideSoftInput(mEtCapacity);
		Filter filter = new Filter(getApplicationContext());
		// The picker reports the selection through a callback, so the text view is updated
		// asynchronously rather than when this method returns.
		filter.initComboPicker(tv, list, new Filter.OnResultBackListener() {
			@Override
			public void onBack(Object simple) {
				// A null result means nothing was chosen, and the previous text is kept.
				if (simple != null) {
					tv.setText(String.valueOf(simple));
				}
			}
		});
	}

	/**
	 * 初始化基本数据
	 */
	private void initData(){
		// 处理服务类返回结果
		mService.setResultListener(new OnResultListener() {
			@Override
			public void onSuccess(Object result) {
				// The result of getUserInfoById is expected to be an MUser; any other type would
				// throw ClassCastException here, outside the try block.
				MUser user = (MUser) result;
				
				try {
					// The schedule string is JSON with a "worktimes" array, each element mapped to
					// an MWorkDay holding a workday number and six time strings.
					JSONArray jo = new JSONObject(user.schedule).getJSONArray("worktimes");
					mWorkdayList = JSONUtils.toList(jo, MWorkDay.class);
					TextView[][] week = getWeekFields();
					for (Object o : mWorkdayList) {
						MWorkDay day = (MWorkDay) o;
						// The time array follows the same column order as getWeekFields: am start,
						// am end, pm start, pm end, night start, night end.
						String[] times = { day.start_time_am, day.end_time_am, day.start_time_pm, day.end_time_pm,
								day.start_time_night, day.end_time_night };
						for (int i = 0; i < times.length; i++) {
							// workday 1 to 7 selects rows Monday to Sunday; for example, workday 3
							// with start_time_am "08:00" writes "08:00" into week[2][0], the
							// Wednesday morning start view.
							week[day.workday - 1][i].setText(times[i]);
						}
					}
				} catch (Exception e) {
					// A parse error or a workday outside 1 to 7 ends the filling loop early, so
					// days already processed stay filled and the rest stay blank; the error is
					// only logged.
					e.printStackTrace();
				}
				// Capacity is set after the try block, so it is filled even when the schedule
				// could not be parsed.
				mEtCapacity.setText(user.capacity.toString());
				closeProcessDialog();
			}

			@Override
			public void onError(String msg) {
				closeProcessDialog();
				// When handleUnLogin does not take care of the message as a login problem, the
				// message is shown to the user as a toast instead.
				if(!LoginUnuseHandle.handleUnLogin(WorkTime2.this, msg))
					showShortToast(msg);
			}
		});
		// The dialog is shown before the request; both callbacks close it, so the grid cannot be
		// touched while loading.
		showUnClickableProcessDialog(this, R.string.submiting);
		mService.getUserInfoById(Consts.userId);
	}

	/**
	 * 一周七天，每天上午、下午、晚间的开始与结束时间
	 */
	private TextView[][] getWeekFields() {
		// Rows run Monday to Sunday, index 0 to 6; within each row, columns 0 to 5 are am start
		// and end, pm start and end, and night start and end.
		return new TextView[][] {
				{ mEtMonamStartTime, mEtMonamEndTime, mEtMonpmStartTime, mEtMonpmEndTime, mEtMonnightStartTime, mEtMonnightEndTime },
				{ mEtTueamStartTime, mEtTueamEndTime, mEtTuepmStartTime, mEtTuepmEndTime, mEtTuenightStartTime, mEtTuenightEndTime },
				{ mEtWedamStartTime, mEtWedamEndTime, mEtWedpmStartTime, mEtWedpmEndTime, mEtWednightStartTime, mEtWednightEndTime },
				{ mEtThuamStartTime, mEtThuamEndTime, mEtThupmStartTime, mEtThupmEndTime, mEtThunightStartTime, mEtThunightEndTime },
				{ mEtFriamStartTime, mEtFriamEndTime, mEtFripmStartTime, mEtFripmEndTime, mEtFrinightStartTime, mEtFrinightEndTime },
				{ mEtSatamStartTime, mEtSatamEndTime, mEtSatpmStartTime, mEtSatpmEndTime, mEtSatnightStartTime, mEtSatnightEndTime },
				{ mEtSunamStartTime, mEtSunamEndTime, mEtSunpmStartTime, mEtSunpmEndTime, mEtSunnightStartTime, mEtSunnightEndTime } };
	}

	//保存
	private void submitPersonalInfo(){
		// 处理服务类返回结果
		mService.setResultListener(new OnResultListener() {
			@Override
			public void onSuccess(Object result) {
				// On success the screen closes, so a later return here reloads the data through
				// onCreate.
				showShortToast(R.string.submit_success);
				closeProcessDialog();
				finish();
			}

			@Override
			public void onError(String msg) {
				closeProcessDialog();
				if (!LoginUnuseHandle.handleUnLogin(WorkTime2.this, msg))
					showShortToast(msg);
			}
		});
		TextView[][] week = getWeekFields();
		// Keys line up with the columns of getWeekFields: key index i names the value read from
		// week[day][i].
		String[] keys = { "start_time_am", "end_time_am", "start_time_pm", "end_time_pm", "start_time_night", "end_time_night" };
		try {
			JSONArray worktimes = new JSONArray();
			for (int day = 0; day < week.length; day++) {
				JSONObject jo = new JSONObject();
				jo.put("workday", day + 1);
				// The loop steps by two so that each pass handles one start and end pair: i equals
				// 0, 2 and 4 for morning, afternoon and night.
				for (int i = 0; i < keys.length; i += 2) {
					String start = week[day][i].getText().toString();
					String end = week[day][i + 1].getText().toString();
					// 已填写的时段要求结束时间晚于开始时间
					if (!"".equals(start) && !"".equals(end) && !isEndTimeAfterStartTime(start, end)) {
						// One invalid pair aborts the whole save: no JSON is sent and no progress
						// dialog appears, and the only feedback is the toast shown by
						// isEndTimeAfterStartTime. A pair with either side blank skips the check.
						return;
					}
					// Blank slots are sent as empty strings, so every day object always carries
					// all six keys.
					jo.put(keys[i], start);
					jo.put(keys[i + 1], end);
				}
				// The same capacity string is stored on each of the seven day objects, as well as
				// being passed separately to the service.
				jo.put("capacity", mEtCapacity.getText().toString());
				// Seven objects are always sent, one per day with workday 1 to 7, even when a day
				// has no times filled in.
				worktimes.put(jo);
			}
			showUnClickableProcessDialog(this);
			// Only the capacity and schedule arguments carry values here; the leading null
			// arguments are passed as null.
			mService.submitPersonalInfo(null, null, null, null, null, mEtCapacity.getText().toString(),
					new JSONObject().put("worktimes", worktimes).toString());
		} catch (JSONException e) {
			// A JSON failure is only logged and nothing is submitted from this attempt.
			e.printStackTrace();
		}
	}

	/**
	 * 验证结束时间是否晚于开始时间
	 * @param startTimeStr 开始时间
	 * @param endTimeStr 结束时间
	 * @return 是/否
	 */
	private boolean isEndTimeAfterStartTime(String startTimeStr, String endTimeStr){
		// The result stays true unless the check below fails, and a failure also shows a toast as
		// a side effect.
		boolean isAfter = true;
		// Both strings are parsed with the same HH:mm pattern, so only their time of day is
		// compared.
		Date startTime = DateUtil.strToDate(startTimeStr, "HH:mm");
		Date endTime = DateUtil.strToDate(endTimeStr, "HH:mm");
		// Using !before rejects equal times as well: "12:00" to "12:00" fails just like "12:00" to
		// "09:00", while "08:00" to "12:00" passes.
		if (!startTime.before(endTime)) {
			showShortToast("工作时段开始时间要小于结束时间");
			isAfter = false;
		}
		return isAfter;
	}

	/**
	 * 上午时间段
	 * @return 时间集合
	 */
	private List<String> getMorningList(){
		// Hours 0 to 9 are written out with a leading zero so that every entry has the HH:mm form.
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
		// Plain concatenation is enough here because hours 10 to 12 already have two digits,
		// giving 13 entries in all, from "00:00" to "12:00".
		for (int i = 10; i <= 12; i++) {
			modelList.add(i + ":00");
		}
		return modelList;
	}

	/**
	 * 下午时间段
	 * @return 时间集合
	 */
	private List<String> getAfternoonList(){
		List<String> modelList = new ArrayList<String>();
		// Seven entries from "12:00" to "18:00"; the "12:00" boundary also appears at the end of
		// the morning list.
		for (int i = 12; i <= 18; i++) {
			modelList.add(i + ":00");
		}
		return modelList;
	}

	/**
	 * 晚间时间段
	 * @return 时间集合
	 */
	private List<String> getNightList(){
		List<String> list = new ArrayList<String>();
		// Seven entries from "18:00" to "24:00"; the "18:00" boundary also appears at the end of
		// the afternoon list.
		for (int i = 18; i <= 24; i++) {
			list.add(i + ":00");
		}
		return list;
	}


    //隐藏输入法
    private void hideSoftInput(View view){
        // The window token of the given view picks the window whose keyboard is closed; flag 0
        // applies no extra conditions to hiding it.
        InputMethodManager imm    = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
    }
}
