/*
 * Wraps a text-to-speech locale code together with a Context, so that toString can show the
 * localized name of the language. The values array fixes the order that maps each code to an entry
 * of R.array.cardbox_tts_languages. Unknown codes print as an empty string instead of failing.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;
import java.util.List;

public class TtsLanguage {
    /**
     * NONE is the empty code. It comes first in values, so the first name in the resource array
     * belongs to it.
     */
    public static final String NONE = "";
    public static final String CHINESE = "zh_CN";
    public static final String CROATIAN = "hr_HR";
    public static final String BOSNIAN = "bs_BA";
    public static final String ENGLISH_UK = "en_GB";
    public static final String ENGLISH_USA = "en_US";
    public static final String FRENCH = "fr_FR";
    public static final String GERMAN = "de_DE";
    public static final String GREEK = "el_GR";
    public static final String HINDI = "hi_IN";
    public static final String ITALIAN = "it_IT";
    public static final String JAPANESE = "ja_JP";
    public static final String KOREAN = "ko_KR";
    public static final String DUTCH = "nl_NL";
    public static final String POLISH = "pl_PL";
    public static final String ROMANIAN = "ro_RO";
    public static final String RUSSIAN = "ru_RU";
    public static final String SERBIAN = "sr_SP";
    public static final String SPANISH = "es_ES";
    public static final String SWEDISH = "sv_SE";
    String value;
    Context context;
    /**
     * This array is sorted alphabetically by English name rather than in declaration order, and it
     * must match cardbox_tts_languages entry by entry. For example, BOSNIAN sits at index 1 and
     * takes the second name.
     */
    public static final String[] values = {NONE, BOSNIAN, CHINESE, CROATIAN, DUTCH,
            ENGLISH_UK, ENGLISH_USA, FRENCH, GERMAN, GREEK, HINDI, ITALIAN, JAPANESE, KOREAN,
            POLISH, ROMANIAN, RUSSIAN, SERBIAN, SPANISH, SWEDISH};

    public TtsLanguage(String value, Context context) {
        this.value = value;
        this.context = context;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The result starts out empty, so any failed lookup below still returns an empty string.
        String s = "";
        try {
            String[] languageNames = context.getResources().getStringArray(R.array.cardbox_tts_languages);
            List<String> valueList = Arrays.asList(values);
            // An unknown or null value makes indexOf return -1. That index throws
            // ArrayIndexOutOfBoundsException, which is caught, so s stays empty. A resource array
            // shorter than values fails the same way.
            s = languageNames[valueList.indexOf(value)];
        } catch (ArrayIndexOutOfBoundsException e) { }
        return s;
    }
}
