/*
 * Loads local thumbnails for a scrolling grid: loadNativeImage checks the cache, then either
 * decodes at once on a two-thread pool or, while lock() is in force, parks the request in
 * mWaiting. When scrolling stops the caller calls unlock() and setLoadLimit with the visible
 * range, which starts only the parked requests inside it. Decoded bitmaps are cached by path, and
 * the result is posted to the main thread, where it is shown only if the view's tag still holds
 * that path. The static selection list and limit are shared state for the picking screens.
 */
package com.ixtalix.cloudbdoctor.common.comment.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片缩略图加载：线程池解码，内存缓存，主线程显示。
 * 网格滚动时lock()暂停，停下后unlock()+setLoadLimit()加载可见范围。
 */
public class NativeImageLoader {

	/** 已选图片路径（选图、预览、提问详情共用） */
	public static ArrayList<String> mSelectList = new ArrayList<String>();
	/** 最多可选图片数 */
	public static int allPicNum = 4;

	/** 缩略图边长（像素） */
	private static final int THUMB_SIZE = 200;

	/**
	 * Created eagerly, so every caller of getInstance shares one cache, pool and waiting map.
	 */
	private static NativeImageLoader mInstance = new NativeImageLoader();

	/**
	 * Sized in kilobytes: a bitmap counts as rowBytes times height divided by 1024, against a
	 * budget of one eighth of the heap limit.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Two worker threads, so at most two thumbnails decode at the same time and the rest wait in
	 * the pool's queue.
	 */
	private ExecutorService mPool = Executors.newFixedThreadPool(2);
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mLock = false;
	// 滚动中待加载的图片：ImageView -> 位置（路径在ImageView的tag里）
	private Map<ImageView, Integer> mWaiting = new HashMap<ImageView, Integer>();

	private NativeImageLoader() {
		// Example: a 64 MB heap limit gives 65536 KB / 8 = 8192 KB of cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Example: a 500x375 ARGB_8888 bitmap has 2000-byte rows, so it counts as 2000 *
				// 375 / 1024 = 732 KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static NativeImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * 新的网格：不等滚动，直接加载第一屏
	 */
	public void setFirst() {
		// Dropping parked requests from an earlier grid keeps setLoadLimit from starting loads for
		// views that no longer belong to the current one.
		mLock = false;
		mWaiting.clear();
	}

	public void lock() {
		mLock = true;
	}

	public void unlock() {
		mLock = false;
	}

	/**
	 * 加载可见范围 [start, end] 内等待中的图片，其余丢弃
	 */
	public void setLoadLimit(int start, int end) {
		// Every entry is removed whether or not it loads, so the map is empty after each call.
		// Example: parked positions 3, 12 and 20 with range [10, 19] load only 12, and the other
		// two stay blank until their rows are bound again.
		Iterator<Map.Entry<ImageView, Integer>> it = mWaiting.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ImageView, Integer> e = it.next();
			int position = e.getValue();
			if (position >= start && position <= end) {
				ImageView view = e.getKey();
				load((String) view.getTag(), view);
			}
			// The iterator's remove is the only safe way to drop entries while walking the map.
			it.remove();
		}
	}

	/**
	 * 显示本地图片的缩略图
	 * 
	 * @param position 在网格中的位置
	 * @param path 本地路径
	 * @param view 显示的控件（其tag被设为path）
	 */
	public void loadNativeImage(int position, String path, ImageView view) {
		// The tag is set first so that any decode still running for this view's earlier path finds
		// a mismatch and does not overwrite it.
		view.setTag(path);
		// A recycled view may still be parked under its old position, and this clears that entry
		// before the new request is handled.
		mWaiting.remove(view);
		Bitmap bitmap = mMemoryCache.get(path);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		// This clears the picture a recycled view still shows from its previous path while the new
		// one is loading.
		view.setImageBitmap(null);
		if (mLock) {
			mWaiting.put(view, position);
		} else {
			load(path, view);
		}
	}

	/**
	 * The decode and the cache write run on a pool thread. Only the final setImageBitmap is posted
	 * to the main looper, since views may only be touched there.
	 */
	private void load(final String path, final ImageView view) {
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				// A null result is not cached, so a later call for the same path tries the decode
				// again.
				final Bitmap bitmap = decodeBitmap(path, THUMB_SIZE, THUMB_SIZE);
				if (bitmap == null) {
					return;
				}
				// Caching happens even when the view has since been reused, so the next request
				// for this path is served from memory.
				mMemoryCache.put(path, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 控件已被复用给别的图片时不显示
						if (path.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * 按目标尺寸缩小解码本地图片，读不出时返回null
	 */
	public static Bitmap decodeBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample only doubles while both halved sides stay at least the target. Example: a
		// 4000x3000 file with a 200x200 target goes 1, 2, 4, 8 and stops because 3000/16 = 187 <
		// 200, giving 500x375.
		int sample = 1;
		if (width > 0 && height > 0) {
			// A zero or negative target skips the loop and decodes at full size. An unreadable
			// file leaves the sample at 1.
			while (options.outWidth / (sample * 2) >= width
					&& options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// Here the real decode runs, with the bounds flag cleared. It returns null when the file
		// can't be decoded.
		return BitmapFactory.decodeFile(path, options);
	}
}
