/*
 * Checks that the archive list shows the archives from its Intent in the given order. Tapping one
 * opens Conclution with that archive's row id and exam user id. The test ends by calling the
 * adapter's toast helper from an anonymous subclass's initializer.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.adapter.ArchiveAdapter;
import com.ixtalix.cloudbdoctor.model.MArchive;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ArchiveListTest extends StubTestBase {

	@Test
	public void archiveRowsOpenTheirReport() {
		ArrayList<MArchive> archives = new ArrayList<>();
		for (int id : new int[] { 501, 502 }) {
			MArchive a = new MArchive(2001, "华西医院健康管理中心", id == 501 ? "2026-11-06" : "2025-11-11", null);
			a.idRow = id;
			a.examUserId = "E2001";
			archives.add(a);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveList.class).putExtra("archiveList", archives);
		ArchiveList screen = Robolectric.buildActivity(ArchiveList.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.list_view);
		// The adapter count includes header and footer views, so positions are offset by the
		// header count and the data rows are what remains.
		int first = list.getHeaderViewsCount();
		assertEquals(2, list.getAdapter().getCount() - first - list.getFooterViewsCount());

		View row = list.getAdapter().getView(first + 1, null, list);
		assertEquals("2025-11-11", ((TextView) row.findViewById(R.id.archive_item_time)).getText().toString());
		list.performItemClick(row, first + 1, 0);
		Intent report = nextStarted(screen);
		assertEquals(Conclution.class.getName(), report.getComponent().getClassName());
		// idRow is an int on the model but is passed to Conclution as a String extra.
		assertEquals("502", report.getStringExtra("idRow"));
		assertEquals("E2001", report.getStringExtra("examUserId"));

		new ArchiveAdapter(screen, new ArrayList<Object>(), list) {
			{
				showShortToast("档案已选择");
			}
		};
		assertEquals("档案已选择", latestToast());
	}
}
