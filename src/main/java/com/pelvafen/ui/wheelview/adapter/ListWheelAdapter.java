/*
 * Wheel adapter over a fixed list of strings. Every row is a centred TextView at size 18, built
 * once and then reused when WheelView passes the same view back. Observer registration does
 * nothing.
 */
package com.pelvafen.ui.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * 字符串列表的滚轮适配器
 */
public class ListWheelAdapter implements WheelViewAdapter {
	private Context mContext;
	private List<String> mItems;

	public ListWheelAdapter(Context context, List<String> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The text is set on every call, so a reused view always shows the item at this index.
		TextView tv = getTextView(convertView);
		tv.setText(mItems.get(index));
		return tv;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView tv = getTextView(convertView);
		tv.setText("");
		return tv;
	}

	// 列表不会变，没有要通知的观察者
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	private TextView getTextView(View convertView) {
		// Any TextView handed back is reused as it is. Any other view, or null, gets a newly
		// styled TextView.
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView tv = new TextView(mContext);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(Color.parseColor("#FF333333"));
		return tv;
	}
}
