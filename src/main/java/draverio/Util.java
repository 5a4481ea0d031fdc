/*
 * Builds SQL text fragments: parenthesised comma-separated value lists and string literals with
 * each single quote doubled.
 */
package draverio;

import java.util.ArrayList;

public class Util {
	//---- Преобразование массива в строку ----
	public static String arrayToSQLString(final String[] pArray, final String pQuote) {
		// With quote "'" the array {a, b} becomes ('a','b'), with a null quote (a,b), and an empty
		// array gives ().
		final StringBuilder res = new StringBuilder();
		for (String s : pArray) {
			if (res.length() > 0) res.append(",");
			if (pQuote != null) {
				res.append(pQuote).append(s).append(pQuote); 
			} else {
				res.append(s); 
			}
		};
		return new StringBuilder("(").append(res.toString()).append(")").toString();	
	}//arrayToSQLString
	
	/**
	 * Same output as arrayToSQLString, for a list.
	 */
	public static String arrayListToSQLString (final ArrayList<String> pArrayList, final String pQuote) {
		final StringBuilder res = new StringBuilder();
		for (String s : pArrayList) {
			if (res.length() > 0) res.append(",");
			if (pQuote != null) {
				res.append(pQuote).append(s).append(pQuote); 
			} else {
				res.append(s); 
			}
		};
		return new StringBuilder("(").append(res.toString()).append(")").toString();	
	}//arrayListToSQLString
	
	//---- Проверка текста на наличие символа кавычка для корректного вставления в скрипт ----
	public static String checkQuoteInString(final String s) {
		// Doubles each single quote so the text can sit inside a quoted SQL literal, so it's
		// becomes it''s; a null argument throws.
		char c;
		final StringBuilder res = new StringBuilder();
		for (int index = 0; index < s.length(); index++) {
			c = s.charAt(index);
			res.append(c);
			if (c == '\'') res.append(c);
		}
		return res.toString();
	}
}
