package com.dornemex.bos.qing.data.util.formate;

/**
 * Outcome of matching a text against the known date formats: whether one matched, its
 * SimpleDateFormat pattern and whether that pattern has a time part.
 */
public class DateFormateMatchResult {

    private final boolean succeed;
    private final String dateFormate;
    private final boolean hasTime;

    /**
     * Package-private, so results are made only inside this package. A failed match has a null
     * pattern and no time.
     */
    DateFormateMatchResult(boolean succeed, String dateFormate, boolean hasTime) {
        this.succeed = succeed;
        this.dateFormate = dateFormate;
        this.hasTime = hasTime;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getDateFormate() {
        return dateFormate;
    }

    public boolean isHasTime() {
        return hasTime;
    }
}
