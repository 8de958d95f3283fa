package com.dornemex.bos.qing.data.model.runtime.mdd;

/**
 * Base of the cube query filters; the operate names the filter's operation.
 */
public abstract class AbstractFilter {

    private final String operate;

    /**
     * Subclasses pass their operation name. It is fixed for the life of the instance.
     */
    protected AbstractFilter(String operate) {
        this.operate = operate;
    }
}
