/*
 * Plays a remote audio clip through one shared static MediaPlayer. playSound first releases any
 * current playback, downloads the file with DownloadFile, and only then prepares and starts the
 * player. mPlayId acts as a generation counter, so a download that finishes after a newer play or
 * release call is ignored.
 */
package com.ixtalix.cloudbdoctor.activity.questions.audio;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.ixtalix.cloudbdoctor.service.DownloadFile;

/**
 * 语音播放：先下载到本地，再用MediaPlayer播放
 */
public class MediaManager {

	private static MediaPlayer mPlayer;
	// 每次播放或释放加1，过时的下载结果不再播放
	private static int mPlayId;

	public interface DownloadErrorListener {
		void onError();
	}

	public static void playSound(String url, final OnCompletionListener completionListener,
			final DownloadErrorListener errorListener) {
		release();
		// Example: two quick taps get ids 2 and 4, because release also increments the counter;
		// when the first download ends, 2 != 4, so it neither plays nor reports an error.
		final int playId = ++mPlayId;
		DownloadFile download = new DownloadFile();
		download.setListener(new DownloadFile.OnDownloadListener() {
			@Override
			public void onSuccess(String localFilePath) {
				if (playId != mPlayId) {
					return;
				}
				try {
					mPlayer = new MediaPlayer();
					mPlayer.setOnCompletionListener(completionListener);
					mPlayer.setDataSource(localFilePath);
					mPlayer.prepare();
					mPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					release();
					if (errorListener != null) {
						errorListener.onError();
					}
				}
			}

			@Override
			public void onError() {
				if (playId == mPlayId && errorListener != null) {
					errorListener.onError();
				}
			}
		});
		download.down(url);
	}

	/**
	 * 停止并释放播放器
	 */
	public static void release() {
		mPlayId++;
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
