package com.dornemex.bos.qing.data.model.designtime;

/**
 * Supplies a source-specific extension object attached to an entity at run time.
 */
public interface IEntityExtensionProvider<T> {

	/**
	 * The type T is chosen by each source implementing this.
	 */
	T getExtendObject();
}
