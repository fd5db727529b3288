/*
 * Gives today's date, in the default time zone, as yyyyMMdd.
 */
package com.prineza.toolkit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTransfer {

	/**
	 * @return today as yyyyMMdd
	 */
	public static String dateToId() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
