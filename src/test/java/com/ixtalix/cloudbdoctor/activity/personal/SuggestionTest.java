/*
 * Checks that the feedback screen refuses empty text with a toast and stays open. Filled text is
 * sent trimmed, with the doctor's user id, and then the screen closes.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.pelvafen.ui.TopBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SuggestionTest extends StubTestBase {

	@Test
	public void emptyIsRefusedAndTextReachesTheServer() throws Exception {
		login();
		Suggestion screen = Robolectric.buildActivity(Suggestion.class).setup().get();
		TopBar bar = screen.findViewById(R.id.titlebar);
		bar.getRightTextView().performClick();
		assertEquals("请填写反馈内容", latestToast());
		assertFalse(screen.isFinishing());

		// The leading and trailing spaces must be gone from the stored feedback, so the text is
		// trimmed before it is sent.
		LoginTest.type(screen, R.id.et_suggestion, "  希望增加夜间提醒  ");
		bar.getRightTextView().performClick();
		waitFor("sent", screen::isFinishing);
		assertEquals("感谢您的反馈", latestToast());
		JSONObject feedback = stubState().getJSONObject("result").getJSONArray("feedback").getJSONObject(0);
		assertEquals("希望增加夜间提醒", feedback.getString("content"));
		assertEquals("100001", feedback.getString("userId"));
	}
}
