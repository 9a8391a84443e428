/*
 * Shows a consultation thread as chat rows. Each MConsult is a question or an answer, and getView
 * shows only the matching panel of one shared row layout. dealQuestion and dealAnswer decode the
 * URL-encoded text, then branch on the first attachment: with no attachments they show plain text;
 * with a voice attachment the text view becomes a play button whose width grows with the clip
 * length; anything else shows a picture grid backed by AskDetailPicGrideViewAdapter. Tapping an
 * unread clip marks it read locally and through AskService, then hands its URL to the VoiceClick
 * listener.
 */
package com.ixtalix.cloudbdoctor.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvafen.App;
import com.pelvafen.ui.BadgeView;
import com.pelvafen.ui.NoScrollGridView;
import com.pelvafen.utils.DensityUtil;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.model.MConsult;
import com.ixtalix.cloudbdoctor.model.MPicture;
import com.ixtalix.cloudbdoctor.service.AskService;
import com.ixtalix.cloudbdoctor.service.OnResultListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class AskDetailAdapter extends BaseAdapter {

	/**
	 * Kept by reference, not copied, so changes the caller makes to this list show up on the next
	 * refresh.
	 */
	private List<MConsult> mList;

	private LayoutInflater mInflater;
	private GrideViewOnItemClick clickListener;
	private VoiceClick voiceClickListener;
	/**
	 * Width bounds for voice bubbles: 70% and 15% of the screen width, measured once in the
	 * constructor.
	 */
	private int mMaxItemWidth;
	private int mMinItemWidth;

	/**
	 * Created lazily on the first tap of an unread voice clip.
	 */
	private AskService mService;

	public void setVoiceClickListener(VoiceClick voiceClickLisenter) {
		this.voiceClickListener = voiceClickLisenter;
	}

	public void setClickListener(GrideViewOnItemClick clickListener) {
		this.clickListener = clickListener;
	}

	public AskDetailAdapter(List<MConsult> list) {
		this.mList = list;
		mInflater = LayoutInflater.from(App.getContext());
		// 定义Display对象来获取手机屏幕大小
		WindowManager wManager = (WindowManager) App.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// 创建一个DisplayMetrics的对象
		DisplayMetrics outMetrics = new DisplayMetrics();
		// 将当前的显示状态写入到刚才创建的DisplayMetrics对象中
		wManager.getDefaultDisplay().getMetrics(outMetrics);
		// 现在outMetrics的值就是当前屏幕的一些参数
		mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f);
		// On a 1080-pixel-wide screen these give 756 and 162 pixels.
		mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids carry no meaning for this adapter.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_ask_detail, null);
			holder.llQuestion = (RelativeLayout) convertView.findViewById(R.id.ll_question);
			holder.llAnswer = (RelativeLayout) convertView.findViewById(R.id.ll_answer);
			holder.tvQuestion = (TextView) convertView.findViewById(R.id.tv_question);
			holder.tvAnswer = (TextView) convertView.findViewById(R.id.tv_answer);
			holder.questionGrideView = (NoScrollGridView) convertView.findViewById(R.id.question_gride_view);
			holder.answerGrideView = (NoScrollGridView) convertView.findViewById(R.id.answer_gride_view);
			holder.tvQuestionDate=(TextView)convertView.findViewById(R.id.question_date);
			holder.tvAnswerDate=(TextView)convertView.findViewById(R.id.answer_date);
			holder.tvQuestionSeconds=(TextView)convertView.findViewById(R.id.tv_second);
			holder.tvAnswerSeconds=(TextView)convertView.findViewById(R.id.tv_second_right);
			holder.mBadeViewLeft=(BadgeView)convertView.findViewById(R.id.badge_view_left);
			holder.mBadeViewRight=(BadgeView)convertView.findViewById(R.id.badge_view_right);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both deal methods set the visibility of both panels, because a recycled row may last
		// have shown the other kind of message.
		final MConsult consult = (MConsult) getItem(position);
		// 1：提问，2：回答
		if (consult.type == MConsult.TYPE_QUESTION) {
			dealQuestion(holder, consult);
		} else if (consult.type == MConsult.TYPE_ANSWER) {
			dealAnswer(holder, consult);
		}
		return convertView;
	}

	/**
	 * 设置回答问题的显示结果
	 * 
	 * @param holder
	 * @param consult
	 */
	private void dealAnswer(final ViewHolder holder, final MConsult consult) {
		holder.llAnswer.setVisibility(View.VISIBLE);
		holder.llQuestion.setVisibility(View.GONE);
		holder.tvAnswer.setVisibility(View.VISIBLE);
		// Content is URL-encoded UTF-8; null or empty content shows empty text instead of being
		// decoded.
		try {
			if (consult.content != null && !"".equals(consult.content)) {
				String decodeStr = URLDecoder
						.decode(consult.content, "UTF-8");
				holder.tvAnswer.setText(decodeStr);
			} else {
				holder.tvAnswer.setText("");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		holder.tvQuestion.setVisibility(View.GONE);
		holder.tvAnswer.setVisibility(View.VISIBLE);

		holder.llAnswer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.tvAnswer.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.tvAnswerDate.setText(consult.createTime);
		holder.tvAnswerSeconds.setVisibility(View.GONE);
		LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)holder.tvAnswer.getLayoutParams();
		// Resets the bubble to wrap-content width, removing a voice-length width left by a
		// recycled row; the voice branch below overrides it again.
		param.width=LinearLayout.LayoutParams.WRAP_CONTENT;
		
		holder.tvAnswer.setLayoutParams(param);
		holder.tvAnswer.setClickable(false);
		holder.tvAnswer.setVisibility(View.VISIBLE);
		holder.mBadeViewRight.setVisibility(View.GONE);
		// Only the first attachment decides the branch; if it is voice, any later attachments are
		// not shown.
		if(consult.attsList==null || consult.attsList.isEmpty()){
			holder.answerGrideView.setVisibility(View.GONE);
			// Resource 0 clears a play icon that a recycled voice row may have left.
			holder.tvAnswer.setBackgroundResource(0);
		}else if(!consult.attsList.isEmpty() && ((MPicture)consult.attsList.get(0)).type==TYPE_VOICE){
			holder.tvAnswer.setBackgroundResource(R.drawable.play_left3);
			final MPicture m=(MPicture)consult.attsList.get(0);
			holder.tvAnswer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(voiceClickListener!=null){
						
						// The read flag is set on the MPicture in the list, so the badge stays
						// hidden when the row is bound again, and the server update is sent only
						// on the first tap.
						if(!m.isRead){
							m.isRead=true;
							holder.mBadeViewRight.setVisibility(View.GONE);
							setVoiceReaded(String.valueOf(m.id));
						}
						
						// The attachment path is relative and is prefixed with a fixed server base
						// before playback.
						voiceClickListener.onRightVoiceClick("http://203.0.113.10:8084"+m.path, holder.tvAnswer);
					}
				}
			});
			
			setRightBadeView(m.isRead,holder);
			holder.answerGrideView.setVisibility(View.GONE);
			holder.tvAnswerSeconds.setVisibility(View.VISIBLE);
			holder.tvAnswerSeconds.setText(m.length+"\"");
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.tvAnswer.getLayoutParams();
			// Width is min + (max/60) × seconds, capped at max minus 30 dp; on a 1080-pixel screen
			// a 10-second clip gives 162 + 12.6 × 10 = 288 pixels.
			params.width=(int)(mMinItemWidth+(mMaxItemWidth/60f)*m.length);
			params.width=params.width>mMaxItemWidth-DensityUtil.dip2px(30)?mMaxItemWidth-DensityUtil.dip2px(30):params.width;
			holder.tvAnswer.setLayoutParams(params);
		}else {
			holder.tvAnswer.setVisibility(View.GONE);
			holder.answerGrideView.setVisibility(View.VISIBLE);
			// A fresh grid adapter is created on every bind, so a recycled row never shows another
			// message's pictures.
			AskDetailPicGrideViewAdapter adapter = new AskDetailPicGrideViewAdapter(
					consult.attsList);
			holder.answerGrideView.setAdapter(adapter);
			holder.answerGrideView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Taps are ignored until setClickListener has been called; the
							// listener gets the whole attachment list and the tapped index.
							if (clickListener != null) {
								clickListener.onItemClick(consult.attsList,
										position);
							}
						}
					});
		}

	}

	/**
	 * 设置提问的显示结果
	 * 
	 * @param holder
	 * @param consult
	 */
	private void dealQuestion(final ViewHolder holder, final MConsult consult) {
		holder.llAnswer.setVisibility(View.GONE);
		holder.llQuestion.setVisibility(View.VISIBLE);
		holder.tvQuestion.setVisibility(View.VISIBLE);
		holder.tvAnswer.setVisibility(View.GONE);
		try {
			if (consult.content != null && !"".equals(consult.content)) {
				String decodeStr = URLDecoder
						.decode(consult.content, "UTF-8");
				holder.tvQuestion.setText(decodeStr);
			} else {
				holder.tvQuestion.setText("");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 设置时间
				
		holder.tvQuestionDate.setText(consult.createTime);
		holder.tvQuestionSeconds.setVisibility(View.GONE);
		LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)holder.tvQuestion.getLayoutParams();
		param.width=LinearLayout.LayoutParams.WRAP_CONTENT;
		holder.tvQuestion.setLayoutParams(param);
		holder.tvQuestion.setClickable(false);
		holder.tvQuestion.setVisibility(View.VISIBLE);
		holder.mBadeViewLeft.setVisibility(View.GONE);
		if(consult.attsList==null || consult.attsList.isEmpty()){
			holder.questionGrideView.setVisibility(View.GONE);
			holder.tvQuestion.setBackgroundResource(0);
		}else if(!consult.attsList.isEmpty() && ((MPicture)consult.attsList.get(0)).type==TYPE_VOICE){
			
			holder.tvQuestion.setBackgroundResource(R.drawable.play_right3);
			
			final MPicture m=(MPicture)consult.attsList.get(0);
			holder.tvQuestion.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(voiceClickListener!=null){
						
						if(!m.isRead){
							m.isRead=true;
							holder.mBadeViewLeft.setVisibility(View.GONE);
							setVoiceReaded(String.valueOf(m.id));
						}
						
						voiceClickListener.onLeftVoiceClick("http://203.0.113.10:8084"+m.path, holder.tvQuestion);
					}
					
				}
			});
			
			setLeftBadeView(m.isRead,holder);
			holder.questionGrideView.setVisibility(View.GONE);
			holder.tvQuestionSeconds.setVisibility(View.VISIBLE);
			holder.tvQuestionSeconds.setText(m.length+"\"");
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.tvQuestion.getLayoutParams();
			params.width=(int)(mMinItemWidth+(mMaxItemWidth/60f)*m.length);
			// Same width formula as the answer side, but the question bubble's cap leaves 42 dp
			// instead of 30.
			params.width=params.width>mMaxItemWidth-DensityUtil.dip2px(42)?mMaxItemWidth-DensityUtil.dip2px(42):params.width;
			holder.tvQuestion.setLayoutParams(params);
		}else {
			// Clears any play icon before hiding the text in favour of the picture grid.
			holder.tvQuestion.setBackgroundDrawable(null);
			holder.tvQuestion.setVisibility(View.GONE);
			holder.questionGrideView.setVisibility(View.VISIBLE);
			AskDetailPicGrideViewAdapter adapter = new AskDetailPicGrideViewAdapter(
					consult.attsList);
			holder.questionGrideView.setAdapter(adapter);
			holder.questionGrideView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (clickListener != null) {
								clickListener.onItemClick(consult.attsList,
										position);
							}
						}
					});
		}
	}
	
	private void setRightBadeView(boolean isRead,ViewHolder holder) {
		if (!isRead) {
			holder.mBadeViewRight.setVisibility(View.VISIBLE);
		} else {
			holder.mBadeViewRight.setVisibility(View.GONE);
		}
	}
	
	private void setLeftBadeView(boolean isRead,ViewHolder holder) {
		if (!isRead) {
			holder.mBadeViewLeft.setVisibility(View.VISIBLE);
		} else {
			holder.mBadeViewLeft.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both callbacks are empty, so the read flag the caller has already set stays, whatever the
	 * outcome of the request.
	 */
	private void setVoiceReaded(String id){
		
		if(mService==null){
			mService=new AskService();
		}
		
		mService.updateConsultRecordAttr(id, new OnResultListener() {
			
			@Override
			public void onSuccess(Object resultList) {
				
			}
			
			@Override
			public void onError(String error) {
				
			}
		});
		
	}

	static class ViewHolder {
		// 提问面板
		public RelativeLayout llQuestion;
		public RelativeLayout llAnswer;
		public TextView tvQuestion;
		public TextView tvAnswer;
		public NoScrollGridView questionGrideView;
		public NoScrollGridView answerGrideView;
		public TextView tvQuestionDate;
		public TextView tvAnswerDate;
		public TextView tvQuestionSeconds;
		public TextView tvAnswerSeconds;
		public BadgeView mBadeViewLeft;
		public BadgeView mBadeViewRight;
	}

	public interface GrideViewOnItemClick {
		public void onItemClick(List<Object> attsList, int position);
	}
	
	/**
	 * Questions report through onLeftVoiceClick and answers through onRightVoiceClick, each with
	 * the full clip URL and the text view that acts as the play button.
	 */
	public interface VoiceClick{
		public void onLeftVoiceClick(String url,TextView tv);
		public void onRightVoiceClick(String url,TextView tv);
	}
	
	public interface ScoreListener {
		public void onScore(String score);
		public void onChoice(int position);
	}
	
	/**
	 * TYPE_VOICE is compared with the type of the first attachment to choose the voice branch.
	 */
	public static int TYPE_PICTURE = 1;
	public static int TYPE_VOICE = 2;
}
