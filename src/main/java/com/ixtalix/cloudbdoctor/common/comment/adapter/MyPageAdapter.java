/*
 * Shows full-screen previews of local images for a ViewPager, one page per path in the list. Each
 * page is a fresh ImageView that decodes its file on demand, scaled down to the screen size by
 * NativeImageLoader.decodeBitmap, and the page is removed again when the pager lets it go.
 */
package com.ixtalix.cloudbdoctor.common.comment.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;

import java.util.List;

/**
 * 已选本地图片的预览页
 */
public class MyPageAdapter extends PagerAdapter {

	private Context mContext;
	private List<String> mList;

	public MyPageAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages, so instantiateItem is never asked for a position in that
		// case.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object that instantiateItem returns is the page's ImageView itself, so matching is
		// plain identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page builds a new view and does no reuse, so a file is decoded each time its page
		// is instantiated.
		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 按屏幕大小缩小解码
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// The decode runs here on the calling thread, and a file that can't be read yields null,
		// which leaves the page blank.
		iv.setImageBitmap(NativeImageLoader.decodeBitmap(mList.get(position), dm.widthPixels,
				dm.heightPixels));
		container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the ImageView returned by instantiateItem, so removing it undoes the
		// addView above.
		container.removeView((View) object);
	}
}
