/*
 * Keeps the shared progress dialog open when the Activity is destroyed, so it must be closed
 * elsewhere through closeProcessDialog.
 */
package com.pelvafen;

/**
 * 销毁时不关闭进度框的BaseActivity
 */
public abstract class BaseActivityDestroyNoCloseDialog extends BaseActivity {

	@Override
	protected boolean closeDialogOnDestroy() {
		return false;
	}
}
