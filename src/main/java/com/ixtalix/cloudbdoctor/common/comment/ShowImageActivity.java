/*
 * Shows one folder's images in a grid for picking and returns the picked paths to the caller. The
 * paths and the folder name come from the intent extras "data" and "dirName". ChildAdapter
 * receives the grid, the handler and the title bar's right text view, and the selection lives in
 * NativeImageLoader's shared mSelectList, which the complete button returns as "selectedpath" with
 * RESULT_OK. Scroll callbacks lock NativeImageLoader while the grid moves; once it is idle they
 * unlock it and limit loading to the visible range.
 */
package com.ixtalix.cloudbdoctor.common.comment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvafen.BaseActivityDestroyNoCloseDialog;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.comment.adapter.ChildAdapter;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;

import java.util.List;

public class ShowImageActivity extends BaseActivityDestroyNoCloseDialog implements
		AbsListView.OnScrollListener {
	
	private GridView mGridView;
	private List<String> list;
	private ChildAdapter adapter;
	private TextView complete;
	private ImageView back;
	private String dirName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_show_image_activity);
		NativeImageLoader.getInstance().setFirst();
		list = getIntent().getStringArrayListExtra("data");
		dirName = getIntent().getStringExtra("dirName");
		// findViews must run after dirName is read, because it uses dirName for the title. It must
		// also run before the adapter is built, because the adapter takes mGridView and complete.
		findViews();
		adapter = new ChildAdapter(this, list, mGridView, handler, complete);
		mGridView.setAdapter(adapter);
		mGridView.setOnScrollListener(this);
		complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// 在本例中采用intent传递所选图片路径数组
				intent.putStringArrayListExtra("selectedpath", NativeImageLoader.mSelectList);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void findViews() {
		mGridView = (GridView) findViewById(R.id.child_grid);
		TopBar titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {
			@Override
			public void rightButtonOnClick() {
			}
			
			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});
		complete = titleBar.getRightTextView();
		titleBar.setTitle(dirName);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 当不滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 获取可视条目
			int start = mGridView.getFirstVisiblePosition();
			int end = mGridView.getLastVisiblePosition();
			// 判断界面显示的最后item的position是否大于总数据-1，如果大，就把尾页position赋值给它，否则会出现数组越界
			if (end >= mGridView.getCount()) {
				// For example, 20 items with a reported last position of 20 give end = 19.
				end = (mGridView.getCount() - 1);
			}
			NativeImageLoader.getInstance().unlock();
			NativeImageLoader.getInstance().setLoadLimit(start, end);
			break;
		// 当开始滑动时
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Touch scrolling and flinging both lock the loader; only SCROLL_STATE_IDLE unlocks
			// it.
			NativeImageLoader.getInstance().lock();
			break;
		// 视图已经滑动，用户手指离开后
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			NativeImageLoader.getInstance().lock();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void onCreateTitleBar() {
	}

	@Override
	protected void initEvents() {
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == -1 is handled, by showing a toast that names the limit
			// NativeImageLoader.allPicNum; other messages are ignored.
			if (msg.what == -1) {
				Toast.makeText(ShowImageActivity.this,
						"最多只能选择" + NativeImageLoader.allPicNum + "张图片",
						Toast.LENGTH_LONG).show();
			}
		}
		
	};
}
