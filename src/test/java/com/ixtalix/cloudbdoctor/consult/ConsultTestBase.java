/*
 * Shared helpers for Robolectric tests of the consultation screens. They open QuestionList on a
 * tab, read the list's laid-out rows by the view ids those rows carry, and drive a pull-down
 * gesture. They also follow a row's button into AskDetail, read its chat, and look up
 * consultations in the stub state. Rows are found by walking the ListView's attached children, so
 * only rows actually laid out count. The h1600dp qualifier gives the window a tall screen, which
 * leaves room for more rows. openDetail chains openList, row, a click and nextStarted, so it needs
 * a listed row that has a btn_ask_again view.
 */
package com.ixtalix.cloudbdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetail;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Helpers of the consultation tests: the lists' rows, a pull-down, the detail opened from a row. */
@Config(qualifiers = "h1600dp")
public abstract class ConsultTestBase extends StubTestBase {

	/** QuestionList opened on a tab (0 waiting, 1 in progress, 2 ended), as a notification opens it. */
	static QuestionList openList(int tab) {
		return Robolectric.buildActivity(QuestionList.class,
				new Intent().putExtra("selection", tab)).setup().get();
	}

	/** The shown rows of a list that have a view with this id. */
	static List<View> rows(ListView list, int idView) {
		List<View> rows = new ArrayList<>();
		// getChildCount counts only the attached children, not the adapter's items, so rows
		// scrolled off screen are never seen.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without the id, such as headers or footers, are skipped rather than
			// failing.
			if (list.getChildAt(i).findViewById(idView) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Ids of the consultations the list shows, top to bottom. */
	static String ids(Activity list) {
		StringBuilder ids = new StringBuilder();
		for (View row : rows(list.findViewById(R.id.list_view), R.id.ask_item_id)) {
			// A comma goes before every id but the first, so rows showing 3003 then 3004 give
			// "3003,3004"; an empty list gives "".
			ids.append(ids.length() > 0 ? "," : "").append(text(row, R.id.ask_item_id));
		}
		return ids.toString();
	}

	/**
	 * Returns the first shown row whose ask_item_id text equals consultId, or null when none is
	 * laid out; openDetail's wait uses that null as "not yet".
	 */
	static View row(Activity list, String consultId) {
		for (View row : rows(list.findViewById(R.id.list_view), R.id.ask_item_id)) {
			if (consultId.equals(text(row, R.id.ask_item_id))) {
				return row;
			}
		}
		return null;
	}

	static String text(View root, int id) {
		// The cast assumes the id names a TextView inside root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean shown(View root, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false, and the parents' visibility
		// is not checked.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A finger scrolls the list to its top, pulls it down by 600 px more and lets go. */
	static void pullDown(ListView list) {
		// The large negative scroll moves the list as far up as it goes, so the gesture starts at
		// the top; idling the main looper lets the scroll and layout settle first.
		list.scrollListBy(-100000);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200},
				{MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}};
		for (int[] step : steps) {
			// All events share downTime t and x 100, while y is 20 plus the offset: the finger
			// goes 20, 120, 220, 520, 820 and lifts at 820. They are fed straight to onTouchEvent,
			// so parent interception is bypassed.
			MotionEvent ev = MotionEvent.obtain(t, t + step[1], step[0], 100, 20 + step[1], 0);
			list.onTouchEvent(ev);
			ev.recycle();
		}
	}

	/** Opens the list on a tab, taps the row's reply/accept button and opens AskDetail as asked. */
	static AskDetail openDetail(int tab, String consultId) {
		QuestionList list = openList(tab);
		// The rows may not be listed right after setup, so the click waits until the row is laid
		// out.
		waitFor("row " + consultId, () -> row(list, consultId) != null);
		row(list, consultId).findViewById(R.id.btn_ask_again).performClick();
		// The started intent is checked to target AskDetail, then used to build it, so the detail
		// gets whatever extras the list put in.
		Intent intent = nextStarted(list);
		assertNotNull(intent);
		assertEquals(AskDetail.class.getName(), intent.getComponent().getClassName());
		AskDetail detail = Robolectric.buildActivity(AskDetail.class, intent).setup().get();
		// The begain_date text starting with this prefix is taken as the sign that the detail's
		// data is on screen.
		waitFor("the detail", () -> text(detail.getWindow().getDecorView(), R.id.begain_date).startsWith("发表于："));
		return detail;
	}

	/** Texts of the chat's shown rows (voice rows as their length), top to bottom. */
	static List<String> chat(Activity detail) {
		List<String> texts = new ArrayList<>();
		ListView lv = detail.findViewById(R.id.list_view);
		// Each chat row carries both a question and an answer layout; which side is shown decides
		// "Q:" or "A:". A question row with tv_second visible gives "Q:" plus that text instead of
		// tv_question.
		for (View row : rows(lv, R.id.ll_question)) {
			boolean question = shown(row, R.id.ll_question);
			int voice = question ? R.id.tv_second : R.id.tv_second_right;
			texts.add((question ? "Q:" : "A:") + (shown(row, voice) ? text(row, voice)
					: text(row, question ? R.id.tv_question : R.id.tv_answer)));
		}
		return texts;
	}

	static JSONObject consult(int id) throws Exception {
		// Searches result.consultations of the stub state by numeric id and gives null when no
		// entry matches.
		JSONArray all = stubState().getJSONObject("result").getJSONArray("consultations");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The texts a person sees on the screen (or in a view). */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// The visibility test sits in the loop condition, so a hidden group hides its whole
		// subtree; TextView subclasses such as buttons also count.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	static View root(Activity activity) {
		// The decor view covers the whole window, so lookups also reach views outside the content
		// area.
		return activity.getWindow().getDecorView();
	}
}
