package com.dornemex.bos.qing.common.exception;

/**
 * Failures raised by the host integration layer.
 */
public abstract class AbstractQingIntegratedException extends AbstractQingException {
	private static final long serialVersionUID = -2609542740853106253L;

	/**
	 * Only a message form exists, so no cause can be attached through this type.
	 */
	public AbstractQingIntegratedException(String message, int errorCode) {
		super(message, errorCode);
	}
}
