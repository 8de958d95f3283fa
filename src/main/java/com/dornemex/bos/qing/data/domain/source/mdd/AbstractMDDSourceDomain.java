/*
 * Base for multidimensional source domains. Subclasses supply getSchema and getCatlog, each
 * reading a source definition and returning NameVO lists. getCatlog fulfils IGetCatlogable with
 * errors narrowed to AbstractMDDSourceException.
 */
package com.dornemex.bos.qing.data.domain.source.mdd;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.IGetCatlogable;
import com.dornemex.bos.qing.data.exception.AbstractMDDSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.vo.NameVO;

import java.util.List;

public abstract class AbstractMDDSourceDomain extends AbstractDataSourceDomain implements IGetCatlogable {

    public abstract List<NameVO> getSchema(AbstractSource source) throws AbstractMDDSourceException;

    //IGetCatlogable
    @Override
    public abstract List<NameVO> getCatlog(AbstractSource source) throws AbstractMDDSourceException;
}
