/*
 * Converts text into the digit string a phone keypad would produce for it, one output character
 * per input character.
 */
package com.belbefen.android.search;

import org.apache.http.util.TextUtils;

public class SearchUtils
{
    private static final String TAG= "[EASIIO]SearchUtils";

    // Maps lower-case letters to their T9 keypad digits; other characters are kept as they are.
    public static String charToT9(String input) {
        String t9 = "";
        String t9_char = "";
        String c = "";
        // Null and empty input both give an empty string.
        if (TextUtils.isEmpty(input))
            return t9;

        int k = input.length();
        // Each character is tested on its own. Example: "Bob1" gives "B" (upper case is not
        // matched), "6", "2", "1", so the result is "B621".
        for (int i = 0; i < k; i++) {
            c = String.valueOf(input.charAt(i));
            if ((c.equals("a")) || (c.equals("b")) || c.equals("c") || c.equals("2")) {
                t9_char = "2";
            } else if (c.equals("d") || c.equals("e") || c.equals("f") || c.equals("3")) {
                t9_char = "3";
            } else if (c.equals("g") || c.equals("h") || c.equals("i") || c.equals("4")) {
                t9_char = "4";
            } else if (c.equals("j") || c.equals("k") || c.equals("l") || c.equals("5")) {
                t9_char = "5";
            } else if (c.equals("m") || c.equals("n") || c.equals("o") || c.equals("6")) {
                t9_char = "6";
            } else if (c.equals("p") || c.equals("q") || c.equals("r") || c.equals("s") || c.equals("7")) {
                t9_char = "7";
            } else if (c.equals("t") || c.equals("u") || c.equals("v") || c.equals("8")) {
                t9_char = "8";
            } else if (c.equals("w") || c.equals("x") || c.equals("y") || c.equals("z") || c.equals("9")) {
                t9_char = "9";
            } else {
                t9_char = c;
            }
            t9 = t9 + t9_char;
        }

        return t9;
    }

}
