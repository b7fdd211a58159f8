/*
 * Works out sort and index keys for the first character of a string: Chinese characters in the
 * basic Han range become toneless pinyin through pinyin4j, while ASCII letters and other
 * characters get their own keys. Every conversion goes through toPinyinArray, which first checks
 * polyPhoneMap, a table built once from application resources that gives a fixed single reading
 * for listed characters. getPinyin returns all readings of a character joined by spaces, and
 * getPinyinCombinations expands a list of such strings into every full spelling and every
 * initial-letter string.
 */
package com.netease.cloudmusic.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class PinyinUtils {

    /**
     * Built when the class is first loaded, so the application instance and its resources must
     * already exist by then.
     */
    private static HashMap<String, String> polyPhoneMap = buildPolyPhoneMap();

    private static HashMap<String, String> buildPolyPhoneMap() {
        // Element i of this array is paired with element i of the second array, so the second
        // array needs at least as many entries as the first or the loop throws; for a repeated
        // key, the later pair wins.
        String[] polyPhoneChinese = NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.polyPhoneChinese);
        String[] polyPhoneCharacters = NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.polyPhoneCharacters);
        HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < polyPhoneChinese.length; i++) {
            result.put(polyPhoneChinese[i], polyPhoneCharacters[i]);
        }
        return result;
    }

    /**
     * 获取多音字全拼字母组合
     */
    public static HashSet<String> getPinyinCombinations(List<String> polyPinyin) {
        // Each list element holds the space-separated readings of one character, as getPinyin
        // returns them; the loop builds the cartesian product of readings while a parallel set
        // keeps initials. Example: ["chong zhong", "qing"] gives full {chongqing, zhongqing} and
        // initials {cq, zq}, and the method returns all four.
        HashSet<String> resultFull = new HashSet<String>();
        HashSet<String> resultFirst = new HashSet<String>();
        // The empty-string seeds let the first character's readings append to an empty prefix; an
        // empty list therefore returns {""}.
        resultFull.add("");
        resultFirst.add("");

        for (String pinyin : polyPinyin) {
            HashSet<String> tmpFull = new HashSet<String>();
            HashSet<String> tmpFirst = new HashSet<String>();
            // An element of only spaces splits to no tokens and is skipped through the else
            // branch, but an empty element splits to [""] and makes charAt(0) throw.
            String[] pinyinArray = pinyin.split(" ");
            for (int j = 0; j < pinyinArray.length; j++) {
                for (String pre : resultFull) {
                    tmpFull.add(pre + pinyinArray[j]);
                }
                for (String pre : resultFirst) {
                    tmpFirst.add(pre + pinyinArray[j].charAt(0));
                }
            }
            if (!tmpFull.isEmpty()) {
                resultFull.clear();
                resultFirst.clear();
                resultFull = tmpFull;
            } else {
                tmpFirst = resultFirst;
            }
            resultFirst = tmpFirst;
        }
        // Full spellings and initial strings end up in one set, so a one-letter reading such as
        // "a" is stored once.
        resultFull.addAll(resultFirst);
        return resultFull;
    }

    /**
     * Returns the collated character key for the first character of the text.
     *
     * @param text input text;
     * @return the collated character key String
     */
    public static String getPinyin(String text) {
        // Only the first character is converted, to lowercase toneless pinyin with ü written as v;
        // null or empty text gives "", and so does a format exception.
        String result = "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        if (text == null || text.length() == 0) {
            return result;
        }
        try {
            char input = text.charAt(0);
            if (Character.toString(input).matches("[\\u4E00-\\u9FA5]+")) {
                String[] temp = toPinyinArray(input, format);
                if (temp != null) {
                    // A character with several readings, which can only come from pinyin4j because
                    // the override table gives one, yields them space-separated, which is the form
                    // getPinyinCombinations splits.
                    result += TextUtils.join(" ", temp);
                } else {
                    result += Character.toString(input).toLowerCase();
                }
            } else {
                result += Character.toString(input).toLowerCase();
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the collated key and the uppercase index letter of the first character;
     * the index is "*" when the character has no letter.
     */
    public static String[] getPinyinKeys(String text) {
        // Returns {key, index letter}. Only the first reading is used, e.g. readings {"zhong",
        // "chong"} give {"zhong", "Z"}, "b..." gives {"b", "B"} and "3..." gives {"3", "*"}.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        if (text == null || text.length() == 0) {
            return new String[]{"", "*"};
        }
        try {
            char input = text.charAt(0);
            String s = Character.toString(input);
            if (s.matches("[\\u4E00-\\u9FA5]+")) {
                String[] temp = toPinyinArray(input, format);
                if (temp != null && temp.length > 0) {
                    return new String[]{temp[0], ("" + temp[0].charAt(0)).toUpperCase()};
                }
                // A Han character the converter has no reading for keeps itself as the key and
                // files under "*".
                return new String[]{s.toLowerCase(), "*"};
            } else if (PinyinUtils.isAlphabetic(s)) {
                return new String[]{s.toLowerCase(), s.toUpperCase()};
            } else {
                return new String[]{s.toLowerCase(), "*"};
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        // Reached only when the format is rejected.
        return new String[]{"", "*"};
    }


    public static String getInitialLetter(String text){
        // Unlike getPinyinFirstLetter, null or empty text throws at substring. Here the override
        // value is upper-cased by toPinyinArray and the result is one uppercase letter, "*", or ""
        // after a format exception.
        String result = "";
        String first = text.substring(0, 1);
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        if (first.matches("[\\u4E00-\\u9FA5]+")) {
            try {
                char[] input = first.toCharArray();
                String[] temp = toPinyinArray(input[0], format);
                if (temp != null) {
                    result += temp[0].charAt(0);
                } else {
                    result += "*";
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
        } else if(isAlphabetic(first)) {
            result += first.toUpperCase();
        } else {
            result += "*";
        }
        return result;
    }

    /**
     *获取首字母 作为索引
     * @param text 要查询拼音的字符串
     * @return 首字母或者空
     */
    public static String getPinyinFirstLetter(String text) {
    	// Null gives "", but an empty string throws at substring; a non-Han first character is
    	// returned unchanged, without case folding.
    	String result = "";
        if (text == null) {
            return "";
        }
    	String first = text.substring(0, 1);
    	// 不是汉字直接返回
    	result = first;
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        if (first.matches("[\\u4E00-\\u9FA5]+")) {
        	try {
				char[] input = first.toCharArray();
				String[] temp = toPinyinArray(input[0], format);
				if (temp != null) {
					// A Han character without a reading falls through and returns itself.
					result = temp[0].substring(0, 1);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				result = "";
				e.printStackTrace();
			}
        }
        return result;
    }

    /**
     * pinyin4j may return several readings, or null for a character it does not know; both cases
     * reach the callers above.
     */
    public static String[] toPinyinArray(char ch, HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
        String chStr = "" + ch;
        // Entries from polyPhoneMap override the converter and give exactly one reading. They are
        // lower-cased only when the format asks for lower case, otherwise upper-cased.
        if (polyPhoneMap.containsKey(chStr)) {
            if (HanyuPinyinCaseType.LOWERCASE == format.getCaseType()) {
                return new String[] { polyPhoneMap.get(chStr).toLowerCase() };
            } else {
                return new String[] { polyPhoneMap.get(chStr).toUpperCase() };
            }
        } else {
            return PinyinHelper.toHanyuPinyinStringArray(ch, format);
        }
    }

    public static boolean isDigits(String str) {
        // The whole string must match, so "" and non-ASCII digits give false; the pattern is
        // compiled on each call.
        return Pattern.compile("[0-9]+").matcher(str).matches();
    }

    public static boolean isAlphabetic(String str) {
        // Only ASCII letters count; getPinyinKeys and getInitialLetter use this to decide whether
        // a non-Han character gets its own index letter or "*".
        return Pattern.compile("[a-zA-Z]+").matcher(str).matches();
    }

    public static boolean isAlphanumeric(String str) {
        return Pattern.compile("[a-zA-Z0-9]+").matcher(str).matches();
    }

    public static String getCategoryLetter(String text) {
        // Behaves exactly like getInitialLetter, including throwing on empty text.
        return getInitialLetter(text);
    }

    public static String toPinyin(String text) {
        return getPinyin(text);
    }

    public static HashSet<String> combinePinyin(List<String> polyPinyin) {
        return getPinyinCombinations(polyPinyin);
    }

    public static boolean isLetters(String text) {
        return isAlphabetic(text);
    }

    /** Converts once in the background, so that the pinyin library reads its dictionary into memory */
    public static void initDictionary(String text) {
        // Empty text is swapped for a fixed character inside the Han range so the call reaches the
        // converter; null text throws. The first call also builds polyPhoneMap.
        getPinyin(text.isEmpty() ? "\u97f3" : text);
    }
}
