/*
 * Fills a picture grid from a list of MPicture attachments. Each cell loads its image through
 * ImageManager from the server base plus the attachment path and shows the attachment's type name.
 * Cells are recycled through a holder kept in the tag. The cell's child views are made
 * non-clickable so that taps reach the grid's item click listener, which AskDetailAdapter sets.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.ImageManager;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MPicture;

import java.util.List;

public class AskDetailPicGrideViewAdapter extends BaseAdapter {

	/**
	 * Elements are held as Object and must be MPicture instances for the cast in getView.
	 */
	private List<Object> mList;

	private LayoutInflater mInflater;

	public AskDetailPicGrideViewAdapter(List<Object> list) {
		this.mList = list;
		mInflater = LayoutInflater.from(App.getContext());
	}

	@Override
	public int getCount() {
		// The list must not be null; AskDetailAdapter only builds this adapter for a non-empty
		// attachment list.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.gride_item_ask_detail,
					null);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			// Disabled, non-clickable children do not take the touch, so the grid's onItemClick
			// still fires for the cell.
			holder.tvType.setPressed(false);
			holder.tvType.setEnabled(false);
			holder.tvType.setClickable(false);
			holder.ivPic.setPressed(false);
			holder.ivPic.setEnabled(false);
			holder.ivPic.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The attachment path is relative; it is appended to the same fixed server base used for
		// voice playback.
		MPicture att = (MPicture) getItem(position);
		// 设置图片信息
		ImageManager.load(
				"http://203.0.113.10:8084" + att.path, holder.ivPic);
		holder.tvType.setText(att.typeName);
		return convertView;
	}

	static class ViewHolder {
		public ImageView ivPic;
		public TextView tvType;
	}
}
