/*
 * Tests the day-by-day work-time editor and holds helpers the other work-time tests share: text()
 * reads a view's text, and pick() drives a time row's wheel popup by touch. Each test logs in,
 * opens the editor and waits for its day fragment. schedule() then reads the week the server
 * holds, parsed from the first user's schedule string. The cases are editing and copying a day,
 * refusing half-set or reversed periods, and a doctor with no schedule.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.model.MWorkDay;
import com.pelvafen.ui.wheelview.WheelView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WorkTime3Test extends StubTestBase {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void drag(View v, long time, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, y, 0));
	}

	/**
	 * Taps a time row, drags the picker's wheel up by some items (or taps the item that many rows
	 * below the middle one) and confirms (or cancels).
	 */
	static void pick(Activity a, int row, int steps, boolean ok, boolean tap) {
		LoginTest.click(a, row);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		WheelView wheel = popup.getContentView().findViewById(R.id.wheel_view);
		// One wheel item is taken as 40 dp in pixels, rounded to the nearest pixel; at density 1.5
		// that is (int)(60 + 0.5) = 60.
		int item = (int) (40 * a.getResources().getDisplayMetrics().density + 0.5f);
		long t = SystemClock.uptimeMillis();
		// For a tap, the touch lands steps items below the wheel's middle: height 200, item 40 and
		// steps 2 give y = 100 + 80 = 180. For a drag, it starts at y 400.
		float y = tap ? wheel.getHeight() / 2f + steps * item : 400;
		drag(wheel, t, MotionEvent.ACTION_DOWN, y);
		if (!tap) {
			// The drag moves up by steps items; steps 3 with item 40 moves from 400 to 280, and a
			// negative steps drags down. The repeat at the same y 900 ms later leaves no recent
			// movement before the release.
			drag(wheel, t + 100, MotionEvent.ACTION_MOVE, y -= steps * item);
			drag(wheel, t + 1000, MotionEvent.ACTION_MOVE, y);
		}
		drag(wheel, t + 1000, MotionEvent.ACTION_UP, y);
		// Waiting for this popup to close keeps the next pick from reading a popup that is still
		// open as the latest one.
		popup.getContentView().findViewById(ok ? R.id.btn_ok : R.id.btn_cancel).performClick();
		waitFor("picked", () -> !popup.isShowing());
	}

	private static JSONArray schedule() throws Exception {
		String s = stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0).getString("schedule");
		return new JSONObject(s).getJSONArray("worktimes");
	}

	private WorkTime3 open() {
		return open(MOBILE);
	}

	private WorkTime3 open(String mobile) {
		login(mobile);
		WorkTime3 w = Robolectric.buildActivity(WorkTime3.class).setup().get();
		// The tests treat a fragment attached at R.id.fragment as the schedule having loaded.
		waitFor("schedule", () -> w.getFragmentManager().findFragmentById(R.id.fragment) != null);
		return w;
	}

	private static void day(WorkTime3 w, int position) {
		ListView days = w.findViewById(R.id.list_view);
		days.performItemClick(days.getChildAt(position), position, days.getAdapter().getItemId(position));
		waitFor("day", () -> true);
	}

	@Test
	public void editsADayAndCopiesItToOthers() throws Exception {
		WorkTime3 w = open();
		// Turns Calendar's Sunday-first numbering into Monday-first 1 to 7: Monday 2 gives
		// (2+5)%7+1 = 1, and Sunday 1 gives 6%7+1 = 7.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		String[] names = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
		String[] amStart = { "08:00", "", "08:00", "", "09:00", "", "" };
		assertEquals(7, ((ListView) w.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals(names[today - 1] + "时间段设置", text(w, R.id.tv_day));
		assertEquals(amStart[today - 1], text(w, R.id.et_am_startTime));

		day(w, 0);
		assertEquals("周一时间段设置", text(w, R.id.tv_day));
		ListView days = w.findViewById(R.id.list_view);
		int blue = w.getResources().getColor(R.color.btn_blue);
		assertEquals(blue, ((TextView) days.getAdapter().getView(0, null, days).findViewById(R.id.item_name)).getCurrentTextColor());
		assertEquals("14:00", text(w, R.id.et_pm_startTime));
		assertEquals("10", text(w, R.id.et_capacity));
		// The row holding the Monday checkbox is hidden while Monday is the day being edited.
		assertEquals(View.GONE, ((View) w.findViewById(R.id.monday).getParent()).getVisibility());
		pick(w, R.id.ll_night_start_time, 1, true, false);
		pick(w, R.id.ll_night_end_time, 3, true, false);
		assertEquals("19:00", text(w, R.id.et_night_startTime));
		assertEquals("21:00", text(w, R.id.et_night_endTime));
		// Ticking Tuesday copies Monday's times to it on submit, so both days come back identical
		// from the server.
		LoginTest.click(w, R.id.tuesday);
		LoginTest.click(w, R.id.btn_submit);
		waitFor("submitted", () -> "提交成功".equals(latestToast()));

		JSONArray sent = schedule();
		for (int i = 0; i < 2; i++) {
			JSONObject d = sent.getJSONObject(i);
			assertEquals(i + 1, d.getInt("workday"));
			assertEquals("08:00 12:00 14:00 17:00 19:00 21:00 10", d.getString("start_time_am") + " " + d.getString("end_time_am") + " "
					+ d.getString("start_time_pm") + " " + d.getString("end_time_pm") + " " + d.getString("start_time_night") + " "
					+ d.getString("end_time_night") + " " + d.getString("capacity"));
		}
		// findWorkTimeByDay(2) shows that the screen's own copy of Tuesday took the new times too,
		// not only the server's.
		MWorkDay tuesday = w.findWorkTimeByDay(2);
		assertEquals("21:00", tuesday.end_time_night);
		day(w, 1);
		assertEquals("19:00", text(w, R.id.et_night_startTime));
	}

	@Test
	public void halfSetOrReversedPeriodsAreRefused() throws Exception {
		WorkTime3 w = open();
		String before = schedule().toString();
		day(w, 1);
		pick(w, R.id.ll_am_start_time, 8, true, false);
		assertEquals("08:00", text(w, R.id.et_am_startTime));
		pick(w, R.id.ll_am_end_time, 9, false, false);
		assertEquals("", text(w, R.id.et_am_endTime));
		LoginTest.click(w, R.id.btn_submit);
		assertEquals("请设置结束时段", latestToast());
		LoginTest.click(w, R.id.clear);
		// With tap set, this taps the item two rows below the middle instead of dragging, giving
		// 02:00.
		pick(w, R.id.ll_am_end_time, 2, true, true);
		assertEquals("02:00", text(w, R.id.et_am_endTime));
		LoginTest.click(w, R.id.btn_submit);
		assertEquals("请设置开始时段", latestToast());
		pick(w, R.id.ll_am_start_time, 10, true, false);
		LoginTest.click(w, R.id.btn_submit);
		assertEquals("工作时段开始时间要小于结束时间", latestToast());
		// None of the refused submits reached the server, since the schedule text is unchanged.
		assertEquals(before, schedule().toString());
	}

	@Test
	public void aDoctorWithoutWorkHoursStartsFromEmptyDays() throws Exception {
		WorkTime3 w = open("13800000002"); // the stand-in's doctor who has set no schedule
		day(w, 0);
		assertEquals("周一时间段设置", text(w, R.id.tv_day));
		assertEquals("", text(w, R.id.et_am_startTime));
	}
}
