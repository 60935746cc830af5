package com.smart.tools.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UString {
  /**
   * Тупо создаем MD5 сигнатуру полученной строки и отдаем ее обратно
   */
  public static String MD5(String string) {
    try {

      char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

      MessageDigest md;
      md = MessageDigest.getInstance("MD5");

      // Hashes the UTF-8 bytes, giving 32 lowercase hex characters. Returns "" if MD5 or UTF-8 is
      // unavailable.
      byte[] digest = md.digest(string.getBytes("utf-8"));

      StringBuilder builder = new StringBuilder();
      for (byte b : digest) {
        builder.append(hex[(b & 0xF0) >>> 4]).append(hex[b & 0x0F]);
      }

      return builder.toString().toLowerCase();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "";
  }
	
	/**
	 * функция для расстановки пробелов в числе
	 *
	 * @param value long
	 * @return String
	 */
	public static String priceToHuman(long value) {
		// Adding 0.0 widens the value to double so the double overload is picked. Longs beyond
		// 2^53 lose precision.
		return priceToHuman(value + 0.0);
	}
	
	/**
	 * функция для расстановки пробелов в числе
	 *
	 * @param value Double
	 * @return String
	 */
	public static String priceToHuman(double value) {
		return priceToHuman(value, "");
	}
	
	/**
	 * функция для расстановки пробелов в числе и добавления валюты
	 *
	 * @param value Double
	 * @param currency String
	 * @return String
	 */
	public static String priceToHuman(double value, String currency) {
		return priceToHuman(value, currency, ' ');
	}
	
	/**
	 * функция для расстановки разделителей в числе
	 *
	 * @param value double
	 * @param separator Char
	 * @return String
	 */
	public static String priceToHuman(double value, char separator) {
		return priceToHuman(value, "", separator);
	}
	
	/**
	 * функция для расстановки разделителей в числе и добавления валюты
	 *
	 * @param value double
	 * @param currency String
	 * @param separator char
	 * @return String
	 */
	public static String priceToHuman(double value, String currency, char separator) {
		// Negatives clamp to 0, and 0 returns "0.00" with no currency prefix.
		value = Math.max(0, value);
		if (value == 0) {
			return "0.00";
		}
		// Rounded to whole hundredths, then padded so at least one digit sits before the point.
		// For example 0.05 becomes "5", then "005", then "0.05".
		String price = "" + Math.round(value * 100);
		while (price.length() < 3) {
			price = "0" + price;
		}
		String afterPoint = price.substring(price.length() - 2);
		StringBuilder buffer = new StringBuilder(price.substring(0, price.length() - 2));
		
		// Inserts a separator every three digits, working from the right so earlier indexes stay
		// valid. For example 1234567.891 becomes "123456789", giving "1 234 567" plus ".89".
		for (int i = buffer.length() - 3; i > 0; i -= 3) {
			buffer.insert(i, separator);
		}
		return currency + buffer.toString() + "." + afterPoint;
	}
	
	public static String opt(String string) {
		return opt(string, "");
	}
	
	public static String opt(String string, String def) {
		// Null, empty and whitespace-only strings all give def. Any other string is returned
		// untrimmed.
		if (string == null || string.isEmpty() || string.trim().equals("")) {
			return def;
		}
		return string;
	}
}
