/*
 * Mutable holder for the context of one read of a file source entity: writer, filter, runtime
 * entity, source runtime entity, file domain, source definition, topN and a preview flag.
 * Excel03Model passes it to its sheet handlers, and Excel07Model passes it to Excel07Parser. It
 * validates nothing; every field starts null or zero except isPreview, which starts true.
 */
package com.dornemex.bos.qing.data.domain.source.file.model;

import com.dornemex.bos.qing.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.runtime.IRuntimeFilter;
import com.dornemex.bos.qing.data.model.runtime.RuntimeEntity;
import com.dornemex.bos.qing.datasource.spec.IDataSourceWriter;

/**
 * 实体的运行时参数
 */
public class RunningTimeParams {

    private IDataSourceWriter dataSourceWriter;
    private IRuntimeFilter runtimeFilter;
    private RuntimeEntity runtimeEntity;
    private IFileSourceDomain fileSourceDomain;
    private AbstractSource source;
    /**
     * Set separately from AbstractFileModel's topN; nothing in this class ties the two values
     * together.
     */
    private int topN;

    /**
     * Kept apart from runtimeEntity; this class neither links nor compares the two.
     */
    private RuntimeEntity sourceRuntimeEntity;

    public RuntimeEntity getSourceRuntimeEntity() {
        return sourceRuntimeEntity;
    }

    public void setSourceRuntimeEntity(final RuntimeEntity sourceRuntimeEntity) {
        this.sourceRuntimeEntity = sourceRuntimeEntity;
    }

    public int getTopN() {
        return topN;
    }

    public void setTopN(final int topN) {
        this.topN = topN;
    }

    /**
     * Starts true, so callers must call setPreview(false) to clear it.
     */
    private boolean isPreview = true;

    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(final boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void setDataSourceWriter(final IDataSourceWriter dataSourceWriter) {
        this.dataSourceWriter = dataSourceWriter;
    }

    public void setRuntimeFilter(final IRuntimeFilter runtimeFilter) {
        this.runtimeFilter = runtimeFilter;
    }

    public void setRuntimeEntity(final RuntimeEntity runtimeEntity) {
        this.runtimeEntity = runtimeEntity;
    }

    public void setFileSourceDomain(final IFileSourceDomain fileSourceDomain) {
        this.fileSourceDomain = fileSourceDomain;
    }

    public void setSource(final AbstractSource source) {
        this.source = source;
    }

    public AbstractSource getSource() {
        return source;
    }

    public IFileSourceDomain getFileSourceDomain() {
        return fileSourceDomain;
    }

    public IDataSourceWriter getDataSourceWriter() {
        return dataSourceWriter;
    }

    public IRuntimeFilter getRuntimeFilter() {
        return runtimeFilter;
    }

    public RuntimeEntity getRuntimeEntity() {
        return runtimeEntity;
    }

}
