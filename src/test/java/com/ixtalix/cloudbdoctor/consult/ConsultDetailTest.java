/*
 * Drives AskDetail for consultations after login and checks the question card, the patient's
 * archives, the countdown, chat paging, replying by text and ending a consultation with a reason.
 * Setup messages go through stub before login. Where a screen action changes data, consult(id)
 * then reads the consultation back from the server to confirm it. Chat records arrive after setup,
 * so those checks poll with waitFor instead of asserting at once.
 */
package com.ixtalix.cloudbdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetail;
import com.ixtalix.cloudbdoctor.common.ConsultBackDialog;
import com.pelvafen.ui.TopBar;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4, jobs 3, 4 and 10: a consultation's detail, replying by text, ending it. */
public class ConsultDetailTest extends ConsultTestBase {

	@Test
	public void detailShowsCardChatArchivesTimeAndOlderRecords() throws Exception {
		// Eleven extra patient messages, p1 to p11, give 3003 more records than the first load
		// shows, so paging can be tested.
		for (int i = 1; i <= 11; i++) {
			stub("POST", "/stub/patient/ask", "consultId=3003&content=p" + i);
		}
		login();
		AskDetail detail = openDetail(1, "3003");
		View root = root(detail);
		assertEquals("甲状腺结节复查", text(root, R.id.tv_title));
		assertEquals("去年发现甲状腺结节3类，今年复查变大了一点，附B超图。", text(root, R.id.tv_content));
		// Collapsing hides the card and shows its title in the collapsed bar; tapping ll_consult
		// swaps back.
		root.findViewById(R.id.btn_collapse).performClick();
		assertFalse(shown(root, R.id.ll_card));
		assertEquals("甲状腺结节复查", text(root, R.id.tv_collpse_title));
		root.findViewById(R.id.ll_consult).performClick();
		assertTrue(shown(root, R.id.ll_card) && !shown(root, R.id.ll_consult));

		// the patient's archives, with sex and age
		assertTrue(shown(root, R.id.ll_list));
		assertEquals("女", text(root, R.id.tv_sex));
		assertEquals("38岁", text(root, R.id.tv_age));
		ListView archives = detail.findViewById(R.id.archive_list);
		assertEquals("503", text(rows(archives, R.id.archive_item_id).get(0), R.id.archive_item_id));

		// paid 10 minutes ago with an hour allowed: about 50 minutes left
		assertTrue(shown(root, R.id.ll_over) && !shown(root, R.id.btn_waiting));
		// The text is also the failure message; allowing 49 or 50 minutes covers a minute turning
		// over while the test runs.
		assertTrue(text(root, R.id.tv_leftTime), text(root, R.id.tv_leftTime).matches("(49|50):\\d+"));
		assertEquals("终止", ((TopBar) root.findViewById(R.id.titlebar)).getRightTextView().getText().toString());

		// the newest ten records; the question went to the card
		ListView chat = detail.findViewById(R.id.list_view);
		waitFor("ten records", () -> chat.getAdapter().getCount() == 12);
		// Scrolling far past the end brings the newest record, p11, into view.
		chat.scrollListBy(100000);
		waitFor("the last record", () -> chat(detail).contains("Q:p11"));
		// Pulling down loads older records, raising the count from 12 to 16. The list then stays
		// at position 5 rather than jumping to the top.
		pullDown(chat);
		waitFor("older records", () -> chat.getAdapter().getCount() == 16);
		waitFor("the place kept", () -> chat.getFirstVisiblePosition() == 5);
		chat.scrollListBy(-100000);
		// The oldest rows come first after scrolling to the top; the third, whose content is 6",
		// is the row checked below.
		waitFor("the first records", () -> chat(detail).size() > 3 && chat(detail).subList(0, 4).equals(Arrays.asList(
				"A:结节大小变化不大，建议半年后复查B超，并查甲功三项。", "Q:好的，甲功需要空腹抽血吗？", "Q:6\"", "Q:p1")));
		// The third question row must show badge_view_left.
		View voice = rows(chat, R.id.ll_question).get(2);
		assertTrue(shown(voice, R.id.badge_view_left));

		// unpaid: waiting for payment, no countdown and nothing to end
		AskDetail unpaid = openDetail(1, "3004");
		assertTrue(shown(root(unpaid), R.id.btn_waiting) && !shown(root(unpaid), R.id.ll_over));
		assertEquals("", ((TopBar) unpaid.findViewById(R.id.titlebar)).getRightTextView().getText().toString());
		assertEquals(Arrays.asList("A:请先量一下血压和血糖，把结果发给我。", "Q:血压138/88，空腹血糖5.6。"), chat(unpaid));

		// opened with only the consultation's id, as a chat row opens it
		AskDetail byId = Robolectric.buildActivity(AskDetail.class, new Intent().putExtra("consultId", "3004")).setup().get();
		waitFor("the chat, waiting for payment", () -> chat(byId).equals(chat(unpaid)) && shown(root(byId), R.id.btn_waiting));
		assertFalse(shown(root(byId), R.id.ll_over));
	}

