/*
 * Opens the about screen without logging in and taps the title bar's first child, which must
 * finish the screen as a back button would.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutusTest extends StubTestBase {

	@Test
	public void opensAndCloses() {
		Aboutus screen = Robolectric.buildActivity(Aboutus.class).setup().get();
		((ViewGroup) screen.findViewById(R.id.titlebar)).getChildAt(0).performClick();
		assertTrue(screen.isFinishing());
	}
}
