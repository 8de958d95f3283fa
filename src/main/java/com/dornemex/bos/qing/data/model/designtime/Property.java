/*
 * Holds the design-time description of one data-model field: names, alias, declared and output
 * data types, formula, foreign key, custom enum map and display flags. Boolean traits such as
 * primary key, input, output, ORM and data-model support live in a string-keyed extension map, and
 * each getter supplies its own default when the key is absent. toXml and fromXml round-trip the
 * persisted fields through a "Property" element. Parsed-formula state, dependences, parent link
 * and extension data are transient, set by callers, and never written to XML. createCopy builds an
 * independent copy of most fields.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.grammar.expr.IExpr;
import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Property {

	private String name;
	private String associateName;//属性关联字段
	private String alias;//属性别名，用户可编辑的，可以显示给用户的字段
	private String commentInfo;//描述 字段说明文案
	private DesigningDataType dataType;//属性数据类型
	private DesigningDataType appointedDataType;//指定输出类型，未指定时输出类型与dataType一致
	private String group;//分组名称
	private String formatString;//属性格式化
	private boolean hide;//是否隐藏
	private boolean isVoidEnumProp; //是否无枚举属性
	
	/**
	 * 自定义的枚举值
	 */
	private Map<String, String> enumValue;
	private String formula;//公式
	private boolean hideInDataModeling;
	private ForeignKey foreignKey;//外键信息
	/**
	 * Holds only Boolean.TRUE or null, because the setter maps false to null; null reads as a
	 * valid formula.
	 */
	private Boolean isFormulaInvalid;//公式是否无效

	/**
	 * 设计时是否不存在
	 */
	private boolean isNotExisted;
	public String getCommentInfo() {
		return commentInfo;
	}
	public void setCommentInfo(String commentInfo) {
		this.commentInfo = commentInfo;
	}
	/**
	 * Never null: the setter maps null to "" and fromXml assigns only a present attribute, which
	 * lets toXml call isEmpty on it directly.
	 */
	private String relatedBaseProperty = "";//关联属性
	
	private boolean _invalid4Union = false;
	
	/**
	 * 对父属性是否无效
	 */
	private boolean isInvalidForParent = false;
	
	/**
	 * 属性是否有子属性
	 */
	private boolean hasChild = false;
	
	/**
	 * Overwrites any earlier value for the same key. The boolean getters cast to Boolean, so a
	 * non-Boolean stored under their keys throws ClassCastException when read.
	 */
	public void addExtensionData(String key, Object value) {
		extensionProps.put(key, value);
	}
	/**
	 * 属性的扩展数据，键见 {@link PropertyExtensionKey}
	 */
	private transient Map<String, Object> extensionProps = new HashMap<String, Object>();
	/**
	 * Returns the live map, so callers' writes change this property's extension data.
	 */
	public Map<String, Object> getExtensionProps() {
		return extensionProps;
	}
	
	public boolean isHasChild() {
		return hasChild;
	}
	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
	public boolean isNotExisted() {
		return isNotExisted;
	}
	public void setNotExisted(boolean isNotExisted) {
		this.isNotExisted = isNotExisted;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getGroup() {
		return group;
	}
	
	public boolean isInvalid4Union() {
		return _invalid4Union;
	}
	public void setInvalid4Union(boolean _invalid4Union) {
		this._invalid4Union = _invalid4Union;
	}
	
	public boolean isHideInDataModeling() {
		return hideInDataModeling;
	}
	public void setHideInDataModeling(boolean hideInDataModeling) {
		this.hideInDataModeling = hideInDataModeling;
	}
	public boolean isInvalidForParent() {
		return isInvalidForParent;
	}
	
	public void setInvalidForParent(boolean isInvalidForParent) {
		this.isInvalidForParent = isInvalidForParent;
	}
	/**
	 * Returns null when the key is absent; a value not assignable to type makes Class.cast throw
	 * ClassCastException.
	 */
	public <T> T getExtensionValue(String key, Class<T> type) {
		Object value = extensionProps.get(key);
		if (null == value) {
			return null;
		}
		return type.cast(value);
	}
	/**
	 * Absent key means false; a stored value must be a Boolean.
	 */
	public boolean isPkProperty() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_PK_PROPERTY);
		return value == null ? false : (Boolean)value;
	}
	
	public boolean isParentPkProperty() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_PARENT_PK_PROPERTY);
		return value == null ? false : (Boolean) value;
	}

	/**
	 * Reads the IS_INPUT_PROP key, and an absent key means true.
	 */
	public boolean isSelectProperty() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_INPUT_PROP);
		return value == null ? true : (Boolean) value;
	}
	
	/**
	 * 是否输出，未设置时默认输出
	 */
	public boolean isOutputProperty() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_OUTPUT_PROP);
		return value == null ? true : (Boolean) value;
	}

	/*
	 * 是否支持数据建模，未设置时默认支持
	 */
	public boolean isDataModelSupported() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_DATA_MODEL_SUPPORTED);
		return value == null ? true : (Boolean) value;
	}
	
	/**
	 * Not persisted to XML and not carried over by createCopy.
	 */
	private transient Property parent;
	public Property getParent() {
		return parent;
	}
	public void setParent(Property parent) {
		this.parent = parent;
	}
	
	/**
	 * Returned uncast, as stored under META_FIELD, or null if absent.
	 */
	public Object getMetaField() {
		return extensionProps.get(PropertyExtensionKey.META_FIELD);
	}
	public String getAssociateName() {
		return associateName;
	}
	public void setAssociateName(String name) {
		this.associateName = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DesigningDataType getDataType() {
		return dataType;
	}
	public void setDataType(DesigningDataType type) {
		this.dataType = type;
	}
	
	public DesigningDataType getAppointedDataType() {
		return appointedDataType;
	}
	public void setAppointedDataType(DesigningDataType type) {
		this.appointedDataType = type;
	}
	/**
	 * The appointed type wins when set; with dataType D and no appointed type the result is D.
	 */
	public DesigningDataType getOutputDataType() {
		return this.appointedDataType == null ? dataType : appointedDataType;
	}

	public ForeignKey getForeignKey() {
		return foreignKey;
	}
	
	public void setForeignKey(ForeignKey foreignKey) {
		this.foreignKey = foreignKey;
	}
	
	public String getFormatString() {
		return formatString;
	}
	public void setFormatString(String format) {
		this.formatString = format;
	}
	public String getRelatedBaseProperty() {
		return relatedBaseProperty;
	}
	
	public void setRelatedBaseProperty(String basePropRelated) {
		this.relatedBaseProperty = basePropRelated != null ? basePropRelated : "";
	}
	public boolean isHide() {
		return hide;
	}
	public void setHide(boolean isHide) {
		this.hide = isHide;
	}
	
	public Map<String, String> getEnumValue() {
		return enumValue;
	}
	
	public void setEnumValue(Map<String, String> enumValue) {
		this.enumValue = enumValue;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public boolean isFormulaInvalid() {
		// A null field reads as false.
		return isFormulaInvalid != null && isFormulaInvalid.booleanValue();
	}
	public void setFormulaInvalid(boolean isInvalid) {
		this.isFormulaInvalid = isInvalid ? Boolean.TRUE : null;
	}
	/**
	 * The parsed expression and its dependences are filled in by callers; isValidCalculation
	 * depends on the expression being set.
	 */
	private transient IExpr _expr;
	private transient Set<String> _dependences;
	public IExpr getParsedFormula() {
		return _expr;
	}
	
	public void setParsedFormula(IExpr expr) {
		this._expr = expr;
	}
	
	public Set<String> getDependences() {
		return _dependences;
	}
	
	/**
	 * Merges into the existing set rather than replacing it: with {a} already held, passing {b}
	 * leaves {a, b}. The first call creates the set, and a null argument makes addAll throw
	 * NullPointerException.
	 */
	public void setDependences(Set<String> dependences) {
		if (_dependences == null) {
			_dependences = new HashSet<String>();
		}
		_dependences.addAll(dependences);
	}
	
	public boolean isCalculation() {
		// Depends only on formula text being present, not on whether it has been parsed.
		return formula != null;
	}
	
	public boolean isValidCalculation() {
		// Needs both a parsed expression and no invalid mark; a formula that exists but was never
		// parsed returns false.
		return _expr != null && !isFormulaInvalid();
	}

	//write attributes
	public IXmlElement toXml() {
		// dataType must be set, since toPersistance is called on it without a null check.
		IXmlElement node = XmlUtil.createNode("Property");
		node.setAttribute("name", name);
		node.setAttribute("associateName", associateName);
		node.setAttribute("alias", alias);
		node.setAttribute("dataType", dataType.toPersistance());
		if (group != null) {
			node.setAttribute("group", group);
		}

		if (appointedDataType != null) {
			node.setAttribute("appointedDataType", appointedDataType.toPersistance());
		}
		if (formatString != null) {
			node.setAttribute("format", formatString);
		}
		if (isHide()) {
			node.setAttribute("hide", "true");
		}
		
		
		if (formula != null) {
			node.setAttribute("formula", formula);
		}
		if (!relatedBaseProperty.isEmpty()) {
			node.setAttribute("propertyRelated", relatedBaseProperty);
		}
		
		if (foreignKey != null) {
			IXmlElement fkInfoNode = foreignKey.toXml();
			node.addChild(fkInfoNode);
		}
		
		if (enumValue != null) {
			EnumValue eValue = new EnumValue(enumValue);
			IXmlElement enumValueNode = eValue.toXml();
			node.addChild(enumValueNode);
		}
		
		// Always written as "true" or "false", unlike hide, which is written only when true.
		node.setAttribute("hideInDataModeling", String.valueOf(hideInDataModeling));
		return node;
	}
	
	//read attributes
	public void fromXml(IXmlElement node) throws ModelParseException {

		// name, associateName, alias, formatString and formula are always assigned, as null when
		// absent. group, appointedDataType, hide flags, foreign key, enums and propertyRelated
		// change only when present and otherwise keep their current values.
		name = node.getAttribute("name");
		associateName = node.getAttribute("associateName");
		//没有associateName，就使用name来进行处理
		if (associateName == null) {
			associateName = name;
		}
		alias = node.getAttribute("alias");
		if (name == null || alias == null) {
			throw new ModelParseException("Property's name and alias must be not null.");
		}
		String group = node.getAttribute("group");
		if (group != null) {
			this.group = group;
		}
		// Parsed only after the name and alias check has passed; a missing dataType is handled by
		// DesigningDataType.fromPersistance, not here.
		dataType = DesigningDataType.fromPersistance(node.getAttribute("dataType"));
		String adt = node.getAttribute("appointedDataType");
		if (adt != null) {
			appointedDataType = DesigningDataType.fromPersistance(adt);
		}

		formatString = node.getAttribute("format");
		// Only the exact text "true" sets the flag; any other value leaves the current flag
		// unchanged.
		if ("true".equals(node.getAttribute("hide"))) {
			setHide(true);
		}
		
		if ("true".equals(node.getAttribute("hideInDataModeling"))) {
			setHideInDataModeling(true);
		}
		
		formula = node.getAttribute("formula");
		
		IXmlElement fKNode = node.getChild("ForeignKey");
		if (fKNode != null) {
			foreignKey = new ForeignKey();
			foreignKey.fromXml(fKNode);
		}
		
		IXmlElement enumValueNode = node.getChild("Enums");
		if (enumValueNode != null) {
			// EnumValue fills a fresh map from the Enums child, and that map becomes this
			// property's enum values.
			EnumValue eValue = new EnumValue(new HashMap<String, String>());
			eValue.fromXml(enumValueNode);
			enumValue = eValue.getEnumValue();
		}
		if (null != node.getAttribute("propertyRelated")) {
			relatedBaseProperty = node.getAttribute("propertyRelated");
		}
	}
	
	public boolean isSupportOrm() {
		Object value = extensionProps.get(PropertyExtensionKey.IS_ORM_SUPPORTED);
		return value == null ? true : (Boolean)value;
	}
	
	/**
	 * Dependences and enum values get new collections. dataType, appointedDataType and foreignKey
	 * are shared references. Fields not set here keep their defaults in the copy, for example
	 * relatedBaseProperty stays "" and parent stays null.
	 */
	public Property createCopy() {
		Property p = new Property();
		p.setGroup(group);
		p.setAlias(alias);
		p.setAppointedDataType(appointedDataType);
		p.setAssociateName(associateName);
		p.setDataType(dataType);
		if (null != getDependences()) {
			Set<String> dependenseCopy = new HashSet<String>();
			dependenseCopy.addAll(getDependences());
			p.setDependences(dependenseCopy);
		}
		p.setForeignKey(getForeignKey());
		p.setFormatString(getFormatString());
		p.setFormula(getFormula());
		p.setHide(isHide());
		p.setName(getName());
		// Only the entries are copied; their value objects are shared with the source property.
		p.extensionProps.putAll(extensionProps);
		p.setNotExisted(this.isNotExisted);
		p.setHideInDataModeling(this.hideInDataModeling);
		if (null != getEnumValue()) {
			Map<String, String> enumCopy = new HashMap<String, String>();
			enumCopy.putAll(getEnumValue());
			p.setEnumValue(enumCopy);
		}
		return p;
	}
	
	public void setIsVoidEnumProp(boolean isEnumProp) {
		this.isVoidEnumProp = isEnumProp;
	}

	public boolean isVoidEnumProp() {
		return isVoidEnumProp;
	}

}
