/*
 * Binds archive records to list rows. getView inflates a row only when none is offered for reuse,
 * caches its child views in a holder stored as the row's tag, and on reuse fills that same holder
 * from the MArchive at the given position. showShortToast is independent of the list: it shows a
 * custom toast placed just below the title bar.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvafen.App;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MArchive;

import java.util.List;

public class ArchiveAdapter extends ArrayAdapter<Object> {

	Context context;
	/**
	 * Reassigned on every getView call, so it only ever refers to the row currently being bound.
	 */
	ArchiveViewHolder holder;
	ListView listView;

	public ArchiveAdapter(Context context, List<Object> newsList,
			ListView listView) {
		super(context, 0, newsList);
		this.context = context;
		this.listView = listView;
	}

	public int getCount() {
		return super.getCount();
	}

	public View getView(int position, View rowView, final ViewGroup parent) {

		if (rowView == null) {
			holder = new ArchiveViewHolder();
			// Inflated with a null parent, so the row is built without layout params taken from
			// the list.
			rowView = LayoutInflater.from(this.context).inflate(
					R.layout.list_item_archive, null);

			holder.mIdRow = (TextView) rowView.findViewById(R.id.archive_item_id);
			holder.mHospitalName = (TextView) rowView.findViewById(R.id.archive_item_title);
			holder.mDateFinalExamed = (TextView) rowView.findViewById(R.id.archive_item_time);
			holder.mCheckBox=(CheckBox)rowView.findViewById(R.id.checkbox);
			holder.mExamUserId=(TextView)rowView.findViewById(R.id.exam_user_id);

			// Storing the holder as the tag lets a recycled row skip the findViewById lookups on
			// later binds.
			rowView.setTag(holder);
		}else {
			holder = (ArchiveViewHolder) rowView.getTag();
		}
		// Items are held as Object, so this cast needs every list element to be an MArchive.
		MArchive obj = (MArchive) getItem(position);
		holder.mIdRow.setText(String.valueOf(obj.idRow));
		holder.mHospitalName.setText(obj.hospitalName);
		holder.mDateFinalExamed.setText(obj.dateFinalExamed);
		holder.mExamUserId.setText(obj.examUserId);
		return rowView;
	}


	static class ArchiveViewHolder {
		TextView mIdRow;
		TextView mHospitalName;
		TextView mDateFinalExamed;
		TextView mExamUserId;
		CheckBox mCheckBox;
	}
	
	/**
	 * 短时间显示Toast消息
	 * @param msg
	 */
	protected void showShortToast(final String msg) {
		// Inflates and builds the toast from the application context, not the adapter's context,
		// so it can be used without the hosting screen.
		View layout = LayoutInflater.from(App.getContext()).inflate(
				R.layout.toast_layout, null);
		((TextView) layout.findViewById(R.id.toast_text)).setText(msg);
		Toast toast = new Toast(App.getContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		toast.setView(layout);
		// The y offset is the titlebarHeight dimension in pixels, so the toast appears under the
		// title bar rather than over it.
		toast.setGravity(Gravity.TOP, 0, (int) App.getContext()
				.getResources().getDimension(R.dimen.titlebarHeight));
		toast.show();
	}
}
