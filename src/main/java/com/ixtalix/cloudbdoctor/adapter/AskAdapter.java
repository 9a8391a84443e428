/*
 * Renders consultation rows and wires each row's two buttons to the ButtonClick listener given to
 * setBtnClickListener. getView reuses a holder cached in the row tag, fills the text fields and
 * the unread badge from the MAsk, then sets the buttons. Finished rows (status 3) show neither
 * button. List type 2 shows only the detail button, pinned to the right edge. Other types show
 * both, unless the item is paid, in which case only the detail button shows, pinned right. The
 * listener is dereferenced on click, so it must be set before a button is tapped.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvafen.ui.BadgeView;
import com.pelvafen.utils.DensityUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MAsk;

import java.util.List;

/**
 * Adapter for consultation rows. Which buttons show depends on both the row status and the list
 * type given by DealingAsk.
 */
public class AskAdapter extends ArrayAdapter<MAsk> {
	// 状态——未处理
	public static final int STATUS_UNDEAL = 1;
	// 状态——已处理
	public static final int STATUS_DEALED = 2;
	// 状态——已结束
	public static final int STATUS_OVER = 3;
	//状态-转诊中
	public static final int STATUS_CONVERT=4;
	// 操作——未操作
	public static final int OPERA_NO = 0;
	// 操作——已抢单
	public static final int OPERA_OK = 1;

	private Context context;
	/**
	 * Shared across calls and overwritten in each getView; setBadge reads it, so setBadge is only
	 * valid after getView has assigned the holder for the current row.
	 */
	private AskViewHolder holder;
	private ButtonClick listener;
	/**
	 * List type: 1 gives the detail button its first label and every other value the second; 2
	 * hides the end button for rows that are not finished.
	 */
	private int mType;

	public AskAdapter(Context context, List<MAsk> newsList, ListView listView, int type) {
		super(context, 0, newsList);
		this.context = context;
		this.mType = type;
	}

	public void setBtnClickListener(ButtonClick listener) {
		this.listener = listener;
	}

	/**
	 * The position passed in is captured by the click listeners created below, so each bind
	 * replaces the listeners with ones that report the current item.
	 */
	public View getView(final int position, View rowView, ViewGroup parent) {
		if (rowView == null) {
			holder = new AskViewHolder();
			rowView = LayoutInflater.from(this.context).inflate(
					R.layout.list_item_ask, null);

			holder.mId = (TextView) rowView.findViewById(R.id.ask_item_id);
			holder.mTitle = (TextView) rowView.findViewById(R.id.ask_item_title);
			holder.mCreateTime = (TextView) rowView.findViewById(R.id.tv_create_time);
			holder.mLatestTime = (TextView) rowView.findViewById(R.id.tv_latest_time);
			
			holder.mStatus = (TextView) rowView.findViewById(R.id.status);
			holder.mContent = (TextView) rowView.findViewById(R.id.ask_item_content);
			holder.mOpera = (TextView) rowView.findViewById(R.id.opera);
			holder.mBadgeView = (BadgeView) rowView.findViewById(R.id.badge_view);
			holder.mTvAnswerCount=(TextView)rowView.findViewById(R.id.tv_answer_count);
			holder.mBtnDetail=(Button)rowView.findViewById(R.id.btn_ask_again);
			holder.mBtnOver=(Button)rowView.findViewById(R.id.btn_over);
			holder.mTvIsPaid=(TextView)rowView.findViewById(R.id.tv_ispaid);

			rowView.setTag(holder);
		} else {
			holder = (AskViewHolder) rowView.getTag();
		}
		MAsk obj = getItem(position);
		holder.mId.setText(String.valueOf(obj.id));
		// Status, operation and paid flag are written into row text views, so other code can read
		// them from the row view.
		holder.mStatus.setText(String.valueOf(obj.status));
		holder.mContent.setText(obj.content);
		holder.mOpera.setText(String.valueOf(obj.opera));
		holder.mCreateTime.setText(obj.createTime);
		holder.mLatestTime.setText("最后更新："+obj.latestTime);
		holder.mTvAnswerCount.setText("已回复"+obj.answerCount+"次");
		holder.mTvIsPaid.setText(String.valueOf(obj.ispaid));
		setBadge(obj.isRead);
		// A null or empty title falls back to a placeholder label.
		if(obj.title!=null && !obj.title.equals("")){
			holder.mTitle.setText(obj.title);
		}else{
			holder.mTitle.setText("无标题");
		}
		if (mType == 1) {
			holder.mBtnDetail.setText("接诊");
		} else {
			holder.mBtnDetail.setText("回复");
		}

		// A finished consultation hides both buttons whatever the list type, and the click
		// listeners are not rebound.
		if (obj.status == STATUS_OVER) {
			holder.mBtnDetail.setVisibility(View.GONE);
			holder.mBtnOver.setVisibility(View.GONE);
		} else {
			if (mType == 2) {
				holder.mBtnOver.setVisibility(View.GONE);
				holder.mBtnDetail.setVisibility(View.VISIBLE);
				// The cast needs the button's parent to be a RelativeLayout; dip2px(8) turns 8 dp
				// into pixels for the right margin.
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.mBtnDetail.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin=DensityUtil.dip2px(8);
				holder.mBtnDetail.setLayoutParams(params);
				holder.mBtnDetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Passes the button's parent, the row container the buttons sit in, with
						// the position captured for this bind.
						listener.goInDetail((View) v.getParent(), position);
					}
				});
				
			} else {
				holder.mBtnDetail.setVisibility(View.VISIBLE);
				holder.mBtnOver.setVisibility(View.VISIBLE);
				// A paid item hides the end button and moves the detail button to the right edge
				// it would otherwise share.
				if(obj.ispaid){
					holder.mBtnOver.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.mBtnDetail.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.rightMargin=DensityUtil.dip2px(8);
					holder.mBtnDetail.setLayoutParams(params);
					
				} else {
					// A recycled row may still be pinned to the right edge by a paid item.
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.mBtnDetail.getLayoutParams();
					// A rule subject of 0 removes ALIGN_PARENT_RIGHT, so the detail button falls
					// back to its position from the layout file.
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					holder.mBtnDetail.setLayoutParams(params);
				}
				holder.mBtnDetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						listener.goInDetail((View) v.getParent(), position);
					}
				});
				holder.mBtnOver.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The id is read back from the row's id text view, which holds
						// String.valueOf(obj.id) from the latest bind, not from the MAsk.
						TextView tvConsultId=(TextView)((View)v.getParent()).findViewById(R.id.ask_item_id);
						String consultId=tvConsultId.getText().toString();
						listener.over(consultId);
					}
				});
			}
		}

		return rowView;
	}

	/**
	 * Unread items show the badge and read items hide it; both cases are set explicitly so a
	 * recycled row never keeps a stale badge.
	 */
	private void setBadge(boolean isRead) {
		if (isRead) {
			holder.mBadgeView.setVisibility(View.GONE);
		} else {
			holder.mBadgeView.setVisibility(View.VISIBLE);
		}
	}


	static class AskViewHolder {
		TextView mId;
		TextView mTitle;
		TextView mStatus;
		TextView mIsRead;
		TextView mContent;
		TextView mOpera;
		TextView mCreateTime;
		TextView mLatestTime;
		TextView mBadgeView;
		Button mBtnDetail;
		Button mBtnOver;
		TextView mTvAnswerCount;
		TextView mTvIsPaid;
	}

	/**
	 * goInDetail gets the row container and the row position; over gets the consultation id as
	 * text.
	 */
	public interface ButtonClick {
		public void goInDetail(View v, int position);
		public void over(String consultId);
	}
}
