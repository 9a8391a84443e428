/*
 * A TextView styled as a small badge in its constructor. Example: white text at size 10 (sp, per
 * setTextSize(float)), centred on the badge drawable.
 */
package com.pelvafen.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvafen.R;

/**
 * 未读提示的小红点（红底白字的圆形TextView）
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 布局里设置了背景就用布局的
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.bg_badge);
		}
		setTextColor(Color.WHITE);
		// setTextSize with a float uses sp units, so the badge text follows the user's font scale.
		setTextSize(10);
		setGravity(Gravity.CENTER);
	}
}
