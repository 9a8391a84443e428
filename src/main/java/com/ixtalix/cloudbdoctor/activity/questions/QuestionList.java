/*
 * Shows the doctor's question list as three tabs (waiting, in progress, finished), each a
 * DealingAsk fragment given a different "type" argument. onCreate loads the layout, then initView
 * wires the tabs, opens the tab named by the launching intent, starts an update check and clears
 * the push flag; onCreateTitleBar then binds the top bar. When the activity first reaches a
 * window, a one-time chain of tip images is shown. The fragment reports a count back through
 * onCallBack, which drives the badge, and a result code of 4 from the personal page sends the user
 * to login.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvafen.BaseActivityNoSwipe;
import com.pelvafen.ui.BasePopupWindow;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.ui.TopBar;
import com.pelvafen.utils.PreferenceUtils;
import com.pelvafen.utils.UpdateServiceComponent;
import com.pelvafen.volley.RequestManager;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.personal.Login;
import com.ixtalix.cloudbdoctor.activity.personal.Personal;
import com.ixtalix.cloudbdoctor.fragment.DealingAsk;
import com.ixtalix.cloudbdoctor.service.OnFragmentCallBack;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.SetupService;

import java.util.Map;

/**
 * 问题列表
 */
public class QuestionList extends BaseActivityNoSwipe implements View.OnClickListener, OnFragmentCallBack{

	/**
	 * Set in onCreateTitleBar and later used as the anchor for the first-run tips popup, so it
	 * must be bound before the window is attached.
	 */
	TopBar bar;
	private LinearLayout mLlOver;
	private LinearLayout mLlSum;
	private FrameLayout mLlWaiting;
	private FrameLayout mLlDealing;
	private TextView mTvWaiting;
	private TextView mTvDealing;
	private TextView mTvOver;
	private TextView mTvSum;
	/**
	 * Indicator views under each tab; exactly one is made visible by setSelection after resetImg
	 * hides all three.
	 */
	private View mVWaiting;
	private View mVDealing;
	private View mVOver;
	long exitTime = 0; // 用于双击提示退出系统时的时间记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before initView, because every findViewById there reads from
		// it.
		setContentView(R.layout.activity_healthy_ask_list);
		initView();

