/*
 * Exercises QuestionList's three tabs, their rows, buttons, badges and counts, paging with
 * pull-to-refresh, and handing a waiting consultation back through ConsultBackDialog. Lists fill
 * after setup, so each check polls ids(list), a comma-joined string of row ids in display order.
 * Tests that add data call stub before login or before a reload. Changes the screen makes are
 * confirmed on the server through consult(id).
 */
package com.ixtalix.cloudbdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.adapter.AskAdapter;
import com.ixtalix.cloudbdoctor.common.ConsultBackDialog;
import com.ixtalix.cloudbdoctor.model.MAsk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4, jobs 1 and 2: the three consultation lists, paging, and handing a consultation back. */
public class ConsultListTest extends ConsultTestBase {

	@Test
	public void tabsShowTheirRowsButtonsBadgesAndCounts() throws Exception {
		login();
		QuestionList list = openList(0);
		View root = root(list);
		// The waiting tab lists 3002 before 3001, and the header counts two people waiting.
		waitFor("waiting rows", () -> ids(list).equals("3002,3001"));
		assertEquals("当前您的队列中有2人等待", text(root, R.id.tv_list_num));
		View row = row(list, "3001");
		assertEquals("体检发现脂肪肝需要治疗吗", text(row, R.id.ask_item_title));
		assertEquals("已回复0次", text(row, R.id.tv_answer_count));
		// Both times use a yyyy-MM-dd HH:mm form; the latest-update time carries a prefix.
		assertTrue(text(row, R.id.tv_latest_time).matches("最后更新：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(text(row, R.id.tv_create_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// A waiting row shows its unread badge plus both the accept button and the hand-back
		// button.
		assertTrue(shown(row, R.id.badge_view));
		assertEquals("接诊", text(row, R.id.btn_ask_again));
		assertTrue(shown(row, R.id.btn_ask_again) && shown(row, R.id.btn_over));

		root.findViewById(R.id.ll_dealing).performClick();
		waitFor("in-progress rows", () -> ids(list).equals("3003,3004"));
		// ll_sum shows 1, matching the single unread row, 3003.
		assertTrue(shown(root, R.id.ll_sum));
		assertEquals("1", text(root, R.id.tv_sum));
		assertTrue(shown(row(list, "3003"), R.id.badge_view));
		assertFalse(shown(row(list, "3004"), R.id.badge_view));
		assertEquals("已回复1次", text(row(list, "3003"), R.id.tv_answer_count));
		assertEquals("回复", text(row(list, "3004"), R.id.btn_ask_again));
		// 3004 gets the reply label but no hand-back button.
		assertFalse(shown(row(list, "3004"), R.id.btn_over));

		root.findViewById(R.id.ll_over).performClick();
		waitFor("ended rows", () -> ids(list).equals("3005"));
		// Ended rows offer neither button, and the tab images switch to the ended tab.
		assertFalse(shown(row(list, "3005"), R.id.btn_ask_again) || shown(row(list, "3005"), R.id.btn_over));
		assertTrue(shown(root, R.id.img_over) && !shown(root, R.id.img_waiting));

		// an unpaid consultation without a title, drawn in the row a paid one had
		List<MAsk> asks = new ArrayList<>();
		// The JSON uses unquoted keys and single quotes, which org.json's parser accepts.
		asks.add(MAsk.fromJson(new JSONObject("{id:2,title:'t',type:1,ispaid:true,isRead:true}")));
		asks.add(MAsk.fromJson(new JSONObject("{id:1,title:'',type:1,ispaid:false,isRead:true}")));
		ListView lv = list.findViewById(R.id.list_view);
		AskAdapter adapter = new AskAdapter(list, asks, lv, 1);
		// Position 1 reuses the view built for the paid row at position 0, so everything set for
		// paid rows must be reset. The empty title falls back to the placeholder, and the reply
		// button's ALIGN_PARENT_RIGHT rule must be cleared to 0.
		View plain = adapter.getView(1, adapter.getView(0, null, lv), lv);
		assertEquals("无标题", text(plain, R.id.ask_item_title));
		RelativeLayout.LayoutParams reply = (RelativeLayout.LayoutParams) plain.findViewById(R.id.btn_ask_again).getLayoutParams();
		assertEquals(0, reply.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}

	@Test
	public void aListUnderAnotherKeepsItsOwnTab() throws Exception {
		login();
		// This list is opened on tab 1 through the selection extra, before a second list opens on
		// tab 0 above it.
		ActivityController<QuestionList> dealing = Robolectric.buildActivity(QuestionList.class,
				new Intent().putExtra("selection", 1)).setup();
		waitFor("in-progress rows", () -> ids(dealing.get()).equals("3003,3004"));
		QuestionList waiting = openList(0); // a notification opens the waiting tab on top
		waitFor("waiting rows", () -> ids(waiting).equals("3002,3001"));

		// A new patient message on 3004 arrives while the in-progress list is covered.
		stub("POST", "/stub/patient/ask", "consultId=3004&content=x");
		dealing.pause().resume(); // back to the list below, which reloads its own tab
		// The resumed list must reload tab 1, not the tab opened last, so 3004 comes back unread
		// and first.
		waitFor("3004 unread", () -> row(dealing.get(), "3004") != null && shown(row(dealing.get(), "3004"), R.id.badge_view));
		assertEquals("3004,3003", ids(dealing.get())); // the newest update first
	}

	@Test
	public void aFullPageLoadsMoreAndPullingDownReloads() throws Exception {
		// Nine new consultations before login fill the first page, so the footer offers more.
		for (int i = 1; i <= 9; i++) {
			stub("POST", "/stub/patient/consult", "title=q" + i + "&content=c" + i);
		}
		login();
		QuestionList list = openList(0);
		ListView lv = list.findViewById(R.id.list_view);
		View footer = root(list).findViewById(com.pelvafen.R.id.tv_footer);
		// A full first page gives 12 items and the load-more footer.
		waitFor("page 1", () -> lv.getAdapter().getCount() == 12);
		assertEquals("加载更多", ((TextView) footer).getText().toString());

		// Scrolling to the bottom fetches page 2, which adds one item; the footer then switches to
		// the no-more text.
		lv.scrollListBy(5000);
		waitFor("page 2", () -> lv.getAdapter().getCount() == 13);
		waitFor("no more", () -> ((TextView) footer).getText().toString().equals("没有更多了"));
		assertEquals(3001, ((MAsk) lv.getAdapter().getItem(11)).id);

		// One newer consultation, 3015, is added, and pulling down must reload from page one. The
		// count returns to 12 with 3015 first, and the footer is reset.
		stub("POST", "/stub/patient/consult", "title=newest&content=c");
		pullDown(lv);
		waitFor("reloaded from page 1", () -> lv.getAdapter().getCount() == 12 && ids(list).startsWith("3015,"));
		assertEquals("newest", text(row(list, "3015"), R.id.ask_item_title));
		assertEquals("加载更多", ((TextView) footer).getText().toString());
	}

	@Test
	public void overButtonHandsTheConsultationBack() throws Exception {
		login();
		QuestionList list = openList(0);
		waitFor("waiting rows", () -> ids(list).equals("3002,3001"));

		// Cancelling the hand-back dialog only closes it.
		row(list, "3002").findViewById(R.id.btn_over).performClick();
		ConsultBackDialog dialog = (ConsultBackDialog) ShadowDialog.getLatestDialog();
		assertEquals("本条咨询将移交给平台处理，您将不能进行回复。", text(dialog.getWindow().getDecorView(), R.id.tv_message));
		assertEquals("没有时间回复", ((Button) dialog.findViewById(R.id.btn_no_time)).getText());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());

		row(list, "3002").findViewById(R.id.btn_over).performClick();
		dialog = (ConsultBackDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_other)).setText("下周出差");
		// The typed reason is sent with btn_other. The row leaves the list, the header count drops
		// to 1, and the server stores status 4 with the typed text as backReason.
		dialog.findViewById(R.id.btn_other).performClick();
		assertFalse(dialog.isShowing());
		waitFor("the list without it", () -> ids(list).equals("3001"));
		assertEquals("撤回成功", latestToast());
		assertEquals("当前您的队列中有1人等待", text(root(list), R.id.tv_list_num));
		JSONObject back = consult(3002);
		assertEquals(4, back.getInt("status"));
		assertEquals("下周出差", back.getString("backReason"));
	}
}
