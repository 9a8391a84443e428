/*
 * Lets a doctor browse their weekly visiting hours: a ListView of seven days, and a WorkTime
 * fragment that receives the chosen day's MWorkDay. On create, the user is fetched through
 * UserService. The schedule JSON it carries is parsed into the static mWorkList, today's row is
 * highlighted and today's fragment opened. Later row clicks swap in a fresh fragment for the
 * tapped day. initView must run before initEvents and initData, since both use the list view,
 * adapter and service it creates.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.BaseActivity;
import com.pelvafen.ui.BasePopupWindow;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.JSONUtils;
import com.pelvafen.utils.PreferenceUtils;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.adapter.CityAdapter;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.fragment.WorkTime;
import com.ixtalix.cloudbdoctor.model.MSimple;
import com.ixtalix.cloudbdoctor.model.MUser;
import com.ixtalix.cloudbdoctor.model.MWorkDay;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能： 医生出诊时间
 * 
 */
public class WorkTime3 extends BaseActivity {
	// 顶部对象
	TopBar titleBar;
	// 总布局ListView对象
	private ListView mListView;
	// 总Adapter对象
	private CityAdapter<MSimple> mAdapter;
	// 总数据实体
	public List<MUser> mList;
	// 工作日列表
	public static List<Object> mWorkList;
	// 业务层
	private UserService mService;
	// 子布局对象
	private Fragment mWorkTimeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 实例化当前布局
		setContentView(R.layout.activity_work_time3);

