package com.misazo.config;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formatting based on the US locale.
 */
public class DecimalFormatter {
	/**
	 * One DecimalFormat per instance; DecimalFormat is not synchronized, so a shared formatter
	 * needs outside locking when used from several threads.
	 */
	private DecimalFormat formatter;
	
	
	/**
	 * Creates a new number formatter.
	 * @param pattern Format pattern (see <code>DecimalFormat</code>).
	 */
	public DecimalFormatter(String pattern) {
		// Fixing the locale to US keeps the decimal separator a dot, e.g. 1234.5 with pattern
		// "0.0" gives "1234.5" rather than a comma on other systems.
		formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		// The pattern follows DecimalFormat syntax; an invalid pattern throws
		// IllegalArgumentException here.
		formatter.applyPattern(pattern);
	}
	
	
   /**
    * Formats a single precision floating point value.
    * @param value Value to format.
    * @return The formatted value as a string.
    */
	public String format(float value) {
		// The float is widened to double before formatting, so with enough fraction digits in the
		// pattern 0.1f shows as 0.100000001…; with pattern "0.0" it gives "0.1".
		return formatter.format(value);
	}

   /**
    * Formats a double precision floating point value.
    * @param value Value to format.
    * @return The formatted value as a string.
    */
	public String format(double value) {
		return formatter.format(value);
	}

	
}
