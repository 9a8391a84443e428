/*
 * Shows a text box for user feedback. The title bar's right button sends the trimmed text through
 * UserService and closes the screen once the submission succeeds, while the left button just
 * closes it. Empty input is stopped before any request with a toast, and focus returns to the box.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.os.Bundle;
import android.widget.EditText;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;

/**
 * 
 * @Description 意见反馈界面
 */
public class Suggestion extends BaseActivity {

	private EditText mEtSuggestion;
	private UserService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		initView();
		onCreateTitleBar();
		initEvents();
	}

	@Override
	protected void initView() {
		mService = new UserService();
		mEtSuggestion = (EditText) findViewById(R.id.et_suggestion);
	}

	@Override
	protected void onCreateTitleBar() {
		TopBar bar = (TopBar) findViewById(R.id.titlebar);
		bar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {
				// Trimming makes input of only spaces count as empty, so isValidate rejects it.
				final String suggestion = mEtSuggestion.getText().toString().trim();
				if (isValidate(suggestion)) {
					// The listener is set before submitSuggestion so the result goes to this
					// callback. On error the screen stays open so the user can retry.
					mService.setResultListener(new OnResultListener() {

						@Override
						public void onSuccess(Object obj) {
							// The toast is shown after finish() is called. The request has already
							// succeeded at this point.
							finish();
							showShortToast(R.string.suggestion_success);
						}

						@Override
						public void onError(String message) {
							showShortToast(message);
						}
					});
					mService.submitSuggestion(suggestion);
				}
			}

			@Override
			public void leftButtonOnClick() {
				finish();
			}
		});
	}

	@Override
	protected void initEvents() {
		// do nothing
	}

	/**
	 * Returns true only for non-empty text. Otherwise it shows the "not null" toast and moves
	 * focus back to the input, so the user sees where to type.
	 */
	private boolean isValidate(String suggestion) {
		boolean result = false;
		if (suggestion == null || suggestion.equals("")) {
			showShortToast(R.string.suggestion_not_null);
			mEtSuggestion.requestFocus();
		} else {
			result = true;
		}
		return result;
	}
}