		onCreateTitleBar();
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void initView() {
		mLlWaiting = (FrameLayout) findViewById(R.id.ll_waiting);
		mLlDealing = (FrameLayout) findViewById(R.id.ll_dealing);
		mLlOver = (LinearLayout) findViewById(R.id.ll_over);

		mLlSum = (LinearLayout) findViewById(R.id.ll_sum);
		mTvWaiting = (TextView) findViewById(R.id.tv_waiting);
		mTvDealing = (TextView) findViewById(R.id.tv_dealing);
		mTvOver = (TextView) findViewById(R.id.tv_over);
		mTvSum = (TextView) findViewById(R.id.tv_sum);

		mVWaiting = findViewById(R.id.img_waiting);
		mVDealing = findViewById(R.id.img_dealing);
		mVOver = findViewById(R.id.img_over);

		mLlWaiting.setOnClickListener(this);
		mLlDealing.setOnClickListener(this);
		mLlOver.setOnClickListener(this);
		
		// A missing extra falls back to 0, so the waiting tab opens by default.
		int selection = getIntent().getIntExtra("selection", 0);
		setSelection(selection);
		checkUpdate();
		//清空跳转已回复的消息的标志
		PreferenceUtils prefs = PreferenceUtils
				.getInstance("push");
		// Resets the "hasPush" flag in the "push" preferences each time the list is built.
		prefs.setPrefBoolean("hasPush", false);

	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Decides if the tips have been shown before; the flag is cleared at once, so the chain
		// appears at most once per install.
		PreferenceUtils prefs = PreferenceUtils.getInstance("question_isFirst");
		boolean isFirst = prefs.getPrefBoolean("isFirst", true);
if (isFirst==true) {
	prefs.setPrefBoolean("isFirst", false);
	// Each click swaps the image and installs a new listener for the next step: start, waiting, in
	// progress, go-to-personal; the last click opens Personal and dismisses the popup.
	final View viewStart = showViewTips(R.drawable.tips_start);
	final ImageView ivStart = (ImageView) viewStart.findViewById(R.id.iv);

	final BasePopupWindow popStart = new BasePopupWindow(QuestionList.this, viewStart);
	popStart.showAtLocation(bar, Gravity.TOP, 0, 0);
	ivStart.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ivStart.setImageResource(R.drawable.tips_waiting);
			ivStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Frees the current bitmap before the next tip image is loaded, so the large
					// tip images do not pile up in memory.
					recycleImageView(ivStart);
					ivStart.setImageResource(R.drawable.tips_ing);

					ivStart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							recycleImageView(ivStart);
							ivStart.setImageResource(R.drawable.tips_go_personal);
							ivStart.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(QuestionList.this, Personal.class);
									QuestionList.this.startActivity(intent);
									popStart.dismiss();
									recycleImageView(ivStart);
								}
							});
						}
					});
				}
			});
		}
	});

}
	}

	/**
	 * Inflates the bare popup layout and puts the given drawable into its image view; the caller
	 * wraps the view in a BasePopupWindow.
	 */
	private View showViewTips(int id) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popwindow_no_tittlebar, null);
		ImageView iv = (ImageView) view.findViewById(R.id.iv);
		iv.setImageResource(id);
		return view;
	}

	@Override
	protected void onCreateTitleBar() {
		bar = (TopBar) findViewById(R.id.titlebar);
		bar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
				Intent intent = new Intent(QuestionList.this, Personal.class);
				// Request code 4; onActivityResult reacts to the result code, not this request
				// code.
				startActivityForResult(intent, 4);
			}

			@Override
			public void leftButtonOnClick() {
			}
		});
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press counts; held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The first press shows a toast and stores the time. Example: pressing at 5000 ms and
			// again at 5600 ms gives 600 ≤ 1000 and finishes; a second press at 6200 ms gives 1200
			// and shows the toast again. Because exitTime starts at 0, the first press always
			// shows the toast.
			if ((System.currentTimeMillis() - exitTime) > 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
		}
		return false;
	}

	/**
	 * Tab index 0, 1 and 2 maps to fragment type 1, 2 and 3. Any other index only clears the
	 * highlights and puts no fragment in place.
	 */
	private void setSelection(int index) {
		resetImg();
		FragmentManager fm = getFragmentManager();
		// 开启Fragment事务
		FragmentTransaction transaction = fm.beginTransaction();
		Bundle bundle;
		// Each case highlights its own tab and replaces whatever fragment is in the container with
		// a new DealingAsk.
		switch (index) {
		case 0:// 待接诊
			mVWaiting.setVisibility(View.VISIBLE);
			mTvWaiting.setTextColor(getResources().getColor(R.color.btn_blue));
			Fragment dealingAsk = new DealingAsk();
			bundle = new Bundle();
			bundle.putInt("type", 1);
			dealingAsk.setArguments(bundle);
			transaction.replace(R.id.fragment_container, dealingAsk);
			transaction.commit();
			break;

		case 1:
			mVDealing.setVisibility(View.VISIBLE);
			mTvDealing.setTextColor(getResources().getColor(R.color.btn_blue));
			Fragment dealingAsks = new DealingAsk();
			bundle = new Bundle();
			bundle.putInt("type", 2);
			dealingAsks.setArguments(bundle);
			transaction.replace(R.id.fragment_container, dealingAsks);
			transaction.commit();

			break;
		case 2:
			mVOver.setVisibility(View.VISIBLE);
			mTvOver.setTextColor(getResources().getColor(R.color.btn_blue));
			Fragment over = new DealingAsk();
			bundle = new Bundle();
			bundle.putInt("type", 3);
			over.setArguments(bundle);
			transaction.replace(R.id.fragment_container, over);
			transaction.commit();

			break;
		}
	}

	public void checkUpdate() {
		PackageManager pm = getPackageManager();
		// Stays at its initial value if the package lookup fails; the check is still sent with it.
		String versionCode = "";
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// 该错误一般不可能出现
			e.printStackTrace();
		}
		SetupService setup = new SetupService();
		setup.setResultListener(new OnResultListener() {
			@Override
			public void onSuccess(Object resultList) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) resultList;
				// The server sends a relative "apkUrl", which is appended to a fixed host prefix.
				String url = "http://203.0.113.10:8084"
						+ map.get("apkUrl");
				String updateMsg = map.get("updateMessage");
				// The reply arrives asynchronously, so the dialog is only shown while the activity
				// is not finishing.
				if (QuestionList.this != null && !QuestionList.this.isFinishing()) {
					showDialog(updateMsg, url);
				}

			}

			@Override
			public void onError(String msg) {
			}
		});
		// The listener must be registered before this call, or the reply would have nowhere to go.
		setup.checkUpdate(versionCode);
	}

	private void showDialog(final String updateMsg, final String apkUrl) {
		final MyDialog dialog = new MyDialog(QuestionList.this, "升级提示\n"
				+ updateMsg);
		dialog.show();
		dialog.setClickListener(new MyDialog.ClickListener() {

			@Override
			public void onButtonOk() {
				dialog.dismiss();
				Intent intent = new Intent(QuestionList.this,
						UpdateServiceComponent.class);
				intent.putExtra("apkUrl", apkUrl);
				// The download service gets the full URL, a fixed file name and the message to
				// show.
				intent.putExtra("apkName", "huaxiDoc.apk");
				intent.putExtra("updateMsg", updateMsg);
				startService(intent);
			}

			@Override
			public void onButtonCancel() {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 4 from the personal page means the user should log in again; this
		// screen opens Login and closes itself.
		if (resultCode == 4) {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 此方法是将fragement切换时，fragement对应底部button恢复默认值
	 */
	private void resetImg() {
		mVDealing.setVisibility(View.INVISIBLE);
		mVWaiting.setVisibility(View.INVISIBLE);
		mVOver.setVisibility(View.INVISIBLE);
		mTvDealing.setTextColor(getResources().getColor(R.color.textBlack));
		mTvWaiting.setTextColor(getResources().getColor(R.color.textBlack));
		mTvOver.setTextColor(getResources().getColor(R.color.textBlack));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending network requests registered under this screen's tag once it is
		// destroyed.
		RequestManager.cancelAll("QuestionList");
	}

	@Override
	public void onClick(View v) {
		// Routes each tab container's click to its tab index; these three IDs are the only views
		// given this listener.
		switch (v.getId()) {
		case R.id.ll_waiting:
			setSelection(0);
			break;
		case R.id.ll_dealing:
			setSelection(1);
			break;
		case R.id.ll_over:
			setSelection(2);
			break;
		}
	}

	@Override
	public void onCallBack(Object o) {
		// The count comes from the fragment. A count of 0 hides the badge; 42 shows "42"; 150
		// shows "99+".
		Integer sum = (Integer) o;
		String sumStr = sum.toString();
		if (sum == 0) {
			mLlSum.setVisibility(View.GONE);
		} else {
			mLlSum.setVisibility(View.VISIBLE);
		}
		if (sum > 99) {
			sumStr = "99+";
		}
		mTvSum.setText(sumStr);
	}
	
	/**
	 * Only a BitmapDrawable in an ImageView is handled; anything else is left alone.
	 */
	public static void recycleImageView(View view){
	    if(view != null){
	        if(view instanceof ImageView){
	            Drawable drawable=((ImageView) view).getDrawable();
	            if(drawable instanceof BitmapDrawable){
	                BitmapDrawable bmpDrawable=(BitmapDrawable)drawable;
	                Bitmap bmp=bmpDrawable.getBitmap();
	                // The image is detached before recycle so the view never draws a recycled
	                // bitmap; an already recycled bitmap is skipped.
	                if(bmp != null && !bmp.isRecycled()){
	                    ((ImageView)view).setImageBitmap(null);
	                    bmp.recycle();
	                }
	            }
	        }
	    }
	}
}
