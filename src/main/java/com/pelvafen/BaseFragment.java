/*
 * Base class for fragments with the same init hooks as BaseActivity. The dialog helpers call
 * BaseActivity's static showDialog and closeDialog, so a fragment and its activity share one
 * progress dialog.
 */
package com.pelvafen;

import android.app.Activity;
import android.app.Fragment;

/**
 * Fragment基类，与BaseActivity共用一个进度框
 */
public abstract class BaseFragment extends Fragment {

	protected abstract void initView();

	protected abstract void onCreateTitleBar();

	protected abstract void initEvents();

	public void showShortToast(String msg) {
		Activity activity = getActivity();
		// When the host is not a BaseActivity, or getActivity returns null, the toast is dropped
		// without notice.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showShortToast(msg);
		}
	}

	public void showUnClickableProcessDialog(Activity activity) {
		BaseActivity.showDialog(activity, null);
	}

	public static void closeProcessDialog() {
		BaseActivity.closeDialog();
	}
}
