package com.dornemex.bos.qing.common.exception;

/**
 * Unchecked failure of a call into the host integration layer.
 */
public class IntegratedRuntimeException extends RuntimeException {
	/**
	 * Unchecked, so it passes through callers that declare no exceptions.
	 */
	private static final long serialVersionUID = 7710958296521468183L;
}
