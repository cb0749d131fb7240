/*
 * Turns emoticon codes inside text into inline images. The static block pairs each ee_ code with
 * the drawable of the same number, by array position, in emoticons. getSmiledText finds bracketed
 * candidates with SMILE_PATTERN and adds an ImageSpan only for candidates found in the map.
 * containsKey uses the same map.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.txtws.lvmeng.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 文字里的表情代码(如"[):]")与表情图片ee_1..ee_35互相对应。
 * ChatActivity按字段名ee_x反射取表情代码, 所以字段名不能改
 */
public class SmileUtils {

    public static final String ee_1 = "[):]";
    public static final String ee_2 = "[:D]";
    public static final String ee_3 = "[;)]";
    public static final String ee_4 = "[:-o]";
    public static final String ee_5 = "[:p]";
    public static final String ee_6 = "[(H)]";
    public static final String ee_7 = "[:@]";
    public static final String ee_8 = "[:s]";
    public static final String ee_9 = "[:$]";
    public static final String ee_10 = "[:(]";
    public static final String ee_11 = "[:'(]";
    public static final String ee_12 = "[:|]";
    public static final String ee_13 = "[(a)]";
    public static final String ee_14 = "[8o|]";
    public static final String ee_15 = "[8-|]";
    public static final String ee_16 = "[+o(]";
    public static final String ee_17 = "[<o)]";
    public static final String ee_18 = "[|-)]";
    public static final String ee_19 = "[*-)]";
    public static final String ee_20 = "[:-#]";
    public static final String ee_21 = "[:-*]";
    public static final String ee_22 = "[^o)]";
    public static final String ee_23 = "[8-)]";
    public static final String ee_24 = "[(|)]";
    public static final String ee_25 = "[(u)]";
    public static final String ee_26 = "[(S)]";
    public static final String ee_27 = "[(*)]";
    public static final String ee_28 = "[(#)]";
    public static final String ee_29 = "[(R)]";
    public static final String ee_30 = "[({)]";
    public static final String ee_31 = "[(})]";
    public static final String ee_32 = "[(k)]";
    public static final String ee_33 = "[(F)]";
    public static final String ee_34 = "[(W)]";
    public static final String ee_35 = "[(D)]";

    // 表情代码都是方括号括起的1到4个字符
    private static final Pattern SMILE_PATTERN = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");

    /**
     * Maps each code to a drawable id. It is filled once during class initialization and only read
     * after that.
     */
    private static final Map<String, Integer> emoticons = new HashMap<String, Integer>();

    static {
        // codes and resIds must stay the same length and order. An extra code without a drawable
        // throws ArrayIndexOutOfBoundsException while the class initializes. A new code must also
        // have 1 to 4 inner characters, or the pattern never matches it.
        String[] codes = {ee_1, ee_2, ee_3, ee_4, ee_5, ee_6, ee_7, ee_8, ee_9, ee_10, ee_11, ee_12,
                ee_13, ee_14, ee_15, ee_16, ee_17, ee_18, ee_19, ee_20, ee_21, ee_22, ee_23, ee_24,
                ee_25, ee_26, ee_27, ee_28, ee_29, ee_30, ee_31, ee_32, ee_33, ee_34, ee_35};
        int[] resIds = {R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4,
                R.drawable.ee_5, R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8, R.drawable.ee_9,
                R.drawable.ee_10, R.drawable.ee_11, R.drawable.ee_12, R.drawable.ee_13,
                R.drawable.ee_14, R.drawable.ee_15, R.drawable.ee_16, R.drawable.ee_17,
                R.drawable.ee_18, R.drawable.ee_19, R.drawable.ee_20, R.drawable.ee_21,
                R.drawable.ee_22, R.drawable.ee_23, R.drawable.ee_24, R.drawable.ee_25,
                R.drawable.ee_26, R.drawable.ee_27, R.drawable.ee_28, R.drawable.ee_29,
                R.drawable.ee_30, R.drawable.ee_31, R.drawable.ee_32, R.drawable.ee_33,
                R.drawable.ee_34, R.drawable.ee_35};
        for (int i = 0; i < codes.length; i++) {
            emoticons.put(codes[i], resIds[i]);
        }
    }

    /**
     * 把文字中的表情代码换成表情图片
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        // The pattern allows no brackets inside, so in "[[:D]" the match starts at the second
        // bracket, giving "[:D]". find resumes after each match, so spans never overlap.
        // Candidates that are not in the map, such as "[abc]", stay plain text.
        Matcher matcher = SMILE_PATTERN.matcher(spannable);
        while (matcher.find()) {
            Integer resId = emoticons.get(matcher.group());
            if (resId != null) {
                // The code characters remain in the text but are drawn as the image.
                // EXCLUSIVE_EXCLUSIVE keeps characters typed at either edge outside the span.
                spannable.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * 是否为表情代码
     */
    public static boolean containsKey(String key) {
        // Exact lookup, so the brackets must be included: "[:D]" is true, ":D" is false.
        return emoticons.containsKey(key);
    }
}
