/*
 * Wraps a DataSourcePersistenceException in a SAXException so it can be thrown from SAX handler
 * callbacks, and returns it typed through getCause.
 */
package com.dornemex.bos.qing.data.exception.file.sax;

import com.dornemex.bos.qing.datasource.exception.DataSourcePersistenceException;

import org.xml.sax.SAXException;

public class DataSourceExceptionSAXException extends SAXException {
	private static final long serialVersionUID = 5866240670244331573L;

	public DataSourceExceptionSAXException( DataSourcePersistenceException e ) {
		super( e );
	}

	/**
	 * The cast holds since the only constructor stores a DataSourcePersistenceException as the
	 * wrapped exception.
	 */
	@Override
	public synchronized DataSourcePersistenceException getCause() {
		return ( DataSourcePersistenceException )super.getCause();
	}
}