		// 初始化各组件
		initView();
		// 顶部条监听
		onCreateTitleBar();
		// 按钮点击事件
		initEvents();
		// 初始化业务层,设置监听
		initData();
	}

	@Override
	protected void initView() {
		// The service, list view and adapter are created here because initEvents and initData,
		// which run later in onCreate, dereference them.
		mService = new UserService();
		mList = new ArrayList<MUser>();
		mListView = (ListView) findViewById(R.id.list_view);
		// 实例化总adapter
		mAdapter = new CityAdapter<MSimple>(this, getDayList());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 悬浮框
		PreferenceUtils preference = PreferenceUtils.getInstance("WorkTime_isFirst");
		// The flag sits in its own preference file, so the tip popup appears only on the first
		// attach ever. It is cleared before the popup is shown, so the tip will not come back even
		// if it is never dismissed.
		boolean isFirst = preference.getPrefBoolean("isFirst", true);
		if (isFirst) {
			preference.setPrefBoolean("isFirst", false);
			// 显示窗口
			View contentView = LayoutInflater.from(App.getContext()).inflate(R.layout.popwindow_no_tittlebar, null);
			// titleBar has already been set by onCreateTitleBar during onCreate, which is why it
			// can serve as the popup's anchor here.
			final BasePopupWindow window = new BasePopupWindow(this, contentView);
			ImageView ivEnd = (ImageView) contentView.findViewById(R.id.iv);
			ivEnd.setImageResource(R.drawable.tips_work);
			// 在窗口顶部显示
			window.showAtLocation(titleBar, Gravity.TOP, 0, 0);
			// Tapping the tip image is the way given to close the popup.
			ivEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
				}
			});
		}

	}

	/**
	 * Builds a new WorkTime fragment on every call and replaces whatever is in R.id.fragment. It
	 * hands the fragment the day label, the day number as text, and the matching MWorkDay, which
	 * is null when the schedule has no entry for that day. idStr must parse as an int, or
	 * Integer.valueOf throws.
	 */
	private void setSelection(String idStr, String name) {
		// 实例化子布局
		mWorkTimeFragment = new WorkTime();
		// 实例化布局管理器
		FragmentManager manager = getFragmentManager();
		// 实例化布局事务
		FragmentTransaction ts = manager.beginTransaction();
		ts.replace(R.id.fragment, mWorkTimeFragment).commit();

		Bundle b = new Bundle();
		b.putString("name", name);
		b.putString("id", idStr);
		b.putSerializable("workDay", findWorkTimeByDay(Integer.valueOf(idStr)));
		mWorkTimeFragment.setArguments(b);
	}

	/**
	 * Linear search of mWorkList for the first entry whose workday equals day, using 1 for Monday
	 * through 7 for Sunday as in getDayList. Returns null when none matches. mWorkList must
	 * already have been set by jsonToList.
	 */
	public MWorkDay findWorkTimeByDay(int day) {
		MWorkDay workday = null;
		for (int i = 0; i < mWorkList.size(); i++) {
			MWorkDay workDay = (MWorkDay) mWorkList.get(i);
			if (workDay.workday == day) {
				workday = workDay;
				break;
			}

		}
		return workday;
	}

	/**
	 * 功能： 初始化业务层
	 */
	private void initData() {
		mService.setResultListener(new OnResultListener() {
			@Override
			public void onSuccess(Object resultList) {
				MUser user = (MUser) resultList;
				// mWorkList must be filled before setSelection runs, because setSelection looks up
				// today's MWorkDay in it.
				jsonToList(user.schedule);
				int weekday = getWeekday();
				// 设置选中状态,列表下标从0开始，这里要减1
				mAdapter.setCurrent(weekday - 1);
				mAdapter.notifyDataSetChanged();
				// 打开对应的子布局
				setSelection(String.valueOf(weekday), getDayStr(weekday));
				closeProcessDialog();
			}

			@Override
			public void onError(String error) {
				closeProcessDialog();
				// LoginUnuseHandle gets the first look at the error. The toast is shown only when
				// it returns false.
				if (WorkTime3.this != null && !LoginUnuseHandle.handleUnLogin(WorkTime3.this, error)) {
					WorkTime3.this.showShortToast(error);
				}
			}
		});
		// 显示加载条
		showUnClickableProcessDialog(this, R.string.submiting);
		// 获取出诊时间
		mService.getUserInfoById(Consts.userId);

	}

	/**
	 * Expects schedule to be a JSON object holding a worktimes array, which JSONUtils turns into
	 * MWorkDay objects. Any failure, such as null or malformed text or a missing key, lands in the
	 * catch. That leaves an empty list, so lookups return null instead of failing.
	 */
	private void jsonToList(String json) {
		try {
			JSONObject jsonBody = new JSONObject(json);
			// 获取出诊时间列表
			JSONArray worktimes = jsonBody.getJSONArray("worktimes");
			mWorkList = JSONUtils.toList(worktimes, MWorkDay.class);
		} catch (Exception e) {
			e.printStackTrace();
			// 没有排班：每天都从空白开始
			mWorkList = new ArrayList<Object>();
		}
	}

	// 顶部条监听
	@Override
	protected void onCreateTitleBar() {
		titleBar = (TopBar) findViewById(R.id.titlebar);
		// Only the left button does anything, and it closes the screen. The right button is a
		// no-op.
		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {

			}

			@Override
			public void leftButtonOnClick() {
				WorkTime3.this.finish();

			}

		});
	}

	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without an item_id view are ignored. The day number and label are read back
				// from the row's text views, not from the adapter data.
				TextView tvId = (TextView) view.findViewById(R.id.item_id);
				if (tvId != null) {
					// 设置选中状态
					mAdapter.setCurrent((int) id);
					// 通知下层更改
					mAdapter.notifyDataSetChanged();
					TextView tvName = (TextView) view.findViewById(R.id.item_name);
					String idStr = tvId.getText().toString();
					String name = tvName.getText().toString();
					setSelection(idStr, name);

				}

			}

		});

	}

	/**
	 * Ids 1 to 7 double as the weekday numbers used by getWeekday and MWorkDay.workday. Each row's
	 * list position is its id minus one.
	 */
	private List<MSimple> getDayList() {
		List<MSimple> list = new ArrayList<MSimple>();
		MSimple simple = new MSimple();
		simple.id = 1;
		simple.name = "周一";
		list.add(simple);

		MSimple simple2 = new MSimple();
		simple2.id = 2;
		simple2.name = "周二";
		list.add(simple2);

		MSimple simple3 = new MSimple();
		simple3.id = 3;
		simple3.name = "周三";
		list.add(simple3);

		MSimple simple4 = new MSimple();
		simple4.id = 4;
		simple4.name = "周四";
		list.add(simple4);

		MSimple simple5 = new MSimple();
		simple5.id = 5;
		simple5.name = "周五";
		list.add(simple5);

		MSimple simple6 = new MSimple();
		simple6.id = 6;
		simple6.name = "周六\ufe0f";
		list.add(simple6);

		MSimple simple7 = new MSimple();
		simple7.id = 7;
		simple7.name = "周日";
		list.add(simple7);

		return list;
	}

	private int getWeekday() {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK 以周日为1，换算成周一为1、周日为7
		int weekDay = now.get(Calendar.DAY_OF_WEEK);
		// Example: a Sunday gives DAY_OF_WEEK 1, which becomes 0 and then 7. A Monday gives 2,
		// which becomes 1.
		--weekDay;
		if (weekDay == 0)
			weekDay = 7;
		return weekDay;
	}

	/**
	 * Maps 1 to 7 to the weekday labels. Any other value yields an empty string.
	 */
	private String getDayStr(int weekday) {
		String str = "";
		switch (weekday) {
			case 1:
				str = "周一";
				break;
			case 2:
				str = "周二";
				break;
			case 3:
				str = "周三";
				break;
			case 4:
				str = "周四";
				break;
			case 5:
				str = "周五";
				break;
			case 6:
				str = "周六";
				break;
			case 7:
				str = "周日";
				break;
			default:
				break;
		}
		return str;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
