/*
 * Full-screen viewer for a list of MPicture entries passed in the intent. Each page is a
 * DragImageView that ImageManager loads from a fixed server prefix plus the picture path, and a
 * counter shows the current page out of the total. The pager adapter tells BaseViewPager which
 * page is current so the pager can choose between paging and panning. Tapping any image closes the
 * viewer.
 */
package com.ixtalix.cloudbdoctor.common;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ImageManager;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.comment.BaseViewPager;
import com.ixtalix.cloudbdoctor.model.MPicture;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看网络图片：左右翻页，双指缩放，点击关闭
 */
public class ActImageShow extends BaseActivity {

	private BaseViewPager mViewPager;
	private TextView mTvIndex;
	private List<Object> mList;
	private int mCurrentPosition;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_show);
		// The pictureList extra must hold MPicture items, because instantiateItem casts each one;
		// a missing extra becomes an empty list so getCount and the counter still work.
		mList = (List<Object>) getIntent().getSerializableExtra("pictureList");
		if (mList == null) {
			mList = new ArrayList<Object>();
		}
		// The start page defaults to 0, and showIndex turns it into a 1-based label, e.g. position
		// 2 of 5 pictures shows 3/5.
		mCurrentPosition = getIntent().getIntExtra("currentPosition", 0);
		initView();
		onCreateTitleBar();
		initEvents();
	}

	@Override
	protected void initView() {
		mViewPager = (BaseViewPager) findViewById(R.id.viewpager);
		mTvIndex = (TextView) findViewById(R.id.tv_index);
		// The adapter is set before setCurrentItem, otherwise the pager would have no pages to
		// jump to.
		mViewPager.setAdapter(new ImageAdapter());
		mViewPager.setCurrentItem(mCurrentPosition);
		showIndex(mCurrentPosition);
	}

	@Override
	protected void onCreateTitleBar() {
	}

	@Override
	protected void initEvents() {
		// This is registered after initView, so the initial label is set there and not by this
		// listener.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
	}

	private void showIndex(int position) {
		mTvIndex.setText((position + 1) + "/" + mList.size());
	}

	class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			DragImageView view = new DragImageView(ActImageShow.this);
			MPicture pic = (MPicture) mList.get(position);
			ImageManager.load("http://203.0.113.10:8084" + pic.path, view);
			// 点击图片关闭
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are built fresh in instantiateItem, so destroying a page only detaches its
			// view.
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// 当前显示的图片，BaseViewPager据此判断能否翻页
			mViewPager.mCurrentView = (DragImageView) object;
		}
	}
}
