/*
 * A PopupWindow made focusable and dismissed by touches outside it. The one-view constructor fills
 * the window and keeps the default animation.
 */
package com.pelvafen.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 可获得焦点、半透明背景、点击外部消失的弹出窗口
 */
public class BasePopupWindow extends PopupWindow {

	/** 铺满整个窗口 */
	public BasePopupWindow(Context context, View contentView) {
		this(context, contentView, 0, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public BasePopupWindow(Context context, View contentView, int animationStyle, int width,
			int height) {
		// The last argument makes the popup focusable, so it takes key events such as Back.
		super(contentView, width, height, true);
		if (animationStyle != 0) {
			setAnimationStyle(animationStyle);
		}
		// 有背景才能响应外部点击
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		// Together with the background drawable, this lets a touch outside the content dismiss the
		// popup.
		setOutsideTouchable(true);
	}
}
