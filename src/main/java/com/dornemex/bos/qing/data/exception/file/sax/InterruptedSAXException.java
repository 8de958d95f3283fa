/*
 * SAXException, with or without a wrapped exception, used to stop XML parsing early.
 */
package com.dornemex.bos.qing.data.exception.file.sax;

import org.xml.sax.SAXException;

/**
 * 当 xml 解析中断，抛到 SAXParser 上层，不需要继续解析时抛出此异常<br>
 */
public class InterruptedSAXException extends SAXException {

	private static final long serialVersionUID = 4162683737455380537L;

	/**
	 * No wrapped exception; for a plain stop with no underlying error.
	 */
	public InterruptedSAXException() {
	}

	public InterruptedSAXException(Exception e) {
		super(e);
	}

}
