/*
 * Edits the work periods of one weekday: morning, afternoon and night start/end times plus a
 * capacity value. The same settings can also be copied to other weekdays ticked in the form.
 * onCreateView runs initView, which reads the day and an optional MWorkDay from the arguments,
 * then initEvents, then initData, which fills the fields from that MWorkDay. On submit, each
 * start/end pair is checked, one JSON object per chosen day is posted under "worktimes", and on
 * success the matching entries in WorkTime3.mWorkList are updated or created. The host activity
 * must be WorkTime3, and the arguments must carry "name", "id" and "workDay".
 */
package com.ixtalix.cloudbdoctor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvafen.BaseFragment;
import com.pelvafen.utils.DateUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.personal.WorkTime3;
import com.ixtalix.cloudbdoctor.common.Filter;
import com.ixtalix.cloudbdoctor.model.MWorkDay;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTime extends BaseFragment
{
	private View mView;

	/**
	 * Besides holding the capacity value, this field is used by clickTime to hide the keyboard
	 * before a time picker opens.
	 */
	public EditText mEtCapacity;

	private LinearLayout mLlAmStartTime;
	private TextView mEtAmStartTime;
	private LinearLayout mLlPmStartTime;
	private TextView mEtPmStartTime;
	private LinearLayout mLlAmEndTime;
	private TextView mEtAmEndTime;
	private LinearLayout mLlPmEndTime;
	private TextView mEtPmEndTime;
	private LinearLayout mLlNightStartTime;
	private TextView mEtNightStartTime;
	private LinearLayout mLlNightEndTime;
	private TextView mEtNightEndTime;

	private CheckBox mMonday;
	private CheckBox mTuesday;
	private CheckBox mWednesday;
	private CheckBox mThursday;
	private CheckBox mFriday;
	private CheckBox mSaturday;
	private CheckBox mSunday;
	private Button mBtnSubmit;
	private TextView mTvDay;
	private UserService mService;
	private TextView mTvClear;
	private String mDay; // 设置的是星期几

	/**
	 * Existing settings for mDay, read from the arguments. If it is null, initData leaves all
	 * fields empty.
	 */
	private MWorkDay mWorkDay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_work_time, container, false);
		initView();
		onCreateTitleBar();
		initEvents();
		initData();
		return mView;
	}

	@Override
	protected void initView()
	{
		mService = new UserService();
		mLlAmStartTime = (LinearLayout) mView.findViewById(R.id.ll_am_start_time);
		mLlPmStartTime = (LinearLayout) mView.findViewById(R.id.ll_pm_start_time);
		mLlAmEndTime = (LinearLayout) mView.findViewById(R.id.ll_am_end_time);
		mLlPmEndTime = (LinearLayout) mView.findViewById(R.id.ll_pm_end_time);
		mLlNightStartTime = (LinearLayout) mView.findViewById(R.id.ll_night_start_time);
		mLlNightEndTime = (LinearLayout) mView.findViewById(R.id.ll_night_end_time);
		mEtAmStartTime = (TextView) mView.findViewById(R.id.et_am_startTime);
		mEtAmEndTime = (TextView) mView.findViewById(R.id.et_am_endTime);
		mEtPmStartTime = (TextView) mView.findViewById(R.id.et_pm_startTime);
		mEtPmEndTime = (TextView) mView.findViewById(R.id.et_pm_endTime);
		mEtNightStartTime = (TextView) mView.findViewById(R.id.et_night_startTime);
		mEtNightEndTime = (TextView) mView.findViewById(R.id.et_night_endTime);
		mEtCapacity = (EditText) mView.findViewById(R.id.et_capacity);
		mMonday = (CheckBox) mView.findViewById(R.id.monday);
		mTuesday = (CheckBox) mView.findViewById(R.id.tuesday);
		mWednesday = (CheckBox) mView.findViewById(R.id.wednesday);
		mThursday = (CheckBox) mView.findViewById(R.id.thursday);
		mFriday = (CheckBox) mView.findViewById(R.id.friday);
		mSaturday = (CheckBox) mView.findViewById(R.id.saturday);
		mSunday = (CheckBox) mView.findViewById(R.id.sunday);
		mTvDay = (TextView) mView.findViewById(R.id.tv_day);
		mBtnSubmit = (Button) mView.findViewById(R.id.btn_submit);
		mTvClear = (TextView) mView.findViewById(R.id.clear);

		// No null check: a fragment created without arguments throws here.
		Bundle b = getArguments();
		mTvDay.setText(b.getString("name") + "时间段设置");
		mDay = b.getString("id");
		// This must run after mDay is set, because the hidden checkbox depends on it.
		setCheckboxVisible();
		mWorkDay = (MWorkDay) b.getSerializable("workDay");
	}

	/**
	 * Only fills the fields when a saved day was passed in. It runs after initView because
	 * initView is what reads mWorkDay.
	 */
	private void initData()
	{
		if (mWorkDay != null)
		{
			mEtAmStartTime.setText(mWorkDay.start_time_am);
			mEtAmEndTime.setText(mWorkDay.end_time_am);
			mEtPmStartTime.setText(mWorkDay.start_time_pm);
			mEtPmEndTime.setText(mWorkDay.end_time_pm);
			mEtNightStartTime.setText(mWorkDay.start_time_night);
			mEtNightEndTime.setText(mWorkDay.end_time_night);
			// String.valueOf turns capacity into text whatever its declared type is.
			mEtCapacity.setText(String.valueOf(mWorkDay.capacity));
		}
	}

	@Override
	protected void onCreateTitleBar()
	{
	}

	@Override
	protected void initEvents()
	{
		// Empties the six time fields and capacity but leaves the weekday checkboxes as they are.
		mTvClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mEtAmStartTime.setText("");
				mEtAmEndTime.setText("");
				mEtPmStartTime.setText("");
				mEtPmEndTime.setText("");
				mEtNightStartTime.setText("");
				mEtNightEndTime.setText("");
				mEtCapacity.setText("");
			}
		});
		mLlAmStartTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both morning fields pick from 00:00–12:00; the afternoon and night rows below
				// use their own ranges.
				clickTime(mEtAmStartTime, getMorningList());
			}
		});
		mLlAmEndTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickTime(mEtAmEndTime, getMorningList());
			}
		});
		mLlPmStartTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickTime(mEtPmStartTime, getAfternoonList());
			}
		});
		mLlPmEndTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickTime(mEtPmEndTime, getAfternoonList());
			}
		});
		mLlNightStartTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickTime(mEtNightStartTime, getNightList());
			}
		});
		mLlNightEndTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickTime(mEtNightEndTime, getNightList());
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// These are captured as final so the success callback can copy the same values
				// into the shared work list.
				final String amStartTime = mEtAmStartTime.getText().toString();
				final String amEndTime = mEtAmEndTime.getText().toString();
				final String pmStartTime = mEtPmStartTime.getText().toString();
				final String pmEndTime = mEtPmEndTime.getText().toString();
				final String nightStartTime = mEtNightStartTime.getText().toString();
				final String nightEndTime = mEtNightEndTime.getText().toString();
				final String capacity = mEtCapacity.getText().toString();

				// The && stops at the first pair that fails, so only that pair's toast shows and
				// nothing is sent.
				if (isEndTimeAfterStartTime(amStartTime, amEndTime) && isEndTimeAfterStartTime(pmStartTime, pmEndTime)
						&& isEndTimeAfterStartTime(nightStartTime, nightEndTime))
				{
					JSONObject total = new JSONObject();
					try
					{
						JSONArray ja = new JSONArray();
						// The list is computed once and reused by the success callback, so the
						// local list matches what was posted.
						final List<Integer> days = getCheckedDay();
						// Builds one identical object per day that differs only in "workday". For
						// example, days [3, 1, 5] give three entries.
						for (int i = 0; i < days.size(); i++)
						{
							JSONObject jo = new JSONObject();
							jo.put("start_time_am", amStartTime);
							jo.put("end_time_am", amEndTime);
							jo.put("start_time_pm", pmStartTime);
							jo.put("end_time_pm", pmEndTime);
							jo.put("start_time_night", nightStartTime);
							jo.put("end_time_night", nightEndTime);
							jo.put("workday", days.get(i));
							// Capacity is sent as the raw text of the field, not parsed as a
							// number.
							jo.put("capacity", capacity);
							ja.put(jo);
						}
						total.put("worktimes", ja);
						showUnClickableProcessDialog(getActivity());
						mService.submitPersonalInfo(total.toString(), new OnResultListener()
						{
							@Override
							public void onSuccess(Object resultList)
							{
								BaseFragment.closeProcessDialog();
								WorkTime.this.showShortToast("提交成功");
								if (getActivity() != null)
								{
									for (int i = 0; i < days.size(); i++)
									{
										// Looks up each submitted day in the host's list. Days not
										// found get a new MWorkDay added to the static
										// WorkTime3.mWorkList, so other screens reading that list
										// see the change.
										MWorkDay workday = ((WorkTime3) getActivity()).findWorkTimeByDay(days.get(i));
										if (workday == null)
										{
											workday = new MWorkDay();
											WorkTime3.mWorkList.add(workday);
										}
										workday.start_time_am = amStartTime;
										workday.end_time_am = amEndTime;
										workday.start_time_pm = pmStartTime;
										workday.end_time_pm = pmEndTime;
										workday.start_time_night = nightStartTime;
										workday.end_time_night = nightEndTime;
										workday.workday = days.get(i);
										workday.capacity = capacity;
									}
								}
							}

							@Override
							public void onError(String error)
							{
								BaseFragment.closeProcessDialog();
								WorkTime.this.showShortToast(error);
							}
						});
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns true when both values fail to parse or both parse with start strictly before end. If
	 * only one of them parses, or the order is wrong, it shows a toast naming the problem and
	 * returns false.
	 */
	private boolean isEndTimeAfterStartTime(String startTimeStr, String endTimeStr)
	{
		Date startTime = DateUtil.strToDate(startTimeStr, "HH:mm");
		Date endTime = DateUtil.strToDate(endTimeStr, "HH:mm");
		if (startTime != null && endTime == null)
		{
			showShortToast("请设置结束时段");
			return false;
		}
		if (startTime == null && endTime != null)
		{
			showShortToast("请设置开始时段");
			return false;
		}
		if (startTime != null && endTime != null)
		{
			// before is strict, so equal times fail: "12:00" to "12:00" is rejected, and "09:00"
			// to "12:00" passes.
			if (!startTime.before(endTime))
			{
				showShortToast("工作时段开始时间要小于结束时间");
				return false;
			}
		}
		return true;
	}

	/**
	 * Hides the keyboard from the capacity field, then opens a Filter picker for the given hour
	 * list. A null result leaves the field's text unchanged.
	 */
	private void clickTime(final TextView tv, List<String> list)
	{
		hideSoftInput(mEtCapacity);
		Filter filter = new Filter(getActivity().getApplicationContext());
		filter.initComboPicker(tv, list, new Filter.OnResultBackListener()
		{
			@Override
			public void onBack(Object simple)
			{
				if (simple != null)
				{
					tv.setText(String.valueOf(simple));
				}
			}
		});
	}

	/**
	 * Returns 13 whole hours, 00:00 to 12:00. The loop adds "10:00" to "12:00" because the numbers
	 * are already two digits.
	 */
	private List<String> getMorningList()
	{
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
		for (int i = 10; i <= 12; i++)
		{
			modelList.add(i + ":00");
		}
		return modelList;
	}

	/**
	 * Returns 12:00 to 18:00, so 12:00 appears in both the morning and afternoon lists.
	 */
	private List<String> getAfternoonList()
	{
		List<String> modelList = new ArrayList<String>();
		for (int i = 12; i <= 18; i++)
		{
			modelList.add(i + ":00");
		}
		return modelList;
	}

	/**
	 * Returns 18:00 to 24:00, sharing 18:00 with the afternoon list.
	 */
	private List<String> getNightList()
	{
		List<String> list = new ArrayList<String>();
		for (int i = 18; i <= 24; i++)
		{
			list.add(i + ":00");
		}
		return list;
	}

	private void hideSoftInput(View view)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	/**
	 * mDay always comes first, followed by ticked days numbered Monday 1 to Sunday 7. With mDay
	 * "3" and Monday and Friday ticked, the result is [3, 1, 5].
	 */
	private List<Integer> getCheckedDay()
	{
		List<Integer> list = new ArrayList<Integer>();
		list.add(Integer.valueOf(mDay));
		if (mMonday.isChecked())
		{
			list.add(1);
		}
		if (mTuesday.isChecked())
		{
			list.add(2);
		}
		if (mWednesday.isChecked())
		{
			list.add(3);
		}
		if (mThursday.isChecked())
		{
			list.add(4);
		}
		if (mFriday.isChecked())
		{
			list.add(5);
		}
		if (mSaturday.isChecked())
		{
			list.add(6);
		}
		if (mSunday.isChecked())
		{
			list.add(7);
		}
		return list;
	}

	private void setCheckboxVisible()
	{
		// mDay must be numeric, or Integer.valueOf throws. The checkbox row for mDay itself is
		// hidden because getCheckedDay always adds that day, and values outside 1–7 hide nothing.
		switch (Integer.valueOf(mDay))
		{
			case 1:
				((View) mMonday.getParent()).setVisibility(View.GONE);
				break;
			case 2:
				((View) mTuesday.getParent()).setVisibility(View.GONE);
				break;
			case 3:
				((View) mWednesday.getParent()).setVisibility(View.GONE);
				break;
			case 4:
				((View) mThursday.getParent()).setVisibility(View.GONE);
				break;
			case 5:
				((View) mFriday.getParent()).setVisibility(View.GONE);
				break;
			case 6:
				((View) mSaturday.getParent()).setVisibility(View.GONE);
				break;
			case 7:
				((View) mSunday.getParent()).setVisibility(View.GONE);
				break;
		}
	}

}
