/*
 * Image view that fits its picture centered, lets the user pinch-zoom between that fit scale and
 * four times it, allows panning while zoomed, and passes taps on as clicks. All transforms go
 * through mMatrix. After every change, fixTranslation keeps the image centered or edge-to-edge,
 * and updateSides refreshes onLeftSide and onRightSide. Together with pagerCanScroll, these flags
 * tell an enclosing pager whether a swipe should turn the page.
 */
package com.ixtalix.cloudbdoctor.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片。BaseViewPager根据onLeftSide/onRightSide/pagerCanScroll决定是否翻页
 */
public class DragImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	/** 图片左边缘已到达（可向右翻页） */
	public boolean onLeftSide = true;
	/** 图片右边缘已到达（可向左翻页） */
	public boolean onRightSide = true;

	private Matrix mMatrix = new Matrix();
	/**
	 * The scale at which the whole picture fits the view; zoom never goes below it or above
	 * MAX_ZOOM times it.
	 */
	private float mBaseScale = 1f;
	private int mMode = NONE;
	private float mLastX, mLastY, mDownX, mDownY;
	private float mOldDist;
	/**
	 * Set once a drag passes 10 px or a second finger starts zooming, so the gesture is not
	 * treated as a click on release.
	 */
	private boolean mMoved;

	public DragImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * 未放大时可以翻页
	 */
	public boolean pagerCanScroll() {
		// The 1% margin absorbs float rounding after zooming back down, e.g. with a base of 0.5 a
		// scale of 0.505 still counts as unzoomed.
		return getScale() <= mBaseScale * 1.01f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * 图片居中完整显示
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// 父类构造时mMatrix还未初始化
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// A zero view size before layout, or a drawable without an intrinsic size, would give an
		// infinite or meaningless scale, so fitting waits for a later call.
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// Example: a 2000x1000 image in a 1000x1000 view gives min(0.5, 1.0) = 0.5, and the
		// resulting 1000x500 picture is shifted down by 250 to center it.
		mBaseScale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.reset();
		mMatrix.postScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((getWidth() - dw * mBaseScale) / 2, (getHeight() - dh * mBaseScale) / 2);
		setImageMatrix(mMatrix);
		updateSides();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mMode = DRAG;
			mMoved = false;
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// Fingers closer than 10 px are ignored, so the ratio below never divides by a
			// near-zero distance.
			if (mOldDist > 10f) {
				mMode = ZOOM;
				mMoved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Zoom is incremental: each move applies the ratio to the previous spacing,
					// centered on the midpoint between the two fingers.
					zoom(newDist / mOldDist, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
					mOldDist = newDist;
				}
			} else if (mMode == DRAG) {
				if (Math.abs(event.getX() - mDownX) > 10 || Math.abs(event.getY() - mDownY) > 10) {
					mMoved = true;
				}
				// While unzoomed the image does not pan, which leaves horizontal swipes to the
				// pager.
				if (!pagerCanScroll()) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					fixTranslation();
				}
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mMode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			// 没有移动视为点击
			if (!mMoved) {
				performClick();
			}
			mMode = NONE;
			break;
		}
		return true;
	}

	private void zoom(float factor, float px, float py) {
		float scale = getScale();
		// The target scale is clamped and the factor recomputed from it, e.g. at base 0.5 and
		// scale 1.8 a factor of 1.5 asks for 2.7, is capped at 2.0, and the applied factor becomes
		// about 1.11.
		float target = Math.max(mBaseScale, Math.min(scale * factor, mBaseScale * MAX_ZOOM));
		factor = target / scale;
		mMatrix.postScale(factor, factor, px, py);
		fixTranslation();
	}

	/**
	 * 图片比控件小时居中，比控件大时不留空边
	 */
	private void fixTranslation() {
		RectF r = getImageRect();
		float dx = 0, dy = 0;
		int w = getWidth(), h = getHeight();
		if (r.width() <= w) {
			dx = (w - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < w) {
			dx = w - r.right;
		}
		if (r.height() <= h) {
			dy = (h - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < h) {
			dy = h - r.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
		updateSides();
	}

	private void updateSides() {
		RectF r = getImageRect();
		// One pixel of tolerance keeps float error from reporting an edge as not reached.
		onLeftSide = r.left >= -1;
		onRightSide = r.right <= getWidth() + 1;
	}

	private RectF getImageRect() {
		RectF r = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(r);
		}
		return r;
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Only the x scale is read, which is enough because every scale applied here is uniform.
		return values[Matrix.MSCALE_X];
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
