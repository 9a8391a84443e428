package com.pelvafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 带下拉刷新头的ExpandableListView（头部与AutoListView相同）
 */
public class AutoExpandedListView extends ExpandableListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private RefreshHeader mHeader;
	private OnRefreshListener mRefreshListener;
	private boolean mLoadEnable = true; // 只作标记，没有加载更多

	public AutoExpandedListView(Context context) {
		super(context);
		init();
	}

	public AutoExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoExpandedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mHeader = new RefreshHeader(this) {
			@Override
			void onRefresh() {
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			}
		};
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mHeader.complete();
	}

	public void setLoadEnable(boolean enable) {
		mLoadEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mHeader.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
