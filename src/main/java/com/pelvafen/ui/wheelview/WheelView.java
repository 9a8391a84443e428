/*
 * Wheel picker that draws adapter items around a centred current item, shifted by a pixel offset.
 * A drag feeds doScroll directly. A fling, and the final snap done by justify, run a Scroller
 * whose steps mScrollStep applies every 16 ms as deltas. doScroll changes the current item
 * whenever the offset passes half a row, and justify animates the remaining offset to zero. A tap
 * with no scrolling reports the row under the finger to the click listeners. An adapter must be
 * set before touches take effect.
 */
package com.pelvafen.ui.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.pelvafen.ui.wheelview.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件：拖动、快速滑动改变当前项，中间一行为选中项
 */
public class WheelView extends View {
	private static final int STEP_DELAY = 16; // 滚动动画每一步的间隔（毫秒）
	private static final int JUSTIFY_DURATION = 300; // 回到整行位置的时间

	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = 5;
	private int mItemHeight;
	private int mOffset; // 当前项偏离中间行的像素，正数表示内容往下移
	private View[] mItemViews; // 复用的子项View

	private GestureDetector mGesture;
	private Scroller mScroller;
	private int mLastScrollY;
	private boolean mScrolling;
	private Paint mPaint = new Paint();

	private List<OnWheelClickedListener> mClickingListeners = new LinkedList<OnWheelClickedListener>();

	// 滚动动画的每一步
	private Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// The Scroller gives absolute positions, and subtracting the last one turns each step
			// into the delta doScroll expects. mLastScrollY is reset to 0 before every start.
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			if (more) {
				postDelayed(this, STEP_DELAY);
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 40 dp rounded to pixels. Example: density 2 gives 80.5, which becomes 80 px.
		mItemHeight = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops any running fling or snap, so the finger catches the wheel
				// where it is.
				mScroller.forceFinished(true);
				removeCallbacks(mScrollStep);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				// distanceY is the previous y minus the current one, so it is negated: dragging
				// down gives a positive delta and moves the content down.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling may travel at most the whole list height either way. doScroll also
				// stops at the first and last items.
				int max = mAdapter.getItemsCount() * mItemHeight;
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
				mScrolling = true;
				removeCallbacks(mScrollStep);
				postDelayed(mScrollStep, STEP_DELAY);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!mScrolling) {
					int centerTop = (getHeight() - mItemHeight) / 2;
					// floor is used because rows above the centre give negative values. Example:
					// view height 400 and rows of 80 give centerTop 160, so a tap at y 100 gives
					// floor(-0.75) = -1, one row above, where an int cast would give 0.
					int pos = (int) Math.floor((e.getY() - centerTop - mOffset) / mItemHeight);
					int index = mCurrentItem + pos;
					if (index >= 0 && index < mAdapter.getItemsCount()) {
						for (OnWheelClickedListener listener : mClickingListeners) {
							listener.onItemClicked(WheelView.this, index);
						}
					}
				}
				return true;
			}
		});
		// With long press on, GestureDetector stops sending onScroll once a hold counts as a long
		// press.
		mGesture.setIsLongpressEnabled(false);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		// Views made by the previous adapter are dropped, and the current item is clamped to the
		// new count.
		mItemViews = null;
		setCurrentItem(mCurrentItem);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		mItemViews = null;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		// An empty or missing adapter makes the upper bound -1, and the max then clamps the index
		// to 0.
		index = Math.max(0, Math.min(index, count - 1));
		mOffset = 0;
		mCurrentItem = index;
		invalidate();
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}


	/** 移动内容，越过半行就换当前项 */
	private void doScroll(int delta) {
		int count = mAdapter.getItemsCount();
		int item = mCurrentItem;
		mOffset += delta;
		// Example: rows of 80, offset 30 and delta 20 give 50 > 40, so the item moves up one and
		// the offset becomes -30.
		while (mOffset > mItemHeight / 2 && item > 0) {
			item--;
			mOffset -= mItemHeight;
		}
		while (mOffset < -mItemHeight / 2 && item < count - 1) {
			item++;
			mOffset += mItemHeight;
		}
		// 到头了不能再拉
		if ((item == 0 && mOffset > 0) || (item == count - 1 && mOffset < 0)) {
			// At the first or last item, any pull past the end is discarded, so the content can't
			// drift beyond either end.
			mOffset = 0;
		}
		mCurrentItem = item;
		invalidate();
	}

	/** 滚动停下后把当前项移回中间行 */
	private void justify() {
		if (mOffset == 0) {
			mScrolling = false;
			invalidate();
			return;
		}
		mLastScrollY = 0;
		// Scrolling by -mOffset brings the offset to exactly zero. The last step calls justify
		// again, which then clears mScrolling.
		mScroller.startScroll(0, 0, 0, -mOffset, JUSTIFY_DURATION);
		removeCallbacks(mScrollStep);
		postDelayed(mScrollStep, STEP_DELAY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return true;
		}
		mGesture.onTouchEvent(event);
		int action = event.getAction();
		// A fling started in mGesture.onTouchEvent above leaves the scroller running, so only a
		// plain drag snaps here. A fling snaps when its animation ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The preferred height is one row per visible item, for example 80 * 5 = 400 px, limited
		// by the parent's spec.
		int height = resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int centerTop = (getHeight() - mItemHeight) / 2;
		// 中间选中行
		mPaint.setColor(0x11000000);
		canvas.drawRect(0, centerTop, width, centerTop + mItemHeight, mPaint);
		mPaint.setColor(0xFFCCCCCC);
		canvas.drawLine(0, centerTop, width, centerTop, mPaint);
		canvas.drawLine(0, centerTop + mItemHeight, width, centerTop + mItemHeight, mPaint);
		if (mAdapter == null) {
			return;
		}
		// One extra row above and below the visible ones is drawn, so rows sliding in by mOffset
		// are not missing. Example: 5 visible items give half = 3 and 7 slots.
		int half = mVisibleItems / 2 + 1;
		if (mItemViews == null || mItemViews.length != half * 2 + 1) {
			mItemViews = new View[half * 2 + 1];
		}
		int count = mAdapter.getItemsCount();
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			// Each slot keeps the view for one position relative to the centre and hands it back
			// to the adapter for reuse.
			View view = mAdapter.getItem(index, mItemViews[i + half], null);
			mItemViews[i + half] = view;
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, mItemHeight);
			canvas.save();
			// The row's top is the centre row's top plus i rows plus the drag offset. The views
			// are not children of this view, so they are measured and laid out by hand just above.
			canvas.translate(0, centerTop + i * mItemHeight + mOffset);
			view.draw(canvas);
			canvas.restore();
		}
	}
}
