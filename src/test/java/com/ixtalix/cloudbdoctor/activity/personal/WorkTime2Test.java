/*
 * Checks the weekly schedule editor. A reversed afternoon period is refused without touching the
 * server. A valid submit sends all seven days, carrying untouched days as stored along with the
 * changed ones. The picks reuse WorkTime3Test.pick, so the same wheel gestures apply.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.pelvafen.ui.TopBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkTime2Test extends StubTestBase {

	/**
	 * The server keeps the schedule as a JSON string inside the first user. It is compared as text
	 * before the submit and parsed after it.
	 */
	private static String schedule() throws Exception {
		return stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0).getString("schedule");
	}

	@Test
	public void sendsTheStoredWeekWithTheChanges() throws Exception {
		login();
		WorkTime2 w = Robolectric.buildActivity(WorkTime2.class).setup().get();
		waitFor("loaded", () -> WorkTime3Test.text(w, R.id.et_capacity).equals("10"));
		String before = schedule();
		TopBar bar = w.findViewById(R.id.titlebar);
		WorkTime3Test.pick(w, R.id.ll_tue_pm_start_time, 3, true, false);
		WorkTime3Test.pick(w, R.id.ll_tue_pm_end_time, 1, true, false);
		bar.getRightTextView().performClick();
		assertEquals("工作时段开始时间要小于结束时间", latestToast());
		assertEquals(before, schedule());

		WorkTime3Test.pick(w, R.id.ll_tue_pm_end_time, 4, true, false);
		WorkTime3Test.pick(w, R.id.ll_sun_night_start_time, 1, true, false);
		WorkTime3Test.pick(w, R.id.ll_sun_night_end_time, 2, true, false);
		bar.getRightTextView().performClick();
		waitFor("submitted", w::isFinishing);
		assertEquals("提交成功", latestToast());
		JSONArray week = new JSONObject(schedule()).getJSONArray("worktimes");
		assertEquals(7, week.length());
		// Days are stored Monday first: index 1 holds workday 2 and index 6 holds workday 7.
		JSONObject tue = week.getJSONObject(1), sun = week.getJSONObject(6);
		assertEquals("2 15:00 17:00 10", tue.getInt("workday") + " " + tue.getString("start_time_pm") + " "
				+ tue.getString("end_time_pm") + " " + tue.getString("capacity"));
		assertEquals("7 19:00 20:00", sun.getInt("workday") + " " + sun.getString("start_time_night") + " " + sun.getString("end_time_night"));
		// Monday was not edited, so its stored morning times show that untouched days are sent
		// unchanged.
		JSONObject mon = week.getJSONObject(0);
		assertEquals("08:00 12:00", mon.getString("start_time_am") + " " + mon.getString("end_time_am"));
	}
}
