/*
 * Keeps one process-wide macro collector that a host sets through
 * registBizMetaSourceMacroRefCollector. While none is set, getBizMetaSourceMacroRefCollector hands
 * out a collector whose two overloads each return a new empty list, so callers never receive null.
 */
package com.dornemex.bos.qing.macro.domain;

import com.dornemex.bos.qing.data.model.designtime.source.AbstractBizMetaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the macro collector the host server registers; without one, collectors find no macros.
 */
public class DesignTimeMacroRegister {

	private static final ICollectBizMetaSourceRefMacro NO_MACRO_COLLECTOR = new ICollectBizMetaSourceRefMacro() {

		@Override
		public List<String> collectMacroUId(AbstractBizMetaSource source) {
			return new ArrayList<String>(0);
		}

		@Override
		public List<String> collectMacroUId(AbstractBizMetaSource source, String entityId) {
			return new ArrayList<String>(0);
		}
	};

	/**
	 * volatile so that a collector registered on one thread is seen by readers on other threads; a
	 * later registration replaces the earlier one, and registering null falls back to the empty
	 * collector.
	 */
	private static volatile ICollectBizMetaSourceRefMacro bizMetaSourceMacroRefCollector;

	public static void registBizMetaSourceMacroRefCollector(ICollectBizMetaSourceRefMacro collector) {
		bizMetaSourceMacroRefCollector = collector;
	}

	public static ICollectBizMetaSourceRefMacro getBizMetaSourceMacroRefCollector() {
		ICollectBizMetaSourceRefMacro collector = bizMetaSourceMacroRefCollector;
		return collector == null ? NO_MACRO_COLLECTOR : collector;
	}

}
