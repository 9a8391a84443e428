/*
 * Base class for activities, with init hooks for subclasses, a toast shown under the title bar and
 * one app-wide progress dialog. The dialog is static and shared with BaseFragment: showDialog
 * always closes any current dialog before making a new one, so at most one exists. onDestroy
 * closes it unless a subclass overrides closeDialogOnDestroy to return false.
 */
package com.pelvafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity基类。子类在super.onCreate前后都会调用setContentView，所以这里不设置内容和窗口特性。
 */
public abstract class BaseActivity extends Activity {

	/** 全局唯一的进度框，BaseFragment也使用它 */
	private static ProgressDialog mProcessDialog;

	protected abstract void initView();

	protected abstract void onCreateTitleBar();

	protected abstract void initEvents();

	/**
	 * 短时间显示Toast消息，显示在标题栏下方
	 */
	public void showShortToast(String msg) {
		// The application context is used, so the toast does not hold this Activity. With a null
		// root the layout's own root params are not applied.
		View layout = LayoutInflater.from(App.getContext()).inflate(R.layout.toast_layout, null);
		((TextView) layout.findViewById(R.id.toast_text)).setText(msg);
		Toast toast = new Toast(App.getContext());
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		// getDimension returns pixels as a float, and the cast truncates it, so the toast sits
		// just below a title bar of that height.
		toast.setGravity(Gravity.TOP, 0,
				(int) App.getContext().getResources().getDimension(R.dimen.titlebarHeight));
		toast.show();
	}

	public void showShortToast(int resId) {
		showShortToast(getResources().getString(resId));
	}

	/**
	 * 显示用户无法取消的进度框
	 */
	public void showUnClickableProcessDialog(Context context) {
		showDialog(context, null);
	}

	public void showUnClickableProcessDialog(Context context, int message) {
		showDialog(context, context.getResources().getString(message));
	}

	public void closeProcessDialog() {
		closeDialog();
	}

	static void showDialog(Context context, String message) {
		// The previous dialog, which may belong to another Activity, is dismissed before the field
		// is replaced.
		closeDialog();
		mProcessDialog = new ProgressDialog(context);
		mProcessDialog.setCancelable(false);
		mProcessDialog.setCanceledOnTouchOutside(false);
		mProcessDialog.setMessage(message == null ? "请稍候…" : message);
		mProcessDialog.show();
	}

	static void closeDialog() {
		if (mProcessDialog != null) {
			if (mProcessDialog.isShowing()) {
				try {
					mProcessDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 所属窗口已经销毁
				}
			}
			// The field is cleared even when the dismiss threw, so the next showDialog starts
			// fresh.
			mProcessDialog = null;
		}
	}

	/** 销毁时是否关闭进度框 */
	protected boolean closeDialogOnDestroy() {
		return true;
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before super.onDestroy while the window may still be attached.
		if (closeDialogOnDestroy()) {
			closeDialog();
		}
		super.onDestroy();
	}
}
