/*
 * Title-less dialog offering fixed reasons for returning or ending a consultation. The two preset
 * buttons pass their own label as the reason, the other button passes whatever was typed in
 * et_other, and cancel is forwarded to the listener. The supplied layout must contain every view
 * id looked up here, or the constructor throws on a null view.
 */
package com.ixtalix.cloudbdoctor.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;

/**
 * 退回/结束咨询时选择原因的对话框
 */
public class ConsultBackDialog extends Dialog {

	/**
	 * May stay null; clicks are then ignored, except cancel, which dismisses the dialog.
	 */
	private ConsultClickListener mListener;

	public interface ConsultClickListener {
		void onNoTime(String reason);

		void onNotGood(String reason);

		void onOther(String reason);

		void onCancel();
	}

	/**
	 * @param activity
	 * @param message 提示文字
	 * @param layout R.layout.dialog_consult_back 或 R.layout.dialog_consult_over
	 */
	public ConsultBackDialog(Activity activity, String message, int layout) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		TextView tvMessage = (TextView) findViewById(R.id.tv_message);
		tvMessage.setText(message);
		final Button btnNoTime = (Button) findViewById(R.id.btn_no_time);
		final Button btnNotGood = (Button) findViewById(R.id.btn_not_good);
		Button btnOther = (Button) findViewById(R.id.btn_other);
		final EditText etOther = (EditText) findViewById(R.id.et_other);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);

		// 调用方先show()再设置监听，所以点击时才取监听
		btnNoTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The reason sent is the button's displayed text, so changing the label in the
					// layout changes what the listener receives.
					mListener.onNoTime(btnNoTime.getText().toString());
				}
			}
		});
		btnNotGood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onNotGood(btnNotGood.getText().toString());
				}
			}
		});
		btnOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The typed text is passed as-is and may be empty.
					mListener.onOther(etOther.getText().toString());
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// When a listener is set, the dialog does not dismiss itself on cancel; the
					// listener must do it.
					mListener.onCancel();
				} else {
					dismiss();
				}
			}
		});
	}

	public void setClickListener(ConsultClickListener listener) {
		mListener = listener;
	}
}
