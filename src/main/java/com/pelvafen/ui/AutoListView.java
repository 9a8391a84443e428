/*
 * A ListView with a pull-to-refresh header and a footer that asks for the next page when scrolled
 * into view. The caller answers onLoad with setResultSize, to record whether a full page came
 * back, and onLoadComplete, which resets the footer. mLoading blocks further loads until then, and
 * a short page sets mLoadFull, which stops loading for good until a later setResultSize reports a
 * full page.
 */
package com.pelvafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvafen.R;

/**
 * 下拉刷新、滑到底部自动加载更多的ListView
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
	/** 一页的条数，少于它说明没有更多了 */
	private static final int PAGE_SIZE = 10;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private RefreshHeader mHeader;
	private View mFooter;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private OnRefreshListener mRefreshListener;
	private OnLoadListener mLoadListener;
	private boolean mLoadEnable = true;
	private boolean mLoading;
	private boolean mLoadFull; // 已经没有更多了

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = new RefreshHeader(this) {
			@Override
			void onRefresh() {
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			}
		};
		mFooter = LayoutInflater.from(context).inflate(R.layout.list_footer, this, false);
		mFooterText = (TextView) mFooter.findViewById(R.id.tv_footer);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.pb_footer);
		// The footer is added as a non-selectable item, and mLoadEnable starts true to match it.
		addFooterView(mFooter, null, false);
		// The list acts as its own scroll listener. A later setOnScrollListener from outside would
		// replace this one and stop automatic loading.
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mLoadListener = listener;
	}

	public void onRefreshComplete() {
		mHeader.complete();
	}

	public void onLoadComplete() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(mLoadFull ? "没有更多了" : "加载更多");
	}

	public void setRefreshEnable(boolean enable) {
		mHeader.setEnable(enable);
	}

	public void setLoadEnable(boolean enable) {
		// The early return keeps the footer from being added twice or removed when it is absent.
		if (enable == mLoadEnable) {
			return;
		}
		mLoadEnable = enable;
		if (enable) {
			addFooterView(mFooter, null, false);
		} else {
			removeFooterView(mFooter);
		}
	}

	/**
	 * 本次请求返回的条数：不满一页说明没有更多了，满一页可以继续加载
	 */
	public void setResultSize(int resultSize) {
		// Example: 7 results set the full flag and show the no-more text, while 10 results leave
		// loading allowed.
		mLoadFull = resultSize < PAGE_SIZE;
		// While a load is running the footer keeps its loading text, and onLoadComplete writes the
		// final text.
		if (!mLoading) {
			mFooterText.setText(mLoadFull ? "没有更多了" : "加载更多");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mHeader.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 最后一行（底部）出现时加载下一页
		if (!mLoadEnable || mLoading || mLoadFull || mLoadListener == null
				|| mHeader.isRefreshing()) {
			// No load starts while one is pending, the list is full, loading is off, no listener
			// is set or the header is refreshing.
			return;
		}
		// The header and footer count as items, so a list with no data rows has a total equal to
		// those two counts and never triggers a load.
		boolean hasData = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		// The last visible index reaches the end only when the footer row is on screen.
		if (hasData && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// The flag is set before calling the listener, so further scroll events during the
			// call can't start a second load.
			mLoading = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText("正在加载…");
			mLoadListener.onLoad();
		}
	}
}
