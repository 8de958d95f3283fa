package com.dornemex.bos.qing.util;

/**
 * Closes resources quietly: nulls are skipped and close errors are logged, not thrown.
 */
public class CloseUtil {

	public static void close(AutoCloseable... closeables) {
		if (closeables == null) {
			return;
		}
		// Every resource is tried, so one failing close does not skip the rest.
		for (AutoCloseable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					LogUtil.debug("close error", e);
				}
			}
		}
	}
}
