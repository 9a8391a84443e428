/*
 * Opens the picture preview screen on the second of three pictures and checks its title counter
 * and pager, then deletes pictures through the top bar's confirm dialog. The selection is shared
 * through the static NativeImageLoader.mSelectList. The test seeds that list before the screen
 * starts and expects the screen to shrink it with each deletion. The remaining paths also come
 * back in the result intent under "selectedpath". Cancelling must keep all three pictures, each
 * confirm removes the current one, and removing the last one finishes the screen.
 */
package com.ixtalix.cloudbdoctor.common.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetailMediaTest;
import com.ixtalix.cloudbdoctor.common.comment.other.NativeImageLoader;
import com.pelvafen.ui.TopBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class ShowPrimaryImagesTest extends StubTestBase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenPicturesAreShownAndDeleted() throws Exception {
		ArrayList<String> paths = new ArrayList<>();
		for (String name : new String[] { "a.jpg", "b.png", "c.jpg" }) {
			paths.add(AskDetailMediaTest.picture("DCIM/Camera", name));
		}
		// mSelectList is static and outlives a single test, so it is cleared first; the assertions
		// below expect the screen to edit this same list.
		NativeImageLoader.mSelectList.clear();
		NativeImageLoader.mSelectList.addAll(paths);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPrimaryImages.class)
				.putStringArrayListExtra("selectedImgsPath", new ArrayList<>(paths)).putExtra("currentPosition", 1);
		ShowPrimaryImages screen = Robolectric.buildActivity(ShowPrimaryImages.class, intent).setup().get();
		TopBar bar = screen.findViewById(R.id.titlebar);
		// The title is read as child index 2 of the TopBar.
		TextView title = (TextView) bar.getChildAt(2);
		ViewPager pager = screen.findViewById(R.id.viewpager);
		assertEquals("2/3", title.getText().toString());
		assertEquals(1, pager.getCurrentItem());
		// Only pages the pager has already created are its children; each must hold a decoded
		// drawable, which is why native graphics mode is on.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertTrue(((ImageView) pager.getChildAt(i)).getDrawable() != null);
		}

		bar.getRightTextView().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(3, screen.getConfirmImgs().size());

		// Confirming deletes the current picture, b.png at index 1; idling the main looper runs
		// the updates the screen posts before they are checked.
		bar.getRightTextView().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(paths.get(0), paths.get(2)), screen.getConfirmImgs());
		assertEquals(Arrays.asList(paths.get(0), paths.get(2)), NativeImageLoader.mSelectList);
		assertEquals(2, pager.getAdapter().getCount());
		// -1 is Activity.RESULT_OK.
		assertEquals(-1, shadowOf(screen).getResultCode());
		assertEquals(2, shadowOf(screen).getResultIntent().getStringArrayListExtra("selectedpath").size());
		// Of the two left, the pager stays on index 1, now c.jpg, so the counter reads 2/2.
		assertEquals("2/2", title.getText().toString());

		// Two more confirmed deletions empty the shared list, and the screen finishes once nothing
		// is left.
		for (int i = 0; i < 2; i++) {
			bar.getRightTextView().performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		}
		assertTrue(NativeImageLoader.mSelectList.isEmpty());
		assertTrue(screen.isFinishing());
	}
}
