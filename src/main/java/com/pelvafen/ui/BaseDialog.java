/*
 * A Dialog whose content is the given view. The no-title feature is requested before
 * setContentView, because a window feature can't be requested after content has been added.
 */
package com.pelvafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 无标题的对话框，内容为传入的View
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, View view) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
	}
}
