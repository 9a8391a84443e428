/*
 * Shows the first-launch guide screen; tapping the enter button opens QuestionList and closes this
 * screen.
 */
package com.ixtalix.cloudbdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;

/**
 * 首次启动的引导页，点“进入”打开咨询列表
 */
public class ActStartNavigation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start_navigation);
		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActStartNavigation.this, QuestionList.class));
				// Finishing here means Back from the question list leaves the app instead of
				// returning to the guide.
				finish();
			}
		});
	}
}
