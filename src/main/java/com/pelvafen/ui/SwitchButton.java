/*
 * A CompoundButton that shows its checked state as an on or off label. Every change, including the
 * toggle on click, goes through setChecked, which rewrites the label.
 */
package com.pelvafen.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.pelvafen.R;

/**
 * 开关按钮：点击切换，绿色“开”/灰色“关”
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundResource(R.drawable.bg_switch);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		// 没有按钮样式时默认不可点击
		setClickable(true);
		setText(isChecked() ? "开" : "关");
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The label is updated after super, so it matches the state just stored.
		setText(checked ? "开" : "关");
	}
}
