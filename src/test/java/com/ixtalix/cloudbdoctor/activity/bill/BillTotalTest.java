/*
 * Logs in, opens the totals screen, waits until the all-time total appears, checks this year's
 * total, then taps the title bar's first child and expects the bill list to be started.
 */
package com.ixtalix.cloudbdoctor.activity.bill;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BillTotalTest extends StubTestBase {

	@Test
	public void showsTheTotalsAndLeadsToTheList() {
		login();
		BillTotal total = Robolectric.buildActivity(BillTotal.class).setup().get();
		waitFor("totals", () -> BillListTest.text(total.getWindow().getDecorView(), R.id.tv_total).equals("190.00"));
		assertEquals("80.00", BillListTest.text(total.getWindow().getDecorView(), R.id.tv_this_year));
		((ViewGroup) total.findViewById(R.id.titlebar)).getChildAt(0).performClick();
		assertEquals(BillList.class.getName(), nextStarted(total).getComponent().getClassName());
	}
}
