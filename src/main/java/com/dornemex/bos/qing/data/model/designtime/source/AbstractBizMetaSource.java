package com.dornemex.bos.qing.data.model.designtime.source;

import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;

/**
 * A business-metadata source of the host platform; concrete kinds and their domains are
 * registered by the host under their bizMetaType.
 */
public abstract class AbstractBizMetaSource extends AbstractSource {

	private String bizMetaType;

	/**
	 * The SourceType is always BizMeta. bizMetaType alone tells the concrete kinds apart and is
	 * fixed at construction.
	 */
	protected AbstractBizMetaSource(String bizMetaType) {
		super(SourceType.BizMeta);
		this.bizMetaType = bizMetaType;
	}

	public String getBizMetaType() {
		return bizMetaType;
	}
}
