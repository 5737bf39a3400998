/*
 * Sorts contact entities by user name, character by character, with each character turned into an
 * uppercase key. A Chinese character uses its first pinyin4j reading passed through
 * StoutUtils.getAlpha, an ASCII character uses StoutUtils.getAlpha of itself, and any other
 * character becomes "#". The first position whose keys differ decides the order. converterToPinYin
 * is a separate static helper that builds an initial-letter form of a name.
 */
package com.obbetix.tongshijian.util;

import com.obbetix.tongshijian.domian.AllContactEntitiy;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Works on Object, so anything that is not an AllContactEntitiy throws ClassCastException at the
 * casts.
 */
public class CompareNamePinyin implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {
		AllContactEntitiy o1 = (AllContactEntitiy) lhs;
		AllContactEntitiy o2 = (AllContactEntitiy) rhs;
		String name1 =o1.getUserName();
		String name2 =o2.getUserName();
		// Only the shared prefix is scanned; if it ties, the shorter name sorts first at the final
		// return.
		for (int i = 0; i < name1.length() && i < name2.length(); i++) {
			char ch1 = name1.charAt(i);
			char ch2 = name2.charAt(i);

			String py1 = pinyin(ch1);
			String py2 = pinyin(ch2);

			// With a null key the raw chars are compared, and equal chars move on to the next
			// position.
			if (py1 == null || py2 == null) {
				if (ch1 != ch2) {
					return ch1 - ch2;
				}
				continue;
			}

			if (!py1.equals(py2)) {
				return py1.compareTo(py2);
			}
		}
		return name1.length() - name2.length();
	}

	private String pinyin(char ch) {

		// 是否是汉字
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch);

		if (pinyin == null) {
			// 不是汉字
			return isLetter(ch) ? StoutUtils.getAlpha(ch + "").toUpperCase() : "#";
		}
		return StoutUtils.getAlpha(pinyin[0].toUpperCase());
	}

	/**
	 * True for chars below 0x80: 'a' (97) / 128 is 0, while '中' (20013) / 128 is 156.
	 */
	public static boolean isLetter(char c) {
		int k = 0x80;
		return c / k == 0 ? true : false;
	}

	public static String converterToPinYin(String name) {
		String pinyinName = "";
		char[] nameChar = name.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		try {
			for (int i = 0; i < nameChar.length; i++) {
				// Chars above 128 that have a pinyin reading become the first letter of their
				// first one; the rest, including 128 itself, are copied unchanged.
				if (nameChar[i] > 128 && PinyinHelper.toHanyuPinyinStringArray(nameChar[i]) != null) {
					// The default format gives lowercase pinyin with tone digits, so "张" gives
					// "zhang1" and adds 'z', and "A张" becomes "Az".
					pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0].charAt(0);
				} else {
					pinyinName += nameChar[i];
				}
			}
			return pinyinName;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			// A rejected format combination makes the method return null instead of a partial
			// name.
			return null;
		}
	}

}
