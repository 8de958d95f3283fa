package com.dornemex.bos.qing.data.model.designtime.source;

/**
 * A source backed by an uploaded file kept in the persistent data-modelling storage.
 */
public interface IFileSavable {

	/**
	 * The name of the stored file, not the user's original file name.
	 */
	String getFileUrl();
}
