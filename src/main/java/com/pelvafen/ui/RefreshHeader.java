/*
 * Pull-to-refresh header shared by the list views, driven by their touch events. Hidden, its top
 * padding is minus its measured height. While dragging from the top, the padding follows the
 * finger, and moving past the header's height switches to release mode. Lifting there sets
 * REFRESHING, shows the whole header and calls onRefresh. Touches are then ignored until
 * complete() returns the header to NONE.
 */
package com.pelvafen.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvafen.R;

/**
 * 下拉刷新头，AutoListView和AutoExpandedListView共用。
 * 拉过头部高度后松开即刷新（调用onRefresh）。
 */
abstract class RefreshHeader {
	private static final int NONE = 0; // 隐藏
	private static final int PULL = 1; // 下拉刷新
	private static final int RELEASE = 2; // 松开刷新
	private static final int REFRESHING = 3; // 正在刷新

	private ListView mList;
	private View mHeader;
	private TextView mTip;
	private ProgressBar mProgress;
	private int mHeight;
	private int mState = NONE;
	private boolean mEnable = true;
	private boolean mRecorded; // 是否在列表顶部记录了起点
	private float mStartY;

	RefreshHeader(ListView list) {
		mList = list;
		mHeader = LayoutInflater.from(list.getContext()).inflate(R.layout.list_header, list, false);
		mTip = (TextView) mHeader.findViewById(R.id.tv_header);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pb_header);
		// The header is measured unconstrained before it is attached, because only a measured
		// height can be used for the hiding padding.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mHeader.measure(spec, spec);
		mHeight = mHeader.getMeasuredHeight();
		// Negative top padding equal to the height pushes the whole header above the list's top
		// edge.
		setTopPadding(-mHeight);
		list.addHeaderView(mHeader, null, false);
	}

	/** 松开刷新时调用 */
	abstract void onRefresh();

	void setEnable(boolean enable) {
		mEnable = enable;
		if (!enable) {
			setState(NONE);
		}
	}

	boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/** 刷新结束，收起头部 */
	void complete() {
		setState(NONE);
	}

	/** 列表的onTouchEvent先交给这里 */
	void onTouchEvent(MotionEvent ev) {
		// During a refresh, drags are ignored, so only complete() or setEnable(false) can hide the
		// header.
		if (!mEnable || mState == REFRESHING) {
			return;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag counts only if it starts with position 0 visible.
			mRecorded = mList.getFirstVisiblePosition() == 0;
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower in the list starts counting from the moment position 0 comes
			// into view, so the distance is measured from there.
			if (!mRecorded && mList.getFirstVisiblePosition() == 0) {
				mRecorded = true;
				mStartY = ev.getY();
			}
			if (!mRecorded) {
				break;
			}
			// Example: with a 60 px header, a 90 px drag sets padding to 30 and RELEASE, while a
			// 40 px drag sets -20 and PULL.
			int space = (int) (ev.getY() - mStartY);
			if (space <= 0) {
				setState(NONE);
			} else {
				// Padding grows with the finger, so the header slides down and fully shows once
				// space equals its height.
				setTopPadding(space - mHeight);
				setState(space > mHeight ? RELEASE : PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRecorded = false;
			// A cancelled gesture never starts a refresh, even past the threshold.
			if (mState == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setState(REFRESHING);
				onRefresh();
			} else {
				setState(NONE);
			}
			break;
		}
	}

	private void setState(int state) {
		mState = state;
		// The spinner is shown only while refreshing.
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case NONE:
			mTip.setText("下拉刷新");
			// Only NONE and REFRESHING set the padding. PULL and RELEASE keep what the last move
			// set.
			setTopPadding(-mHeight);
			break;
		case PULL:
			mTip.setText("下拉刷新");
			break;
		case RELEASE:
			mTip.setText("松开刷新");
			break;
		case REFRESHING:
			mTip.setText("正在刷新…");
			// Zero padding shows the whole header in place while the refresh runs.
			setTopPadding(0);
			break;
		}
	}

	private void setTopPadding(int top) {
		mHeader.setPadding(mHeader.getPaddingLeft(), top, mHeader.getPaddingRight(),
				mHeader.getPaddingBottom());
	}
}
