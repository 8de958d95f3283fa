/*
 * Iterator contract whose hasNext, next and close may each throw the checked AbstractMDDException.
 */
package com.dornemex.bos.qing.data.domain.source.mdd;

import com.dornemex.bos.qing.data.exception.mdd.AbstractMDDException;

public interface ICellIterator<E> {
    public boolean hasNext() throws AbstractMDDException;

    public E next() throws AbstractMDDException;

    public void close() throws AbstractMDDException;

}
