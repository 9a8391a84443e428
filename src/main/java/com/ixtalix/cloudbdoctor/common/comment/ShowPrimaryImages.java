/*
 * Pages through the image paths passed in "selectedImgsPath", starting at "currentPosition", with
 * an "n/total" title, and lets the user delete the current image. Each deletion removes the path
 * from the local list and from NativeImageLoader's shared mSelectList, rebuilds the pager adapter
 * and sets RESULT_OK with the remaining paths as "selectedpath". When no paths remain, the
 * activity finishes.
 */
package com.ixtalix.cloudbdoctor.common.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.comment.adapter.MyPageAdapter;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShowPrimaryImages extends BaseActivity {

	TopBar titleBar;
	
	private List<String> selectedImgsPath;
	private ViewPager imageViewPager;
	private int currentPosition;
	private MyPageAdapter adapter;

	/**
	 * Returns the live list, so later deletions show through the returned reference.
	 */
	public List<String> getConfirmImgs() {
		return selectedImgsPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All setup runs before super.onCreate, which is called last, so the layout, title bar and
		// adapter already exist when the base class's onCreate runs.
		setContentView(R.layout.common_activity_photo);
		selectedImgsPath = getIntent().getStringArrayListExtra("selectedImgsPath");
		currentPosition = getIntent().getIntExtra("currentPosition", 0);
		findViews();
		titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setTitle(String.valueOf(currentPosition + 1) + "/" + String.valueOf(selectedImgsPath.size()));
		titleBar.setClickListener(new TopBar.ButtonClickListener() {
			
			@Override
			public void rightButtonOnClick() {
				final MyDialog d = new MyDialog(ShowPrimaryImages.this, "确定删除");
				d.show();
				d.setClickListener(new MyDialog.ClickListener() {
					
					@Override
					public void onButtonOk() {
						// Deleting the only remaining image clears both lists at once, and the now
						// empty list makes the activity finish below.
						if(selectedImgsPath.size() == 1) {
							NativeImageLoader.mSelectList.clear();
							selectedImgsPath.clear();
						} else {
							String str = selectedImgsPath.get(currentPosition);
							NativeImageLoader.mSelectList.remove(str);
							selectedImgsPath.remove(currentPosition);
							
							if(currentPosition == 0) {
								titleBar.setTitle(String.valueOf(currentPosition + 1) + "/" + String.valueOf(selectedImgsPath.size()));
							} else {
								// After a non-first image is removed, the title shows the old
								// index as the position: deleting index 2 of 3 gives "2/2".
								titleBar.setTitle(String.valueOf(currentPosition) + "/" + String.valueOf(selectedImgsPath.size()));
							}
						}
						
						adapter = new MyPageAdapter(ShowPrimaryImages.this, selectedImgsPath);
						imageViewPager.setAdapter(adapter);
						Intent intent = new Intent();
						// The cast holds because getStringArrayListExtra returns an ArrayList. The
						// result is set on every deletion, so leaving with the back button still
						// returns the shortened list.
						intent.putStringArrayListExtra("selectedpath", (ArrayList<String>) selectedImgsPath);
						setResult(RESULT_OK, intent);
						if(selectedImgsPath.size() != 0) {
							imageViewPager.setCurrentItem(currentPosition);
						} else {
							ShowPrimaryImages.this.finish();
						}
						d.dismiss();
					}
					
					@Override
					public void onButtonCancel() {
						d.dismiss();
					}
				});
			}
			
			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});

		adapter = new MyPageAdapter(this, selectedImgsPath);
		imageViewPager.setAdapter(adapter);
		imageViewPager.setCurrentItem(currentPosition);
		imageViewPager.setOnPageChangeListener(new ViewPagerChangeListener());

		imageViewPager.setEnabled(false);

		super.onCreate(savedInstanceState);
	}

	private void findViews() {
		imageViewPager = (ViewPager) findViewById(R.id.viewpager);
	}

	class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// currentPosition is updated while dragging as well as on selection, so a delete acts
			// on the page the last callback reported.
			currentPosition = position;
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			titleBar.setTitle(String.valueOf(position + 1) + "/" + String.valueOf(selectedImgsPath.size()));
		}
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
}
