/*
 * A ViewPager that shares horizontal drags with the DragImageView on the current page. The pager
 * takes a gesture only when that view allows paging, or when the view is at an edge and the drag
 * heads past that edge. Touch handling and intercept handling apply the same rule, and both use
 * handleMotionEvent to measure the drag. While mCurrentView is unset, every touch is refused.
 */
package com.ixtalix.cloudbdoctor.common.comment;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixtalix.cloudbdoctor.common.DragImageView;

public class BaseViewPager extends ViewPager {

	PointF last;
	public DragImageView mCurrentView;

	public BaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseViewPager(Context context) {
		super(context);
	}

	/**
	 * 确定手势
	 * 
	 * @param ev
	 * @return null表示未移动,{x,y}表示移动的距离
	 */
	private float[] handleMotionEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN records the start point and falls through to return null. UP and MOVE
			// measure from this point, not from the previous move: a down at x=100 followed by a
			// move to x=60 gives dx = -40.
			last = new PointF(ev.getX(0), ev.getY(0));
		case MotionEvent.ACTION_POINTER_DOWN:
			break;

		case MotionEvent.ACTION_POINTER_UP:
			return null;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			return new float[] { curr.x - last.x, curr.y - last.y };
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The release is always passed to ViewPager first, so ViewPager sees it even when the
		// checks below refuse the gesture.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(ev);
		}
		float[] seizeMotion = handleMotionEvent(ev);
		if (mCurrentView == null) {
			return false;
		}

		if (mCurrentView.pagerCanScroll()) {
			return super.onTouchEvent(ev);
		} else if (seizeMotion != null && mCurrentView.onRightSide && (seizeMotion[0] < 0)) {
			return super.onTouchEvent(ev);
		} else if (seizeMotion != null && mCurrentView.onLeftSide && (seizeMotion[0] > 0)) {
			return super.onTouchEvent(ev);
		} else if (seizeMotion == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(ev);
		}
		float[] seizeMotion = handleMotionEvent(ev);
		if (mCurrentView == null) {
			return false;
		}

		if (mCurrentView.pagerCanScroll()) {
			return super.onInterceptTouchEvent(ev);
		} else if (seizeMotion != null && mCurrentView.onRightSide && (seizeMotion[0] < 0)) {
			return super.onInterceptTouchEvent(ev);
		} else if (seizeMotion != null && mCurrentView.onLeftSide && (seizeMotion[0] > 0)) {
			return super.onInterceptTouchEvent(ev);
		} else if (seizeMotion == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}
	
}
