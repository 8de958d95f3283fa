package com.dornemex.bos.qing.datasource.model.filter;

import com.dornemex.bos.qing.datasource.meta.DSFieldKey;

/**
 * A closed range filter, floor <= value <= ceiling; a null bound is open. Null values pass when
 * containNull is set.
 */
public class UnderDSContinuousFilter extends AbstractUnderDSFilter {
    private Object floor;
    private Object ceiling;
    private boolean containNull;

    /**
     * Both ends are inclusive, unlike the start-inclusive, end-exclusive pair that
     * RelativeDateValueHandler binds.
     */
    public UnderDSContinuousFilter(DSFieldKey field, Object floor, Object ceiling, boolean containNull) {
        super(field);
        this.floor = floor;
        this.ceiling = ceiling;
        this.containNull = containNull;
    }

    public Object getFloor() {
        return floor;
    }

    public Object getCeiling() {
        return ceiling;
    }

    public boolean isContainNull() {
        return containNull;
    }
}
