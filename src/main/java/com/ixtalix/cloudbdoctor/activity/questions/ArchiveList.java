/*
 * Lists the reports passed in through the Intent extra "archiveList" in an AutoListView with
 * refresh and load-more turned off. Tapping a report opens Conclution. Each row's text views
 * supply the report id, exam user id and time, which become the next screen's extras.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.AutoListView;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.adapter.ArchiveAdapter;

import java.util.List;

/**
 * 功能：报告列表
 */
public class ArchiveList extends BaseActivity {
	private AutoListView mListView;
	private ArchiveAdapter mAdapter;
	private List<Object> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 报告列表
		setContentView(R.layout.activity_archive_list);
		// 初始化各组件
		initView();
		// 顶部条监听
		onCreateTitleBar();
		// 按钮点击事件
		initEvents();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		// The extra is only cast, not checked. If it is absent, no adapter is set and the list
		// stays empty.
		mList = (List<Object>) getIntent().getSerializableExtra("archiveList");
		mListView = (AutoListView) findViewById(R.id.list_view);
		mListView.setLoadEnable(false);
		mListView.setRefreshEnable(false);
		if (mList != null) {
			mAdapter = new ArchiveAdapter(getApplicationContext(), mList, mListView);
			mListView.setAdapter(mAdapter);
		}

	}

	// 顶部条监听
	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {

			}

			@Override
			public void leftButtonOnClick() {
				ArchiveList.this.finish();

			}

		});
	}

	// 按钮点击事件
	@Override
	protected void initEvents() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ArchiveList.this, Conclution.class);
				// 获取idRow
				TextView idtv = (TextView) view.findViewById(R.id.archive_item_id);
				// Rows without archive_item_id are skipped. All other rows must also contain
				// exam_user_id and archive_item_time views.
				if (idtv != null) {
					TextView timetv = (TextView) view.findViewById(R.id.archive_item_time);
					//获取检查人员ID
					TextView examUserId = (TextView) view.findViewById(R.id.exam_user_id);
					String userIdStr = examUserId.getText().toString();
					if (idtv != null && idtv.getText() != null) {
                        String idstr = idtv.getText().toString();
						i.putExtra("idRow", idstr);
						i.putExtra("examUserId", userIdStr);
						String time = timetv.getText().toString();
						// Only the first four characters of the time text are passed as "year",
						// and only when the text is longer than four characters. Otherwise no year
						// extra is sent.
						if (time != null && time.length() > 4) {
							i.putExtra("year", time.substring(0, 4));
						}
						startActivity(i);
					}
				}

			}

		});
	}

}
