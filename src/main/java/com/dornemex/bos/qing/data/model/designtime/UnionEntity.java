/*
 * Models an entity made of child entities plus a union type (business unit or not). Its own XML
 * node holds the name, alias and type, then the design, properties, filters and column-to-row
 * properties, and finally one node per child. Reading back through subFromXml drops children whose
 * source is in the unknown-source set. The direct and extract flags are derived from the children.
 * createNewUnionEntity builds a copy with a different child set by swapping the children in,
 * round-tripping the entity through XML, and putting the original children back.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联合关系建模中的实体对象
 * 
 */
public class UnionEntity extends AbstractEntity {

	// 当前联合建模中的联合实体集合
	private List<Entity> children = new ArrayList<Entity>();

	// 联合类型
	private UnionEntityType unionType = UnionEntityType.NOT_BIZ;

	/**
	 * 获取当前联合实体下，所包含的实体集合<br>
	 * 这些实体是当前联合实体的物理组成模型
	 * 
	 * @return 联合实体下的子实体对应的集合
	 */
	public List<Entity> getChildren() {
		// Returns the live list, not a copy. Changes made by callers alter this entity's children
		// directly.
		return children;
	}

	/**
	 * 添加当前联合实体下的子实体集合
	 * 
	 * @param children
	 *            子实体集
	 */
	public void setChildren(List<Entity> children) {
		// Replaces the list by reference. createNewUnionEntity later clears and refills whatever
		// list is set here, so the list must be modifiable.
		this.children = children;
	}

	/**
	 * 获取当前联合实体下直连子实体按数据源分组的实体集：<br>
	 * 数据结构由数据源名称=key，Set<Entity>=value 组成
	 * 
	 * @return 子实体对应的数据源与该实体的映射
	 */
	public Map<String, Set<Entity>> getSameSourceDirectModelEntityMap() {
		// 最终需要获取的当前联合实体下实体对应数据源的数据集合
		Map<String, Set<Entity>> sameSourceDirectModelEntityMap = new HashMap<String, Set<Entity>>();
		// Children that are not direct are left out entirely. Example: a (source s1, direct), b
		// (s1, direct) and c (s2, not direct) give {s1: {a, b}}.
		for (Entity entity : children) {
			if (entity.hasDirectModel()) {
				String sourceName = entity.getSource();
				Set<Entity> entitySet = null;
				// The first child seen for a source creates that source's set, and later children
				// with the same source join it. A null source becomes a null key, which HashMap
				// allows.
				if (sameSourceDirectModelEntityMap.containsKey(sourceName)) {
					entitySet = sameSourceDirectModelEntityMap.get(sourceName);
				} else {
					entitySet = new HashSet<Entity>();
					sameSourceDirectModelEntityMap.put(sourceName, entitySet);
				}
				entitySet.add(entity);
			}
		}
		return sameSourceDirectModelEntityMap;
	}

	/**
	 * 标记当前实体的类型为联合实体
	 */
	@Override
	public boolean isUnion() {
		return true;
	}

	/**
	 * 拷贝当前联合实体，并以入参的实体集作为拷贝联合实体的子实体
	 * 
	 * @param entitySet 所需要作为子实体的数据集合
	 * @return 当前联合实体拷贝的新联合实体
	 * @throws ModelParseException
	 */
	public UnionEntity createNewUnionEntity(Set<Entity> entitySet) throws ModelParseException {
		// 在复制完毕后还原当前联合实体的子实体结构
		List<Entity> oldChildren = new ArrayList<Entity>();
		// The current children are saved before the list is cleared, so they can be restored after
		// the copy is built.
		oldChildren.addAll(this.children);
		this.children.clear();
		this.children.addAll(entitySet);
		UnionEntity unionEntity = new UnionEntity();
		// Serialising and then parsing yields an independent entity built from the swapped-in
		// children. A fresh empty set is passed, so no source names gathered by earlier parses
		// filter out the copy's children.
		unionEntity.fromXml(this.toXml(), new HashSet<String>());
		this.children.clear();
		this.children.addAll(oldChildren);
		return unionEntity;
	}

