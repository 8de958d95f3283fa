/*
 * Adds no members; subclasses inherit everything from AbstractDataSourceDomain unchanged.
 */
package com.dornemex.bos.qing.data.domain.source.bizmeta;

import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;

public abstract class AbstractBizMetaSourceDomain extends AbstractDataSourceDomain {
}
