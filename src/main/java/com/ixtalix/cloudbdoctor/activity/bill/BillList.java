/*
 * Lists income bills for one year in an expandable list and shows two totals above it. mYear
 * starts at the current year and appears as the title bar's right text. Tapping that text opens a
 * popup of the current year and the three before it; choosing one resets mYear and reloads both
 * the list and the totals. initData shows a blocking dialog before getData, while pull-to-refresh
 * calls getData directly. getTotal passes no year to the service.
 */
package com.ixtalix.cloudbdoctor.activity.bill;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.AutoExpandedListView;
import com.pelvafen.ui.BasePopupWindow;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.DensityUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.adapter.ExBillAdapter;
import com.ixtalix.cloudbdoctor.model.MBill;
import com.ixtalix.cloudbdoctor.service.BillService;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BillList extends BaseActivity {

	/**
	 * Filled from the "unReceived" value returned by getTotal.
	 */
	private TextView mTvThisYear;
	// 收益总计
	private TextView mTvTotal;
	/**
	 * Pull-to-refresh list; loading more is switched off in initEvents.
	 */
	private AutoExpandedListView mListView;
	private ExBillAdapter mAdapter;
	private LinearLayout mLlSubitem;
	private BillService mService;
	/**
	 * The single backing list, cleared and refilled on each successful fetch.
	 */
	private List<MBill> mList;
	/**
	 * Year as a decimal string; it is sent to the service and shown in the title bar.
	 */
	private String mYear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_bill_list);
		super.onCreate(savedInstanceState);
		// init View
		initView();

		// set Title Bar
		onCreateTitleBar();

		// set event instence
		initEvents();

		// initData
		initData();
		// The totals are fetched here and again each time a year is picked.
		getTotal();
	}

	@Override
	protected void initView() {
		mTvThisYear = (TextView) findViewById(R.id.tv_this_year);
		mTvTotal = (TextView) findViewById(R.id.tv_total);
		mListView = (AutoExpandedListView) findViewById(R.id.expandable_listView);
		// 隐藏图标
		mListView.setGroupIndicator(null);
		mService = new BillService();
		mList = new ArrayList<MBill>();
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.YEAR);
		mYear = String.valueOf(now);

	}

	private TopBar titleBar;

	@Override
	protected void onCreateTitleBar() {
		titleBar = (TopBar) findViewById(R.id.titlebar);

		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
				// Each tap inflates a fresh content view and reassigns mLlSubitem, so addSubItem
				// fills a new container rather than appending to an earlier popup.
				View contentView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.choose_year_item, null);
				mLlSubitem = (LinearLayout) contentView
						.findViewById(R.id.ll_subitem);

				PopupWindow window = new BasePopupWindow(BillList.this,
						contentView, android.R.style.Animation,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				// Refreshes DensityUtil.WIDTH before the offset below reads it.
				DensityUtil.setScreenSize(BillList.this);
				addSubItem(window);
				// The offset from the title bar's left edge is the screen width minus the popup
				// width, which pushes the popup toward the right side.
				int xOffset = (DensityUtil.WIDTH - window.getWidth());
				window.showAsDropDown(titleBar, xOffset, 0);
			}

			@Override
			public void leftButtonOnClick() {
				BillList.this.finish();
			}
		});
		// The right text is styled white at 20sp and starts as mYear.
		TextView tv = titleBar.getRightTextView();
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setTextSize(20);
		titleBar.setRightText(mYear);

	}

	/**
	 * 动态添加 年——》显示当前年以及之前三年
	 * 
	 * @param window
	 */
	private void addSubItem(final PopupWindow window) {
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.YEAR);
		// Bounds are inclusive, so there are four entries in ascending order: if the year is N,
		// they are N-3, N-2, N-1 and N.
		for (int i = now - 3; i <= now; i++) {
			final TextView tv = new TextView(getApplicationContext());
			// dip2px converts 40 and 100 dp into pixels for the current screen density.
			tv.setHeight(DensityUtil.dip2px(40));
			tv.setWidth(DensityUtil.dip2px(100));
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setTextSize(16);
			tv.setGravity(Gravity.CENTER);
			tv.setText(String.valueOf(i));
			mLlSubitem.addView(tv);

			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					window.dismiss();
					// The year is read back from the item's text, so mYear keeps the same string
					// form that String.valueOf produced.
					mYear = tv.getText().toString();
					titleBar.setRightText(mYear);
					// 更新收益列表
					initData();
					getTotal();
				}
			});
		}

	}

	@Override
	protected void initEvents() {
		// Only pull-to-refresh triggers a fetch; there is no paging.
		mListView.setLoadEnable(false);
		mListView.setOnRefreshListener(new AutoExpandedListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				getData();
			}
		});
	}

	private void initData() {
		showUnClickableProcessDialog(BillList.this);
		getData();
	}

	private void getData() {
		// 获取收益列表
		mService.getAccountInfoByDoctor(mYear, new OnResultListener() {

			@Override
			public void onSuccess(Object resultList) {
				// Both callbacks close the dialog and end the refresh state, so either entry path
				// (initData or pull-to-refresh) ends cleanly.
				closeProcessDialog();
				mListView.onRefreshComplete();
				// The service result is cast to List<MBill> without a check.
				@SuppressWarnings("unchecked")
				List<MBill> list = (List<MBill>) resultList;
				mList.clear();
				mList.addAll(list);
				// A new adapter is built over the same mList each time and set on the list.
				mAdapter = new ExBillAdapter(mList);
				mListView.setAdapter(mAdapter);
				// An empty year still replaces the list, so it shows no rows plus this toast.
				if (mList.isEmpty()) {

					showShortToast("当前年份没有收益");
				}

			}

			@Override
			public void onError(String error) {
				// Errors here go straight to a toast, whereas getTotal first hands them to
				// LoginUnuseHandle.
				closeProcessDialog();
				mListView.onRefreshComplete();
				showShortToast(error);
			}
		});
	}

	/**
	 * 获取年收益和总和
	 */
	private void getTotal() {
		mService.getTotal(new OnResultListener() {

			@Override
			public void onSuccess(Object resultList) {

				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) resultList;
				// A key missing from the map yields null for that text view.
				mTvTotal.setText(map.get("totalIncome"));
				mTvThisYear.setText(map.get("unReceived"));
			}

			@Override
			public void onError(String error) {

				// When handleUnLogin returns true, no toast is shown; otherwise the raw error text
				// is displayed.
				if (LoginUnuseHandle.handleUnLogin(BillList.this, error)) {
				} else {
					showShortToast(error);
				}
			}
		});
	}
}
