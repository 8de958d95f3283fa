/*
 * Holds one stored-procedure parameter and round-trips it through a "Parameter" XML element. name
 * is mandatory, while dataType and value are written only when non-null and are read back as null
 * when absent.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

/**
 * One input parameter of a stored procedure: its name, SQL type name and the value bound when
 * the procedure is called.
 */
public class StoredProcedureParameter {

	private String name;
	private String dataType;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("Parameter");
		node.setAttribute("name", name);
		if (dataType != null) {
			node.setAttribute("dataType", dataType);
		}
		if (value != null) {
			node.setAttribute("value", value);
		}
		return node;
	}

	public void fromXml(IXmlElement node) throws ModelParseException {
		name = node.getAttribute("name");
		// A missing name aborts the parse, and StoredProcedure.fromXml passes the exception on, so
		// one bad parameter fails the whole procedure.
		if (name == null) {
			throw new ModelParseException("StoredProcedureParameter's name must be not null.");
		}
		dataType = node.getAttribute("dataType");
		value = node.getAttribute("value");
	}
}
