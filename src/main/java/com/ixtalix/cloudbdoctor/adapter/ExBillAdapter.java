/*
 * Backs an expandable bill list: each MBill is a group showing its month and total, and its
 * details list supplies the child rows with name, time and fee. Views are inflated from the
 * context returned by App.getContext rather than the parent's.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelvafen.App;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MBill;
import com.ixtalix.cloudbdoctor.model.MDetail;

import java.util.List;

/**
 * 账单：每月一组（月份、合计），组内为收入明细
 */
public class ExBillAdapter extends BaseExpandableListAdapter {

	private List<MBill> mList;

	public ExBillAdapter(List<MBill> list) {
		mList = list;
	}

	@Override
	public int getGroupCount() {
		// A null list shows no groups, but getChildrenCount and the view methods assume every
		// MBill in a non-null list has a non-null details list.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mList.get(groupPosition).details.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).details.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups (the first child of every group has id 0), so ids are not
		// unique and hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getContext()).inflate(R.layout.list_item_bill_group,
					parent, false);
		}
		MBill bill = mList.get(groupPosition);
		((TextView) convertView.findViewById(R.id.tv_month)).setText(bill.month);
		((TextView) convertView.findViewById(R.id.tv_sum)).setText(bill.sum);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(App.getContext()).inflate(R.layout.list_item_bill_child,
					parent, false);
		}
		// Reads through getChild so the same details lookup serves both the adapter contract and
		// the row binding.
		MDetail detail = (MDetail) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(detail.name);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(detail.time);
		((TextView) convertView.findViewById(R.id.tv_fee)).setText(detail.fee);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
