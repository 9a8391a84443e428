/*
 * Exercises the bill list screen against the stub's bills. It checks the month groups, one fee row
 * and the totals, pulls the list down to refresh after a consultation is ended on the stub, then
 * switches years through the title bar's popup. Helpers build row views straight from the
 * expandable list's adapter, count fee rows across all groups, and pick a year by its position
 * among the four offered. YEAR is read once from the clock, so the expected dates follow the
 * current year.
 */
package com.ixtalix.cloudbdoctor.activity.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.pelvafen.ui.AutoExpandedListView;
import com.pelvafen.ui.TopBar;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BillListTest extends StubTestBase {

	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Package-private so BillTotalTest reads views the same way; the id must name a TextView or
	 * the cast fails.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts a group (month, sum) or child (name, time, fee) row shows. */
	private static String row(AutoExpandedListView list, int group, int child) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// A negative child selects the group row; views are built fresh from the adapter rather
		// than taken from the screen.
		if (child < 0) {
			View v = a.getGroupView(group, false, null, list);
			return text(v, R.id.tv_month) + " " + text(v, R.id.tv_sum);
		}
		View v = a.getChildView(group, child, false, null, list);
		return text(v, R.id.tv_name) + " " + text(v, R.id.tv_time) + " " + text(v, R.id.tv_fee);
	}

	private static int fees(AutoExpandedListView list) {
		int n = 0;
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			n += list.getExpandableListAdapter().getChildrenCount(g);
		}
		return n;
	}

	private static void pickYear(Activity a, int year) {
		((TopBar) a.findViewById(R.id.titlebar)).getRightTextView().performClick();
		// The popup is the latest one the application showed, and its ll_subitem holds one text
		// view per year.
		ViewGroup years = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_subitem);
		assertEquals(4, years.getChildCount());
		assertEquals(String.valueOf(YEAR - 3), ((TextView) years.getChildAt(0)).getText().toString());
		// Years run from YEAR-3 at index 0 to YEAR at index 3, so YEAR-1 maps to 3-1=2 and YEAR-3
		// maps to 0.
		years.getChildAt(3 - (YEAR - year)).performClick();
	}

	private static void touch(View v, int action, float y) {
		// Coordinates are in the list's own space; x stays at 50 and only y changes.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
	}

	@Test
	public void showsTheYearsMonthsTotalsAndRefreshes() throws Exception {
		login();
		BillList bills = Robolectric.buildActivity(BillList.class).setup().get();
		View screen = bills.getWindow().getDecorView();
		AutoExpandedListView list = bills.findViewById(R.id.expandable_listView);
		// Waits for both the adapter and the total text, since they may arrive at different times.
		waitFor("bills", () -> list.getExpandableListAdapter() != null && text(screen, R.id.tv_total).length() > 0);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals(YEAR + "-03 50.00", row(list, 0, -1));
		assertEquals(YEAR + "-02 80.00", row(list, 1, -1));
		assertEquals("李先生 图文咨询 " + YEAR + "-02-20 20:05 30.00", row(list, 1, 0));
		assertEquals("190.00", text(screen, R.id.tv_total));
		assertEquals("80.00", text(screen, R.id.tv_this_year));
		assertEquals(String.valueOf(YEAR), ((TopBar) bills.findViewById(R.id.titlebar)).getRightTextView().getText().toString());

		// a paid consultation ends: its fee is new on the server; the doctor pulls the list down
		stub("POST", "/healthy/doc/consult/terminateConsult.action", "userId=100001&token=" + Consts.token + "&consultId=3003");
		// After the consultation is ended directly on the stub with the logged-in token, the
		// server has a fee the screen has not fetched; down at 10, moves to 400 and 800, then up,
		// makes a pull-down gesture that triggers a refresh.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_MOVE, 800);
		touch(list, MotionEvent.ACTION_UP, 800);
		// Five fee rows across all groups shows that the refresh loaded the new fee.
		waitFor("refresh", () -> fees(list) == 5);

		pickYear(bills, YEAR - 1);
		waitFor("last year", () -> list.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals((YEAR - 1) + "-11 30.00", row(list, 0, -1));
		assertEquals(String.valueOf(YEAR - 1), ((TopBar) bills.findViewById(R.id.titlebar)).getRightTextView().getText().toString());
		pickYear(bills, YEAR - 3);
		// A year with no bills is reported by a toast, and the adapter is emptied rather than
		// keeping the previous year's group.
		waitFor("empty year", () -> "当前年份没有收益".equals(latestToast()));
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}
}
