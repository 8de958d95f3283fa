/*
 * Contract for sources that can list a catalog: given a source definition, it returns the entries
 * as names or throws AbstractSourceException.
 */
package com.dornemex.bos.qing.data.domain.source;

import com.dornemex.bos.qing.data.exception.AbstractSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.vo.NameVO;

import java.util.List;

/**
 * 数据库集实现此接口后可获取目录
 */
public interface IGetCatlogable {

    List<NameVO> getCatlog(AbstractSource source) throws AbstractSourceException;

}
