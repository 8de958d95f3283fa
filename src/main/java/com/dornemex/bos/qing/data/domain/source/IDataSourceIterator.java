/*
 * Row-by-row contract for dataset iterators: call hasNext before each next, which returns one row
 * as a column-name-to-value map, and call close once iteration ends.
 */
package com.dornemex.bos.qing.data.domain.source;

import com.dornemex.bos.qing.data.exception.AbstractSourceException;

import java.util.Map;

public interface IDataSourceIterator {
    /**
     * 如果迭代器有下一个值返回true，否则返回false
     * @return
     * @throws InterruptedException
     * @throws AbstractSourceException 
     */
    boolean hasNext() throws InterruptedException, AbstractSourceException;
    
    /**
     * 返回下一行的数据，数据以map的形式返回
     * @return 
     * @throws AbstractSourceException 
     */
    Map<String, Object> next() throws AbstractSourceException;
    
    /**
     * 当迭代结束后需要调用此方法
     */
    void close();
}
