package com.dornemex.bos.qing.data.model.designtime.source;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.data.exception.ModelParseException;

/**
 * A delimited text file (csv or txt) read as one entity, its first row being the header.
 */
public class TextSource extends FileSource {

	private String splitSign = ",";
	/**
	 * Quote character; blank means '"'.
	 */
	private String textLimitSign;
	/**
	 * Charset name the file is read with.
	 */
	private String characterSet = "UTF-8";

	/**
	 * Starts as CSV. FileSource.subFromXml replaces this with the stored fileType, so TXT files
	 * use this class too.
	 */
	public TextSource() {
		super(FileType.CSV);
	}

	public String getSplitSign() {
		return splitSign;
	}

	public String getTextLimitSign() {
		return textLimitSign;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	@Override
	protected void subToXml(IXmlElement node) {
		// The common file attributes go into the same node, ahead of the text-specific ones.
		super.subToXml(node);
		node.setAttribute("splitSign", splitSign);
		if (textLimitSign != null) {
			node.setAttribute("textLimitSign", textLimitSign);
		}
		node.setAttribute("characterSet", characterSet);
	}

	@Override
	protected void subFromXml(IXmlElement node) throws ModelParseException {
		// The defaults "," and UTF-8 apply only to objects built here. On read, both attributes
		// must be present.
		super.subFromXml(node);
		splitSign = node.getAttribute("splitSign");
		textLimitSign = node.getAttribute("textLimitSign");
		characterSet = node.getAttribute("characterSet");
		if (splitSign == null || characterSet == null) {
			throw new ModelParseException("TextSource's splitSign and characterSet must be not null.");
		}
	}
}
