package com.dornemex.bos.qing.macro.domain;

import java.util.List;

/**
 * A model that references macros.
 */
public interface IMacroRefable {

	/**
	 * The uids of the macros this model references.
	 */
	List<String> collectMacroUid();

}
