/*
 * Builds a TopBar from an attribute set that gives a title, a right text and a left text but no
 * colours. Every non-empty TextView child must then be black, and the child showing the left text
 * must also be visible. The left text is found by its content, not by position.
 */
package com.pelvafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.pelvafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopBarTest {

	@Test
	public void textsWithoutAColourAreBlackAndTheLeftTextShows() {
		TopBar bar = new TopBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.titleText, "标题").addAttribute(R.attr.rightText, "保存")
				.addAttribute(R.attr.leftText, "返回").build());
		TextView left = null;
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			if (child instanceof TextView && "返回".equals(((TextView) child).getText().toString())) {
				left = (TextView) child;
			} else if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
				assertEquals(Color.BLACK, ((TextView) child).getCurrentTextColor());
			}
		}
		assertTrue(left != null && left.getVisibility() == View.VISIBLE);
		assertEquals(Color.BLACK, left.getCurrentTextColor());
		// The right text is also checked through its accessor, not only through the child scan.
		assertEquals(Color.BLACK, bar.getRightTextView().getCurrentTextColor());
	}
}
