/*
 * An ExpandableListView with the same pull-to-refresh header as AutoListView. Every touch passes
 * through RefreshHeader, which raises onRefresh when released far enough. The caller must then
 * call onRefreshComplete, because the header ignores touches until it is hidden again.
 */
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

	public AutoExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The constructor adds the header view to this list. The listener is read when a refresh
		// fires, so it may be set after construction.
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

	/** 没有加载更多，无需开关 */
	public void setLoadEnable(boolean enable) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header only watches the event. The list's own scrolling and its return value are
		// left unchanged.
		mHeader.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
