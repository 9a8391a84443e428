/*
 * Grid adapter for the images of one folder, with a checkbox per cell. The checked set lives in
 * the static NativeImageLoader.mSelectList, so selections persist across folders and adapter
 * instances. A check is refused once allPicNum paths are selected, and the refusal is reported as
 * -1 to the supplied handler. Every change rewrites the count on the complete button.
 */
package com.ixtalix.cloudbdoctor.common.comment.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;

import java.util.List;

/**
 * 某个相册内的图片网格，可勾选
 */
public class ChildAdapter extends BaseAdapter {

	private List<String> mList;
	private Handler mHandler;
	private TextView mComplete;
	private LayoutInflater mInflater;

	public ChildAdapter(Context context, List<String> list, GridView gridView, Handler handler,
			TextView complete) {
		mList = list;
		mHandler = handler;
		mComplete = complete;
		mInflater = LayoutInflater.from(context);
		// Showing the count at construction reflects selections already made in other folders.
		showCount();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gride_item_child, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.check = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String path = mList.get(position);

		// The listener is cleared before setChecked, so restoring a recycled cell's state does not
		// fire the previous position's listener and add or remove the wrong path.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked(NativeImageLoader.mSelectList.contains(path));
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Guards against adding the same path twice.
					if (NativeImageLoader.mSelectList.contains(path)) {
						return;
					}
					// 超过最多张数时拒绝
					if (NativeImageLoader.mSelectList.size() >= NativeImageLoader.allPicNum) {
						// Unchecking here calls this listener again with false; removing a path
						// that is not in the list changes nothing, so the count stays the same.
						buttonView.setChecked(false);
						mHandler.sendEmptyMessage(-1);
						return;
					}
					NativeImageLoader.mSelectList.add(path);
				} else {
					NativeImageLoader.mSelectList.remove(path);
				}
				showCount();
			}
		});
		// 点图片也可勾选
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling goes through the same listener, so image taps obey the same limit.
				holder.check.toggle();
			}
		});

		NativeImageLoader.getInstance().loadNativeImage(position, path, holder.image);
		return convertView;
	}

	/**
	 * 显示已选张数
	 */
	private void showCount() {
		if (mComplete != null) {
			mComplete.setText("完成(" + NativeImageLoader.mSelectList.size() + "/"
					+ NativeImageLoader.allPicNum + ")");
		}
	}

	static class ViewHolder {
		ImageView image;
		CheckBox check;
	}
}
