/*
 * Formats a count of hundredths as text with two decimals, keeping the sign.
 */
package com.smart.tools.utils;

public class UNumber {
	
	public static String toHuman(long value) {
		String val;
		String sign = value < 0 ? "-" : "";
		String _balance = String.valueOf(Math.abs(value));
		// Below six digits only padding is needed: 5 becomes "005" and then "0.05".
		if (_balance.length() < 6) {
			val = _balance;
			for (;;) {
				if (val.length() < 3) {
					val = "0" + val;
				} else {
					break;
				}
			}
			int len = val.length();
			val = val.substring(0, len - 2) + "." + val.substring(len - 2);

		} else {
			val = "." + _balance.substring(_balance.length() - 2);
			_balance = _balance.substring(0, _balance.length() - 2);
			int j = 0;
			// Digits are prepended right to left with a comma after each three, so 123456 gives
			// "1,234.56"; the i > 0 check keeps a comma off the front.
			for (int i = _balance.length() - 1; i >= 0; i--) {
				val = _balance.charAt(i) + val;
				j++;
				if (j >= 3 && i > 0) {
					j = 0;
					val = "," + val;
				}
			}
		}

		return sign + val;
	}
}
