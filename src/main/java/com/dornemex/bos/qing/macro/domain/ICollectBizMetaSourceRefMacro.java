package com.dornemex.bos.qing.macro.domain;

import com.dornemex.bos.qing.data.model.designtime.source.AbstractBizMetaSource;

import java.util.List;

/**
 * Collects the uids of the macros a business-meta source uses; results are never null.
 */
public interface ICollectBizMetaSourceRefMacro {

	/**
	 * Returns an empty list, not null, when the source uses no macros.
	 */
	List<String> collectMacroUId(AbstractBizMetaSource source);

	List<String> collectMacroUId(AbstractBizMetaSource source, String entityId);

}