	/**
	 * 判断当前联合实体下所有子实体是否需要进行抽取,只有当所有的子实体都不是直连的情况下，此返回为TRUE
	 */
	@Override
	public boolean hasExtractModel() {
		// With no children this returns true, and so does hasDirectModel, because neither loop
		// finds a child to reject.
		for (Entity entity : children) {
			if (entity.hasDirectModel()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断当前联合实体下的所有子实体是否都需要进行直连
	 */
	@Override
	public boolean hasDirectModel() {
		// This is true only when every child is direct. One non-direct child makes it false, while
		// hasExtractModel needs every child to be non-direct.
		for (Entity entity : children) {
			if (!entity.hasDirectModel()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 批量设置直连标记方法不生效
	 */
	@Override
	public void setDirectModel(boolean directModel) {
		// 联合实体不支持批量设置
	}

	/**
	 * 判断当前联合实体是否是联合业务单位
	 */
	@Override
	public boolean isUnionUnitEntity() {
		return false;
	}

	/**
	 * 判断当前联合实体是否是实际数据实体
	 */
	@Override
	public boolean isRealDataEntity() {
		return false;
	}

	/**
	 * 从联合实体中恢复联合的类型
	 */
	@Override
	protected void attrFromRootElement(IXmlElement rootNode) {
		// A missing or empty attribute falls back to NOT_BIZ. Any other value goes through
		// Enum.valueOf, which throws IllegalArgumentException for a name that is not an enum
		// constant.
		String unionTypeValue = rootNode.getAttribute("unionType");
		if (StringUtils.isEmpty(unionTypeValue)) {
			unionType = UnionEntityType.NOT_BIZ;
		} else {
			unionType = UnionEntityType.valueOf(unionTypeValue);
		}
	}

	/**
	 * 获取联合实体中的联合实体类型
	 * 
	 * @return 联合实体的类型值
	 */
	public UnionEntityType getUnionType() {
		return unionType;
	}

	/**
	 * 设置联合实体的类型
	 * 
	 * @param unionType 设置联合类型
	 */
	public void setUnionType(UnionEntityType unionType) {
		this.unionType = unionType;
	}

	/**
	 * 将联合实体的信息转换为XML节点
	 */
	@Override
	public IXmlElement toXml() {
		// -- 根节点写入自己基本属性 --
		IXmlElement node = XmlUtil.createNode("UnionEntity");
		node.setAttribute("name", getName());
		node.setAttribute("alias", getAlias());
		// The type is written by constant name, which is the form that attrFromRootElement reads
		// back with valueOf.
		node.setAttribute("unionType", unionType.name());
		String parentName = getParentName();
		// parentName is written only for BIZ unions that have a parent name, so a NOT_BIZ union
		// never carries it.
		if (unionType == UnionEntityType.BIZ && null != parentName) {
			node.setAttribute("parentName", parentName);
		}
		// -- 子节点写入建模、属性、过滤器 --
		if (getDesign() != null) {
			IXmlElement nodeDesign = getDesign().toXml();
			nodeDesign.setName("Design");
			node.addChild(nodeDesign);
		}
		IXmlElement nodeProperties = XmlUtil.createNode("Properties");
		for (Property property : getProperties()) {
			nodeProperties.addChild(property.toXml());
		}
		node.addChild(nodeProperties);
		// The Filters node is left out when there are no filters, and the same applies to
		// ColumnToRowProperties below.
		if (getFilters() != null && getFilters().size() > 0) {
			IXmlElement nodeFilters = XmlUtil.createNode("Filters");
			for (FilterItem filter : getFilters()) {
				nodeFilters.addChild(filter.toXml());
			}
			node.addChild(nodeFilters);
		}

		if (getColumnToRowProperties() != null && getColumnToRowProperties().size() > 0) {
			IXmlElement nodeColumnToRowProperties = XmlUtil.createNode("ColumnToRowProperties");
			for (ColumnToRowProperty columnToRowProperty : getColumnToRowProperties()) {
				nodeColumnToRowProperties.addChild(columnToRowProperty.toXml());
			}
			node.addChild(nodeColumnToRowProperties);
		}
		// -- 再写入子实体以及各自的子节点 --
		for (Entity child : children) {
			node.addChild(child.toXml());
		}
		return node;
	}

	/**
	 * 判断当前联合实体是否是合法的联合实体
	 * TRUE:非法联合实体 FALSE：合法联合实体
	 */
	@Override
	public boolean isInvalid() {
		// The null check comes first so that isEmpty is never called on a null list. An entity is
		// invalid with no children, with no properties, or when the name and alias check reports a
		// null value.
		return null == children || children.isEmpty()
		|| !isPropertyExist() || existNullAttributeValue(new String[] { getName(), getAlias() });
	}

	/**
	 * XML转换方法
	 * 该处是模板处理方法，子类模型的扩展需要单独实现
	 * 联合建模中不需要额外处理
	 */
	@Override
	protected void subToXml(IXmlElement node) {
		// DO NOTHING
	}

	/**
	 * 从XML节点中还原联合建模实体的子实体
	 * 数据源未知的子实体不会加入
	 * 
	 * @param node
	 *            当前待进行解析的联合实体节点
	 * @param unknownSourceNames
	 *            未知的数据源名称集合
	 */
	@Override
	protected void subFromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException {
		List<IXmlElement> nodeChildren = node.searchChildren("Entity");
		for (IXmlElement nodeChild : nodeChildren) {
			Entity child = new Entity();
			child.fromXml(nodeChild, unknownSourceNames);
			// Children whose source is among the unknown source names (collected by Box from
			// sources of unknown type) are dropped.
			if (!unknownSourceNames.contains(child.getSource())) {
				children.add(child);
			}
		}
	}

	@Override
	public EntityType getEntityType() {
		// BIZ maps to BIZ_UNION, and NOT_BIZ maps to COMMON_UNION.
		return getUnionType() == UnionEntityType.BIZ ? EntityType.BIZ_UNION : EntityType.COMMON_UNION;
	}
}
