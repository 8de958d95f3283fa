package com.dornemex.bos.qing.data.model.designtime.source;

/**
 * An XML file whose record paths are entities.
 */
public class XMLSource extends FileSource {

	/**
	 * FileSource.subFromXml replaces this preset with the stored fileType.
	 */
	public XMLSource() {
		super(FileType.XML);
	}
}
