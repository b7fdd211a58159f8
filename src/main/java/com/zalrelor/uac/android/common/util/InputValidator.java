package com.zalrelor.uac.android.common.util;

import java.util.regex.Pattern;

/**
 * Checks for the real-name form: a name of 2 to 20 Chinese characters or letters (with the middle
 * dot of transliterated names), and an 18-digit ID card number with a valid check digit.
 */
public class InputValidator {
    private static final Pattern NAME = Pattern.compile("[\\u4e00-\\u9fa5A-Za-z·•\\s]{2,20}");
    private static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dXx]");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name.trim()).matches();
    }

    public static boolean isValidIdCard(String idCard) {
        if (idCard == null || !ID_CARD.matcher(idCard).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODES[sum % 11];
    }
}
