/*
 * SubjectDataModelingException whose three constructors all use code 2011005, taking a message, a
 * cause, or both.
 */
package com.dornemex.bos.qing.data.exception;

public class ModelPersistenceException extends SubjectDataModelingException {

	private static final long serialVersionUID = -5554350131671237040L;
	
	public ModelPersistenceException(String message) {
		super(message, 2011005);
	}
	
	public ModelPersistenceException(Throwable cause) {
		super(cause, 2011005);
	}


	public ModelPersistenceException(String message, Throwable cause) {
		super(message, cause, 2011005);
	}
}
