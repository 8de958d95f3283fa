package com.dornemex.bos.qing.datasource.model.filter;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;

import java.util.List;

/**
 * A value-list filter. An empty string in the selection stands for null. For a date field the
 * part value says which part of the date is compared: DATE_EXACT selects days by epoch millis,
 * the other parts by their number (year 2024, quarter 1-4, month 1-12, day of month 1-31). A
 * positive fiscal year start is the month (1-12) the fiscal year begins with.
 */
public class UnderDSDiscreteFilter extends AbstractUnderDSFilter {

    /**
     * For example, MONTH with ["1", "12"] selects January and December of any year. With
     * DATE_EXACT, each entry is a day's epoch millis as text.
     */
    public enum PartValue {
        DATE_EXACT, YEAR, QUARTER, MONTH, DAY
    }

    private List<String> selected;
    private boolean exclude;
    private PartValue partValue;
    private int fiscalYearStart;

    public UnderDSDiscreteFilter(DSFieldKey field, List<String> selected, boolean exclude, PartValue partValue,
            int fiscalYearStart) {
        super(field);
        // The list is stored as given, so later changes by the caller show through getSelected.
        this.selected = selected;
        this.exclude = exclude;
        this.partValue = partValue;
        this.fiscalYearStart = fiscalYearStart;
    }

    public List<String> getSelected() {
        return selected;
    }

    public boolean isExclude() {
        return exclude;
    }

    public PartValue getPartValue() {
        return partValue;
    }

    public int getFiscalYearStart() {
        return fiscalYearStart;
    }
}
