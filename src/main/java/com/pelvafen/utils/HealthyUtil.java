/*
 * Estimates walking distance from steps and height, and calories from that distance and weight,
 * filling in 170 for a missing height and 60 for a missing weight and rounding both results to two
 * decimals.
 */
package com.pelvafen.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class HealthyUtil {

	/***
	 * 计算卡路里
	 * 
	 * @param steps
	 *            运动步数
	 * @param weight
	 *            体重
	 * @param height
	 *            身高
	 * @return
	 */
	public Double calculateCalorie(int steps, Double weight, Double height) {
		if (weight == null) {
			weight = 60.0;
		}

		Double distance = calculateDistance(steps, height);
		Double calorie = weight * (distance / 1000) * 1.036;

		DecimalFormat decimalFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(decimalFormat.format(calorie));
	}
	
	/***
	 * 计算运动距离
	 */
	public Double calculateDistance(int steps, Double height) {
		if (height == null) {
			height = 170.0;
		}
		Double stepLength = height - 155.911;

		// Height 170 and 1000 steps: 14.089 / 100 / 0.262 * 1000 gives about 537.75.
		Double distance = stepLength / 100 / 0.262 * steps;

		DecimalFormat decimalFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(decimalFormat.format(distance));
	}
}
