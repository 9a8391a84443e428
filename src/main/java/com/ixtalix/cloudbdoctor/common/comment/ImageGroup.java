/*
 * Lists the device's photo folders as a grid. A background thread queries MediaStore for every
 * image path, newest first, and groups the paths by parent folder. It hands the map to mHandler on
 * the main thread, which fills mNames and mPaths and refreshes the adapter. Tapping a folder opens
 * ShowImageActivity with that folder's paths. When it returns RESULT_OK, the result intent is
 * passed straight back to this screen's caller. The progress dialog opened before the scan is
 * closed by the handler.
 */
package com.ixtalix.cloudbdoctor.common.comment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 手机相册列表：按文件夹分组，选中后进入ShowImageActivity选图
 */
public class ImageGroup extends BaseActivity {

	private static final int REQ_SHOW_IMAGE = 0x0120;

	private GridView mGridView;
	private TextView mTvEmpty;
	// 文件夹名（与mPaths一一对应）
	private List<String> mNames = new ArrayList<String>();
	// 每个文件夹的图片路径
	private List<ArrayList<String>> mPaths = new ArrayList<ArrayList<String>>();
	private GroupAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_group);
		initView();
		onCreateTitleBar();
		initEvents();
		loadImages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NativeImageLoader.getInstance().setFirst();
	}

	@Override
	protected void initView() {
		mGridView = (GridView) findViewById(R.id.group_grid);
		mTvEmpty = (TextView) findViewById(R.id.tv_empty);
		mAdapter = new GroupAdapter();
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onCreateTitleBar() {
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
	}

	@Override
	protected void initEvents() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageGroup.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("data", mPaths.get(position));
				intent.putExtra("dirName", mNames.get(position));
				startActivityForResult(intent, REQ_SHOW_IMAGE);
			}
		});
	}

	/**
	 * 后台扫描媒体库中的图片
	 */
	private void loadImages() {
		showUnClickableProcessDialog(this);
		new Thread() {
			public void run() {
				// LinkedHashMap keeps folders in the order their first image appears, so with the
				// date-descending query the folder holding the newest image comes first.
				final LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_MODIFIED + " desc");
					while (cursor != null && cursor.moveToNext()) {
						String path = cursor.getString(0);
						// Rows without a file path are skipped; an image with no parent folder is
						// grouped under the empty key.
						if (path == null) {
							continue;
						}
						File parent = new File(path).getParentFile();
						String dir = parent == null ? "" : parent.getAbsolutePath();
						ArrayList<String> list = groups.get(dir);
						if (list == null) {
							list = new ArrayList<String>();
							groups.put(dir, list);
						}
						list.add(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// The map is read only on the main thread after this message, so the worker never
				// touches mNames or mPaths directly.
				Message msg = mHandler.obtainMessage(0, groups);
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The handler is created on the main thread together with the activity, so handleMessage runs
	 * there and may update views.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			closeProcessDialog();
			LinkedHashMap<String, ArrayList<String>> groups = (LinkedHashMap<String, ArrayList<String>>) msg.obj;
			mNames.clear();
			mPaths.clear();
			// 按文件夹分组，显示文件夹名
			for (String dir : groups.keySet()) {
				// Only the last path segment is shown, so two folders with the same name in
				// different places appear as separate cells with equal labels.
				mNames.add(new File(dir).getName());
				mPaths.add(groups.get(dir));
			}
			mAdapter.notifyDataSetChanged();
			// The empty label shows when no folder was found, including when the query failed.
			mTvEmpty.setVisibility(mNames.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选好图片后直接回到提问详情
		if (requestCode == REQ_SHOW_IMAGE && resultCode == RESULT_OK) {
			// Forwarding data unchanged means the selection made in ShowImageActivity reaches the
			// original caller as if this screen had produced it.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageGroup.this).inflate(
						R.layout.gride_item_image_group, parent, false);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_pic);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			List<String> paths = mPaths.get(position);
			tvName.setText(mNames.get(position));
			tvCount.setText(paths.size() + "张");
			// 第一张图片作为封面
			NativeImageLoader.getInstance().loadNativeImage(position, paths.get(0), iv);
			return convertView;
		}
	}
}
