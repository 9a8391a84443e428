/*
 * Shows a wheel picker over a list of strings in a popup at the bottom of the screen, starting at
 * the entry that matches the anchor's current text. OK stores the wheel's current item and
 * dismisses; cancel or tapping outside only dismisses. Every dismissal calls the listener exactly
 * once, with the stored choice or null.
 */
package com.ixtalix.cloudbdoctor.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.pelvafen.ui.wheelview.OnWheelClickedListener;
import com.pelvafen.ui.wheelview.WheelView;
import com.pelvafen.ui.wheelview.adapter.ListWheelAdapter;

import java.util.List;

/**
 * 底部弹出的滚轮选择器
 */
public class Filter {

	/** 选择结果：确定返回选中的字符串，取消或点外部返回null */
	public interface OnResultBackListener {
		void onBack(Object simple);
	}

	private Context mContext;

	public Filter(Context context) {
		mContext = context;
	}

	/**
	 * 在anchor所在窗口底部弹出选择器，初始选中anchor当前的文字
	 */
	public void initComboPicker(TextView anchor, final List<String> items,
			final OnResultBackListener listener) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_filter_picker, null);
		final WheelView wheel = (WheelView) view.findViewById(R.id.wheel_view);
		wheel.setViewAdapter(new ListWheelAdapter(mContext, items));
		wheel.setVisibleItems(5);
		// indexOf returns -1 when the anchor text is not in the list, and the wheel then keeps its
		// default position.
		int index = items.indexOf(anchor.getText().toString());
		if (index >= 0) {
			wheel.setCurrentItem(index);
		}
		// 点击某一项即选中它
		wheel.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView w, int itemIndex) {
				w.setCurrentItem(itemIndex);
			}
		});

		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable must be set for the outside-touch setting to dismiss the window.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		// 确定时记下选中项，关闭时统一回调一次
		final String[] result = new String[1];
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onBack(result[0]);
			}
		});
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the item under the wheel; the clicking listener above moves the wheel to a
				// tapped item, so a tap followed by OK returns that item.
				result[0] = items.get(wheel.getCurrentItem());
				window.dismiss();
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		// 应用的Context没有窗口，用anchor的窗口
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
}
