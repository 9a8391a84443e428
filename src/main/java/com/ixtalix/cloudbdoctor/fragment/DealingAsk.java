/*
 * Shows one page-by-page list of consultations, chosen by the "type" argument, and lets the doctor
 * open one or hand it back to the platform. initView builds the adapter over mList, initEvents
 * wires refresh, load-more and item clicks, and all loading goes through getData, which asks
 * AskService for page mPage and merges the result into mList. Types 1 and 2 reload on every
 * onResume, while other types load once at setup. The host activity must be a QuestionList,
 * because onAttach casts it to receive the type-2 total.
 */
package com.ixtalix.cloudbdoctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvafen.BaseFragment;
import com.pelvafen.ui.AutoListView;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.personal.Login;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetail;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.adapter.AskAdapter;
import com.ixtalix.cloudbdoctor.common.ConsultBackDialog;
import com.ixtalix.cloudbdoctor.model.MAsk;
import com.ixtalix.cloudbdoctor.service.AskService;
import com.ixtalix.cloudbdoctor.service.LoginUnuseHandle;
import com.ixtalix.cloudbdoctor.service.OnFragmentCallBack;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DealingAsk extends BaseFragment
{
	private View mView;
	private AutoListView mListView; // 问题列表布局控件
	private List<MAsk> mList; // Model对象的List
	private AskAdapter mAdapter; // ListView适配器
	private AskService mService; // 问题服务类
	/**
	 * The page number starts at 1. Refresh and hand-back reset it to 1, load-more increments it,
	 * and a failed load steps it back.
	 */
	private int mPage; // 当前页数
	/**
	 * The list type from the arguments, one per instance.
	 */
	private int mType;
	/**
	 * This is set in onAttach and is only called for type 2, to pass up the "sum" value from each
	 * load.
	 */
	private OnFragmentCallBack fragmentCallBack = null;
	/**
	 * Shows the queue size when a response carries "queueSize".
	 */
	private TextView mTvListNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_ask_list, null);
		initView();
		onCreateTitleBar();
		initEvents();
		return mView;
	}

	@Override
	protected void initView()
	{
		mListView = (AutoListView) mView.findViewById(R.id.list_view);
		mList = new ArrayList<MAsk>();
		Bundle b = getArguments();
		if (b != null)
		{
			// Without arguments mType keeps its default of 0, so the fragment loads once in
			// initEvents rather than in onResume.
			mType = getArguments().getInt("type");
		}
		// The adapter holds the same mList instance, so getData changes the list in place and then
		// calls notifyDataSetChanged instead of replacing it.
		mAdapter = new AskAdapter(getActivity(), mList, mListView, mType);
		mService = new AskService();
		mListView.setAdapter(mAdapter);
		mAdapter.setBtnClickListener(new AskAdapter.ButtonClick()
		{
			@Override
			public void over(final String consultId)
			{
				final ConsultBackDialog dialog = new ConsultBackDialog(getActivity(),
						"本条咨询将移交给平台处理，您将不能进行回复。", R.layout.dialog_consult_back);
				dialog.show();
				dialog.setClickListener(new ConsultBackDialog.ConsultClickListener()
				{
					@Override
					public void onNoTime(String message)
					{
						consultBack(consultId, dialog, message);
					}

					@Override
					public void onNotGood(String message)
					{
						consultBack(consultId, dialog, message);
					}

					@Override
					public void onOther(String message)
					{
						consultBack(consultId, dialog, message);
					}

					@Override
					public void onCancel()
					{
						dialog.dismiss();
					}
				});
			}

			@Override
			public void goInDetail(View view, int position)
			{
				inDetail(view, position);
			}
		});
		mTvListNum = (TextView) mView.findViewById(R.id.tv_list_num);
	}

	@Override
	protected void onCreateTitleBar()
	{

	}

	@Override
	protected void initEvents()
	{
		mListView.setOnRefreshListener(new AutoListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				mPage = 1;
				getData();
			}
		});

		mListView.setOnLoadListener(new AutoListView.OnLoadListener()
		{
			@Override
			public void onLoad()
			{
				mPage++;
				getData();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row id, not the adapter position, is what inDetail forwards as the
				// "position" extra.
				inDetail(view, (int) id);
			}
		});
		// types 1 and 2 are loaded in onResume instead
		if (mType != 1 && mType != 2)
		{
			mPage = 1;
			getData();
		}
	}

	/**
	 * Closes the reason dialog and blocks the screen with a progress dialog while AskService hands
	 * the consult back. On success it reloads from page 1; on error it shows the message and
	 * leaves the list as it is.
	 */
	private void consultBack(final String consultId, final ConsultBackDialog dialog, final String message)
	{
		dialog.dismiss();
		showUnClickableProcessDialog(getActivity());
		mService.backConsult(consultId, message, new OnResultListener()
		{
			@Override
			public void onSuccess(Object resultList)
			{
				BaseFragment.closeProcessDialog();
				showShortToast("撤回成功");
				mPage = 1;
				getData();
			}

			@Override
			public void onError(String error)
			{
				BaseFragment.closeProcessDialog();
				showShortToast(error);
			}
		});
	}

	/**
	 * Builds the detail Intent from the texts shown in the row's views rather than from mList. It
	 * does nothing if the row has no status view or the activity is gone or finishing.
	 */
	private void inDetail(View view, int position)
	{
		TextView tvStatus = (TextView) view.findViewById(R.id.status);
		if (tvStatus != null && getActivity() != null && !getActivity().isFinishing())
		{
			String status = tvStatus.getText().toString();
			TextView idtv = (TextView) view.findViewById(R.id.ask_item_id);
			String idstr = idtv.getText().toString();
			TextView tvOpera = (TextView) view.findViewById(R.id.opera);
			String operaStr = tvOpera.getText().toString();
			TextView askItemTitle = (TextView) view.findViewById(R.id.ask_item_title);
			TextView askItemContent = (TextView) view.findViewById(R.id.ask_item_content);
			TextView tvIsPaid = (TextView) view.findViewById(R.id.tv_ispaid);
			String title = askItemTitle.getText().toString();
			String content = askItemContent.getText().toString();
			String ispaid = tvIsPaid.getText().toString();
			Intent i = new Intent(getActivity(), AskDetail.class);
			i.putExtra("consultId", idstr);
			i.putExtra("status", status);
			i.putExtra("opera", operaStr);
			i.putExtra("position", position);
			i.putExtra("title", title);
			i.putExtra("content", content);
			i.putExtra("type", mType);
			i.putExtra("ispaid", ispaid);
			// Opens AskDetail with request code 1.
			startActivityForResult(i, 1);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Types 1 and 2 reload page 1 on every resume, so returning from AskDetail shows current
		// data.
		if (mType == 1 || mType == 2)
		{
			mPage = 1;
			getData();
		}
	}

	/**
	 * Replaces the service's result listener before each request, so only the newest listener
	 * handles replies. If UserService.replace() returns false, it opens Login and finishes the
	 * host activity instead of loading.
	 */
	private void getData()
	{
		if (UserService.replace())
		{
			mService.setResultListener(new OnResultListener()
			{
				@Override
				public void onSuccess(Object resultList)
				{
					// Only page 1 clears the list. Later pages are appended, so page 3 adds to the
					// rows from pages 1 and 2.
					if (mPage == 1) mList.clear();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) resultList;
					@SuppressWarnings("unchecked")
					List<MAsk> mlst = (List<MAsk>) map.get("mlst");
					mList.addAll(mlst);
					mAdapter.notifyDataSetChanged();
					mListView.onLoadComplete();
					mListView.onRefreshComplete();
					// After a fresh first page, the list scrolls back to the top.
					if (mPage == 1)
					{
						mListView.setSelected(true);
						mListView.setSelection(0);
					}
					// Gives the list the item count of this page only, not the running total.
					mListView.setResultSize(mlst.size());
					if (mType == 2)
					{
						// Assumes a type-2 response always carries an Integer "sum".
						int sum = (Integer) map.get("sum");
						fragmentCallBack.onCallBack(sum);
					}
					if (map.containsKey("queueSize"))
					{
						int num = (Integer) map.get("queueSize");
						mTvListNum.setText("当前您的队列中有" + num + "人等待");
					}
				}

				@Override
				public void onError(String error)
				{
					mListView.onLoadComplete();
					mListView.onRefreshComplete();
					mListView.setResultSize(0);
					// 加载失败的页下次重新加载
					if (mPage > 1) mPage--;
					if (getActivity() != null && !getActivity().isFinishing())
					{
						if (!LoginUnuseHandle.handleUnLogin(getActivity(), error))
						{
							showShortToast(error);
						}
					}
				}
			});
			mService.getQuestionList(mPage, mType);
		} else
		{
			// The redirect only runs while the activity is alive, so a late call after it closes
			// does nothing.
			if (getActivity() != null && !getActivity().isFinishing())
			{
				Intent intent = new Intent(getActivity(), Login.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Casting to QuestionList throws ClassCastException if the fragment is attached to any
		// other activity.
		super.onAttach(activity);
		fragmentCallBack = (QuestionList) activity;
	}
}
