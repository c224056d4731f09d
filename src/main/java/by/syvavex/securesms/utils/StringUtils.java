package by.syvavex.securesms.utils;

import android.content.Context;

public class StringUtils {

    private static final String OTHER_SYMBOL = "#";

    /**
     * The last seven characters, or the whole text when shorter. Phone numbers in different
     * formats of the same line end alike.
     */
    public static String getLastSevenSymbols(String text) {
        return text.length() > 7 ? text.substring(text.length() - 7) : text;
    }

    /**
     * The upper-cased first letter of the name, or "#" when the name is empty or starts with
     * anything else.
     */
    public static String getFirstContactSymbol(Context context, String name) {
        if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0))) {
            return OTHER_SYMBOL;
        }
        return name.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale);
    }

    /**
     * Picks the word form for the number from forms {one, few, many}: 1, 21 take "one"; 2-4, 22-24
     * take "few"; 0, 5-20, 25 take "many".
     */
    public static String pluralForNumber(String[] forms, int number) {
        int n = Math.abs(number) % 100;
        int last = n % 10;
        if (last == 1 && n != 11) {
            return forms[0];
        } else if (last >= 2 && last <= 4 && (n < 12 || n > 14)) {
            return forms[1];
        }
        return forms[2];
    }
}
