package com.ixtalix.cloudbdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;

/**
 * 首次启动的引导页，最后一页点“进入”打开咨询列表
 */
public class ActStartNavigation extends Activity {

	private static final int[] IMAGES = { R.drawable.img_welcome, R.drawable.tips_start, R.drawable.logo };
	private static final String[] TEXTS = { "欢迎使用云医生", "用文字、语音和图片回复患者的咨询",
			"设置出诊时间，随时查看收入账单" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ax_act_start_navigation);
		ViewPager pager = (ViewPager) findViewById(R.id.ax_nav_pager);
		pager.setAdapter(new NavAdapter());
	}

	class NavAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return IMAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(ActStartNavigation.this).inflate(
					R.layout.ax_item_start_navigation, container, false);
			((ImageView) view.findViewById(R.id.ax_nav_image)).setImageResource(IMAGES[position]);
			((TextView) view.findViewById(R.id.ax_nav_text)).setText(TEXTS[position]);
			Button btnEnter = (Button) view.findViewById(R.id.ax_btn_enter);
			// 只有最后一页有“进入”按钮
			if (position == IMAGES.length - 1) {
				btnEnter.setVisibility(View.VISIBLE);
				btnEnter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ActStartNavigation.this, QuestionList.class));
						finish();
					}
				});
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
