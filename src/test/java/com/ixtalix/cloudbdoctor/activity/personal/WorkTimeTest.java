/*
 * Checks the single-period work-time screen. It loads the stored days and hours, refuses a start
 * later than the end, and submits the ticked weekdays as a comma list with the picked hours and
 * capacity.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.pelvafen.ui.TopBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkTimeTest extends StubTestBase {

	@Test
	public void loadsPicksAndSubmitsTheWorkTimes() throws Exception {
		login();
		WorkTime w = Robolectric.buildActivity(WorkTime.class).setup().get();
		waitFor("loaded", () -> WorkTime3Test.text(w, R.id.et_capacity).equals("10"));
		assertTrue(((CheckBox) w.findViewById(R.id.monday)).isChecked() && ((CheckBox) w.findViewById(R.id.friday)).isChecked());
		assertEquals("08:00 12:00 14:00 17:00", WorkTime3Test.text(w, R.id.et_startTime) + " " + WorkTime3Test.text(w, R.id.et_endTime)
				+ " " + WorkTime3Test.text(w, R.id.et_startTime2) + " " + WorkTime3Test.text(w, R.id.et_endTime2));

		WorkTime3Test.pick(w, R.id.ll_start_time, 1, true, false);
		// A negative step drags the wheel down, moving the end four items back to 08:00, which is
		// before the 09:00 start.
		WorkTime3Test.pick(w, R.id.ll_end_time, -4, true, false);
		assertEquals("08:00", WorkTime3Test.text(w, R.id.et_endTime));
		TopBar bar = w.findViewById(R.id.titlebar);
		bar.getRightTextView().performClick();
		assertEquals("工作时段开始时间要小于结束时间", latestToast());

		WorkTime3Test.pick(w, R.id.ll_end_time, 3, true, false);
		// Friday was ticked, so this tap unticks it; the days still ticked are sent as "1,3".
		LoginTest.click(w, R.id.friday);
		bar.getRightTextView().performClick();
		waitFor("submitted", w::isFinishing);
		assertEquals("提交成功", latestToast());
		// The server keeps workDay, startTime, endTime and capacity as separate fields of the
		// first user.
		JSONObject doctor = stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0);
		assertEquals("1,3 09:00 11:00 10", doctor.getString("workDay") + " " + doctor.getString("startTime") + " "
				+ doctor.getString("endTime") + " " + doctor.getInt("capacity"));
	}
}
