/*
 * Adapts a list of MSimple entries to rows showing id and name, and highlights the row at
 * mCurrent. setCurrent does not notify observers, so the caller must refresh the list itself after
 * changing the highlight.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MSimple;

import java.util.List;

/**
 * 简单列表（id + 名称），可标记当前选中项
 */
public class CityAdapter<T> extends BaseAdapter {

	private Context mContext;
	private List<MSimple> mList;
	// 当前选中的位置
	private int mCurrent = -1;

	public CityAdapter(Context context, List<MSimple> list) {
		mContext = context;
		mList = list;
	}

	public void setCurrent(int current) {
		mCurrent = current;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * id即位置
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_city, parent, false);
		}
		TextView tvId = (TextView) convertView.findViewById(R.id.item_id);
		TextView tvName = (TextView) convertView.findViewById(R.id.item_name);
		MSimple simple = mList.get(position);
		tvId.setText(String.valueOf(simple.id));
		tvName.setText(simple.name);
		// 选中项白底蓝字，其余灰底黑字
		if (position == mCurrent) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			tvName.setTextColor(mContext.getResources().getColor(R.color.btn_blue));
		} else {
			convertView.setBackgroundColor(0xFFEEEEEE);
			tvName.setTextColor(mContext.getResources().getColor(R.color.textBlack));
		}
		return convertView;
	}
}
