/*
 * A confirm dialog with a message and OK and Cancel buttons. Both buttons look up the listener
 * when clicked. Without one they just dismiss, and with one the listener alone decides, so it must
 * dismiss the dialog itself.
 */
package com.pelvafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvafen.R;

/**
 * 提示对话框：信息 + 确定/取消
 */
public class MyDialog extends Dialog {

	public interface ClickListener {
		void onButtonOk();

		void onButtonCancel();
	}

	private ClickListener mClickListener;

	public MyDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_my);
		// The window gets a ColorDrawable background in place of the platform dialog background.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		((TextView) findViewById(R.id.tv_message)).setText(message);
		// 调用方先show再设置监听，所以点击时再取监听
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A set listener replaces the default dismiss entirely.
				if (mClickListener != null) {
					mClickListener.onButtonOk();
				} else {
					dismiss();
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					mClickListener.onButtonCancel();
				} else {
					dismiss();
				}
			}
		});
	}

	public void setClickListener(ClickListener clickListener) {
		mClickListener = clickListener;
	}
}
