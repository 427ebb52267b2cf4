package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpMatchUtils {

    private static final Pattern URL = Pattern.compile(
            "https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    /** The http(s) URLs in the text, in order; trailing punctuation is not part of a URL. */
    public static LinkedList<String> getUrlFromString(String text) {
        LinkedList<String> urls = new LinkedList<>();
        Matcher m = URL.matcher(text);
        while (m.find()) {
            urls.add(m.group());
        }
        return urls;
    }
}
