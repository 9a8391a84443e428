/*
 * Runs HealthyUtil's distance and calorie math under Locale.GERMANY, with its decimal comma,
 * expecting exact results.
 */
package com.pelvafen.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class HealthyUtilTest {

	@Test
	public void distanceAndCalorieInALocaleWithADecimalComma() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			HealthyUtil util = new HealthyUtil();
			assertEquals(537.75, util.calculateDistance(1000, 170.0), 0);
			assertEquals(33.43, util.calculateCalorie(1000, 60.0, 170.0), 0);
		} finally {
			// Restores the earlier default so later tests keep their locale.
			Locale.setDefault(locale);
		}
	}
}