	@Test
	public void replyByTextReachesChatAndServer() throws Exception {
		login();
		AskDetail detail = openDetail(0, "3001");
		View root = root(detail);
		// With the field empty the photo button shows; any text swaps it for the send button.
		assertTrue(!shown(root, R.id.btn_ask_again) && shown(root, R.id.photo));
		EditText field = detail.findViewById(R.id.et_content);
		field.setText("不用吃药，3个月后复查 B超");
		assertTrue(shown(root, R.id.btn_ask_again) && !shown(root, R.id.photo));
		// a zone in which it is now 14:xx, so that a 12-hour clock would show 02:xx
		TimeZone zone = TimeZone.getDefault();
		// Hours since the epoch modulo 24 give the current UTC hour h, and GMT(14 - h) makes local
		// time 14:xx. For example, at 09:30 UTC the offset is +05 and local time is 14:30; at
		// 23:10 UTC it is -09. The range -09 to +14 stays within valid offsets, and %+03d always
		// writes a sign and two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - System.currentTimeMillis() / 3600000 % 24)));
		try {
			root.findViewById(R.id.btn_ask_again).performClick();
			waitFor("the reply in the chat", () -> chat(detail).equals(Arrays.asList("A:不用吃药，3个月后复查 B超")));
		} finally {
			// Restored in finally so the shifted zone never leaks into later tests, even when
			// waitFor fails.
			TimeZone.setDefault(zone);
		}
		String sent = text(rows(detail.findViewById(R.id.list_view), R.id.ll_question).get(0), R.id.answer_date);
		// 14 or 15 allows for the hour turning mid-test; a 12-hour clock would give 02 or 03 and
		// fail.
		assertTrue(sent, sent.matches("\\d\\d月\\d\\d日 1[45]:\\d\\d"));
		assertEquals("", field.getText().toString());
		assertFalse(shown(root, R.id.btn_ask_again));

		// The server's copy must end with the reply as a type-2 record, and the consultation's
		// status must be 2.
		JSONObject c = consult(3001);
		JSONArray records = c.getJSONArray("records");
		JSONObject last = records.getJSONObject(records.length() - 1);
		assertEquals(2, last.getInt("type"));
		assertEquals("不用吃药，3个月后复查 B超", last.getString("content"));
		assertEquals(2, c.getInt("status"));
	}

	@Test
	public void endingAConsultationAsksWhyAndTerminatesIt() throws Exception {
		login();
		AskDetail detail = openDetail(1, "3003");
		TextView end = ((TopBar) detail.findViewById(R.id.titlebar)).getRightTextView();
		// The end button opens ConsultBackDialog with its reasons; cancelling closes it and leaves
		// the detail open.
		end.performClick();
		ConsultBackDialog dialog = (ConsultBackDialog) ShadowDialog.getLatestDialog();
		View view = dialog.getWindow().getDecorView();
		assertEquals("请选择结束咨询的原因", text(view, R.id.tv_message));
		assertEquals("问题已解答", text(view, R.id.btn_no_time));
		assertEquals("患者长时间未回复", text(view, R.id.btn_not_good));
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing() || detail.isFinishing());

		end.performClick();
		((ConsultBackDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_not_good).performClick();
		// Choosing a reason finishes the detail; the server then holds status 3, with the chosen
		// button's label as endReason.
		waitFor("the detail closes", detail::isFinishing);
		assertEquals("结束成功", latestToast());
		JSONObject c = consult(3003);
		assertEquals(3, c.getInt("status"));
		assertEquals("患者长时间未回复", c.getString("endReason"));
	}
}
