package com.example.H5PlusPlugin;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {

    /**
     * Reads or writes one string in the SharedPreferences called name. keyValue holds {key, value}:
     * with write false it returns the value stored under key, or null when there is none; with
     * write true it stores value under key and returns it.
     */
    public static String editShare(Context context, String name, String[] keyValue, boolean write) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (write) {
            preferences.edit().putString(keyValue[0], keyValue[1]).commit();
            return keyValue[1];
        }
        return preferences.getString(keyValue[0], null);
    }

    /**
     * True for a Chinese character (CJK unified ideographs, extension A, compatibility ideographs).
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * True for Chinese and full-width punctuation: CJK symbols and punctuation (、。《》【】), the
     * general punctuation used in Chinese text (“”‘’…—), CJK compatibility and vertical forms, and
     * the full-width forms (，：！（）￥), but not the half-width katakana of that block.
     */
    public static boolean isChinesePunctuation(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || block == Character.UnicodeBlock.VERTICAL_FORMS
                || (c >= 0xFF01 && c <= 0xFF60) || (c >= 0xFFE0 && c <= 0xFFE6);
    }
}
