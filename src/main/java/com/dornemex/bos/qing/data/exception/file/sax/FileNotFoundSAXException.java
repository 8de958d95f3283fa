/*
 * SAXException carrying a FileNotFoundException, so a missing file can be raised from SAX parsing
 * code.
 */
package com.dornemex.bos.qing.data.exception.file.sax;

import java.io.FileNotFoundException;

import org.xml.sax.SAXException;

public class FileNotFoundSAXException extends SAXException {

	private static final long serialVersionUID = -2525741022763357669L;

	public FileNotFoundSAXException(FileNotFoundException e) {
		super( e );
	}

}
