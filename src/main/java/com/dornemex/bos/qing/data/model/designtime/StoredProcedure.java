package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity of a DB source backed by a stored procedure; the name equals the entity's associate
 * name, and the parameters are bound in order when it is called.
 */
public class StoredProcedure {

	private String name;
	/**
	 * List order is the binding order of the parameters.
	 */
	private List<StoredProcedureParameter> parameters = new ArrayList<StoredProcedureParameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list this object holds, so changes made through it are kept.
	 */
	public List<StoredProcedureParameter> getParameters() {
		return parameters;
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("StoredProcedure");
		node.setAttribute("name", name);
		if (parameters != null) {
			for (StoredProcedureParameter parameter : parameters) {
				node.addChild(parameter.toXml());
			}
		}
		return node;
	}

	/**
	 * Each read starts a new list, so a list obtained earlier from getParameters no longer belongs
	 * to this object.
	 */
	public void fromXml(IXmlElement node) throws ModelParseException {
		name = node.getAttribute("name");
		if (name == null) {
			throw new ModelParseException("StoredProcedure's name must be not null.");
		}
		List<IXmlElement> nodeParameters = node.getChildren();
		parameters = new ArrayList<StoredProcedureParameter>(nodeParameters.size());
		// Every child element is read as a parameter, whatever its tag, in document order. One
		// child without a name fails the whole parse.
		for (IXmlElement nodeParameter : nodeParameters) {
			StoredProcedureParameter parameter = new StoredProcedureParameter();
			parameter.fromXml(nodeParameter);
			parameters.add(parameter);
		}
	}
}
