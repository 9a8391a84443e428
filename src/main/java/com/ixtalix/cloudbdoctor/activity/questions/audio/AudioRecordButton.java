/*
 * Turns a button into press-and-hold voice capture. Pressing starts MediaRecorder writing an
 * AMR-NB file. Sliding out of the button switches to a cancel state, and lifting reports the file
 * path and duration to the listener. onTouchEvent drives everything. startRecord and stopRecord
 * share mRecorder, mRecordOk and mFilePath, and each startRecord must be followed by stopRecord so
 * the recorder is released. A failed or too-short recording has its file deleted and reports
 * nothing.
 */
package com.ixtalix.cloudbdoctor.activity.questions.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.pelvafen.utils.DensityUtil;
import com.pelvafen.utils.DirectoryUtil;

import java.io.File;
import java.util.UUID;

/**
 * 按住录音的按钮：松开结束并发送，上滑出按钮后松开取消
 */
public class AudioRecordButton extends Button {

	private static final int STATE_NORMAL = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_WANT_TO_CANCEL = 3;
	/** 上滑超过这个距离(dp)视为取消 */
	private static final int DISTANCE_Y_CANCEL = 50;

	/**
	 * Drives both the label text and, on release, whether onCancle or onFinished is called; it is
	 * reset to STATE_NORMAL after every up or cancel.
	 */
	private int mState = STATE_NORMAL;
	private MediaRecorder mRecorder;
	/**
	 * True only between a successful start and the next stopRecord; stopRecord clears it so a
	 * stale success cannot carry into the next press.
	 */
	private boolean mRecordOk;
	private String mFilePath;
	private long mStartTime;
	private AudioFinishRecorderListener mListener;

	public interface AudioFinishRecorderListener {
		void onFinished(float seconds, String filePath);

		void onCancle(float seconds, String filePath);
	}

	public AudioRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("按住 说话");
	}

	public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			changeState(STATE_RECORDING);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState != STATE_NORMAL) {
				changeState(wantToCancel(x, y) ? STATE_WANT_TO_CANCEL : STATE_RECORDING);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mState != STATE_NORMAL) {
				// Duration is measured from the time set in startRecord, e.g. pressing at 10000 ms
				// and lifting at 12500 ms gives 2.5 seconds.
				float seconds = (System.currentTimeMillis() - mStartTime) / 1000f;
				// stopRecord runs before the state check so the recorder is released in either
				// branch; a cancelled take is still reported through onCancle with its file kept,
				// leaving the file to the listener.
				boolean ok = stopRecord();
				if (ok && mListener != null) {
					if (mState == STATE_WANT_TO_CANCEL) {
						mListener.onCancle(seconds, mFilePath);
					} else {
						mListener.onFinished(seconds, mFilePath);
					}
				}
			}
			changeState(STATE_NORMAL);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A system-cancelled gesture stops and cleans up but never notifies the listener.
			stopRecord();
			changeState(STATE_NORMAL);
			break;
		}
		// Always returns true so the button keeps receiving MOVE and UP events for this gesture.
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * 手指上滑出按钮
	 */
	private boolean wantToCancel(int x, int y) {
		// Any horizontal exit counts as cancel; vertically the finger must pass 50 dp beyond the
		// top or bottom edge, converted to pixels by DensityUtil.
		if (x < 0 || x > getWidth()) {
			return true;
		}
		return y < -DensityUtil.dip2px(DISTANCE_Y_CANCEL) || y > getHeight() + DensityUtil.dip2px(DISTANCE_Y_CANCEL);
	}

	private void changeState(int state) {
		mState = state;
		switch (state) {
		case STATE_NORMAL:
			setText("按住 说话");
			break;
		case STATE_RECORDING:
			setText("松开 结束");
			break;
		case STATE_WANT_TO_CANCEL:
			setText("松开手指，取消发送");
			break;
		}
	}

	/**
	 * 开始录音，文件存放在根目录的amr文件夹
	 */
	private void startRecord() {
		File dir = new File(DirectoryUtil.getRootDirectory() + "amr");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		// A random UUID name gives each take its own file, so earlier recordings are never
		// overwritten.
		File file = new File(dir, UUID.randomUUID().toString() + ".amr");
		mFilePath = file.getAbsolutePath();
		// The start time is taken before prepare, so setup time is counted in the reported
		// seconds.
		mStartTime = System.currentTimeMillis();
		try {
			file.createNewFile();
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
			mRecordOk = true;
		} catch (Exception e) {
			// 没有录音设备等
			e.printStackTrace();
			mRecordOk = false;
			// Releasing here leaves mRecorder null, so stopRecord skips the stop call and only
			// deletes the file.
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * 结束录音
	 * 
	 * @return 是否录音成功
	 */
	private boolean stopRecord() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时stop会出错
				e.printStackTrace();
				mRecordOk = false;
			}
			// Release runs even when stop threw, so the microphone is always freed.
			mRecorder.release();
			mRecorder = null;
		}
		if (!mRecordOk) {
			new File(mFilePath).delete();
		}
		boolean ok = mRecordOk;
		mRecordOk = false;
		return ok;
	}
}
