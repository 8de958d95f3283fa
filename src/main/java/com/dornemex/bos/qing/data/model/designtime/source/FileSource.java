/*
 * Holds the file part of a source: its file type, the uploaded name, the stored file reference and
 * the row count used for type inference. It writes and reads these as attributes in the
 * AbstractSource hooks. The subclass constructor fixes fileType, but subFromXml reloads it from
 * the XML. defineTypeRowCount keeps its default of 100 when the attribute is absent.
 */
package com.dornemex.bos.qing.data.model.designtime.source;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.SourceType;

/**
 * A source read from one uploaded file. fileName is the original name with its extension,
 * fileUrl the name of the stored file.
 */
public abstract class FileSource extends AbstractSource implements IFileSavable {

	public static enum FileType {
		EXCEL, XML, CSV, TXT
	}

	private FileType fileType;
	private String fileName;
	private String fileUrl;
	/**
	 * Number of rows scanned to infer the column types.
	 */
	private int defineTypeRowCount = 100;

	protected FileSource(FileType fileType) {
		super(SourceType.File);
		this.fileType = fileType;
	}

	public FileType getFileType() {
		return fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The file name without its extension.
	 */
	public String getSimpleFileName() {
		// "sales.xlsx" gives "sales" and "a.b.csv" gives "a.b". ".csv" has its dot at index 0 and
		// is returned whole. fileName must be non-null.
		int index = fileName.lastIndexOf('.');
		return index > 0 ? fileName.substring(0, index) : fileName;
	}

	@Override
	public String getFileUrl() {
		return fileUrl;
	}

	public int getDefineTypeRowCount() {
		return defineTypeRowCount;
	}

	@Override
	protected void subToXml(IXmlElement node) {
		node.setAttribute("fileType", fileType.name());
		node.setAttribute("fileName", fileName);
		node.setAttribute("fileUrl", fileUrl);
		node.setAttribute("defineTypeRowCount", String.valueOf(defineTypeRowCount));
	}

	@Override
	protected void subFromXml(IXmlElement node) throws ModelParseException {
		fileName = node.getAttribute("fileName");
		fileUrl = node.getAttribute("fileUrl");
		// Checked before the try block so that a missing name or url gets its own specific
		// message.
		if (fileName == null || fileUrl == null) {
			throw new ModelParseException("FileSource's fileName and fileUrl must be not null.");
		}
		// A missing or unknown fileType (NullPointerException or IllegalArgumentException from
		// valueOf) and a non-numeric row count (NumberFormatException) all become one
		// ModelParseException that keeps the cause.
		try {
			fileType = FileType.valueOf(node.getAttribute("fileType"));
			String rowCount = node.getAttribute("defineTypeRowCount");
			if (rowCount != null) {
				defineTypeRowCount = Integer.parseInt(rowCount);
			}
		} catch (RuntimeException e) {
			throw new ModelParseException("Invalid FileSource.", e);
		}
	}
}
