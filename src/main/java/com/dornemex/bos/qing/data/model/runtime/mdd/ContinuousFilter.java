/*
 * Stores a floor and a ceiling as untyped values plus a contain-null flag, on top of the operate
 * string handed to AbstractFilter; the getters and setters only read and write these fields, with
 * no checks on them.
 */
package com.dornemex.bos.qing.data.model.runtime.mdd;

public class ContinuousFilter extends AbstractFilter {
    
    public ContinuousFilter(String operate) {
        super(operate);
    }
    
    private boolean isContainNull;

    private Object floor;

    private Object ceiling;
    
    public boolean isContainNull() {
        return isContainNull;
    }

    public void setContainNull(boolean isContainNull) {
        this.isContainNull = isContainNull;
    }

    public Object getCeiling() {
        return ceiling;
    }

    public void setCeiling(Object ceiling) {
        this.ceiling = ceiling;
    }

    public Object getFloor() {
        return floor;
    }

    public void setFloor(Object floor) {
        this.floor = floor;
    }

    
    
}
