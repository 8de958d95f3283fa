/*
 * A static block builds twelve anchored regexes, one for each of four separator styles at three
 * precisions, with a parallel list of SimpleDateFormat patterns. executeMatch tests them in turn
 * and returns the pattern at the same index as the regex that matched.
 */
package com.dornemex.bos.qing.data.util.formate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recognizes date and date-time texts such as "2024-01-31", "2024/1/31 08:30:00", "2024.01.31"
 * or "2024年1月31日 08:30", checking month, day and time ranges.
 */
public final class DateFormateHelper {

    private static final String MONTH = "(0?[1-9]|1[0-2])";
    /**
     * Day accepts 1 to 31 in every month, so "2024-02-30" still matches.
     */
    private static final String DAY = "(0?[1-9]|[12]\\d|3[01])";
    /**
     * Exactly one space separates date and time; hour and minute may have one digit.
     */
    private static final String HOUR_MINUTE = " ([01]?\\d|2[0-3]):[0-5]?\\d";
    private static final String SECOND = ":[0-5]?\\d";

    private static final List<Pattern> REGEXES = new ArrayList<Pattern>(16);
    private static final List<String> FORMATES = new ArrayList<String>(16);

    static {
        // Each row holds the text after the year, after the month and after the day; the first
        // three rows have no day suffix.
        String[][] dateParts = { { "-", "-", "" }, { "/", "/", "" }, { ".", ".", "" }, { "年", "月", "日" } };
        for (String[] part : dateParts) {
            // Pattern.quote makes "." match only a literal dot.
            String dateRegex = "\\d{4}" + Pattern.quote(part[0]) + MONTH + Pattern.quote(part[1]) + DAY
                    + (part[2].isEmpty() ? "" : Pattern.quote(part[2]));
            // The "年" row gives "yyyy年MM月dd日".
            String dateFormate = "yyyy" + part[0] + "MM" + part[1] + "dd" + part[2];
            add(dateRegex + HOUR_MINUTE + SECOND, dateFormate + " HH:mm:ss");
            add(dateRegex + HOUR_MINUTE, dateFormate + " HH:mm");
            add(dateRegex, dateFormate);
        }
    }

    private DateFormateHelper() {
    }

    private static void add(String regex, String formate) {
        REGEXES.add(Pattern.compile("^" + regex + "$"));
        FORMATES.add(formate);
    }

    /**
     * Null, blank or unknown text gives a result that has not succeeded.
     */
    public static DateFormateMatchResult executeMatch(String value) {
        if (value != null) {
            for (int i = 0; i < REGEXES.size(); i++) {
                if (REGEXES.get(i).matcher(value).matches()) {
                    String formate = FORMATES.get(i);
                    // Only time patterns contain ':', so "yyyy-MM-dd HH:mm" has a time and
                    // "yyyy-MM-dd" has none.
                    return new DateFormateMatchResult(true, formate, formate.indexOf(':') > 0);
                }
            }
        }
        return new DateFormateMatchResult(false, null, false);
    }
}
