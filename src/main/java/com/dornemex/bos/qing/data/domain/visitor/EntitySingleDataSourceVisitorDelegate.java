/*
 * Presents a single-data-source visitor as an entity-level visitor by forwarding iteration,
 * distinct-value collection, date and number ranges, and data checks to the wrapped delegate. The
 * entity and its runtime metadata go to the base class.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSFieldKey;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.model.filter.IPushdownFilter;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.IDataIterator;
import com.dornemex.bos.qing.datasource.spec.IDataSourceCountable;
import com.dornemex.bos.qing.datasource.spec.IDistinctValueCollecter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class EntitySingleDataSourceVisitorDelegate extends AbstractEntityDataSourceVisitor implements IDataSourceCountable {
    private AbstractSingleDataSourceVisitor delegate;

    /**
     * The delegate is stored as given and receives every data call.
     */
    public EntitySingleDataSourceVisitorDelegate(AbstractEntity entity, DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor delegate) {
        super(entity, dsMetaEntity);
        this.delegate = delegate;
    }

    @Override
    public IDataIterator iterator() throws AbstractDataSourceException {
        return delegate.iterator();
    }

    @Override
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields, List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException,
            InterruptedException {
        delegate.doCollectDistinctValue(valueCollecter, fields, exsitField, filters);
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        return delegate.getDateScope(field);
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        return delegate.getNumberScope(field);
    }

    @Override
    public boolean hasData() {
        return delegate.hasData();
    }

    /**
     * Reports the delegate's row count when the delegate implements IDataSourceCountable.
     * Otherwise it returns -1, because this class always claims to be countable even when its
     * delegate is not.
     */
    @Override
    public long getRowCount() {
        if (delegate instanceof IDataSourceCountable) {
            return ((IDataSourceCountable) delegate).getRowCount();
        }
        return -1;
    }

}
