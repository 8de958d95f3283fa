/*
 * Groups one parent property and its child properties into a two-level tree, all wired up in the
 * constructor. The parent is flagged as having children, and each child is linked to it and takes
 * its hide flag. Children that carry a "subFlexFieldKey" extension value are indexed twice: by
 * that key, and by child name to key. Lookups either scan the child list in order or read the key
 * index. mergeSubProperty appends hidden copies of children whose key is not yet indexed, and it
 * updates the list and both maps together so they stay in step.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.data.model.runtime.IPropertyFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在导航关系建模中，TreeProperty主要是以树形的结构来管理属性<br>
 * 两种树形类型，一种是分子表扩展属性，一种是分录列属性<br>
 * 两种树都由两层构成，一个扩展父节点及其子扩展字段
 */
public class TreeProperty {

	// 分子表扩展属性
	public static final int TREE_TYPE_FLEXFIELD = 0;

	// 分录列属性
	public static final int TREE_TYPE_CUSTOM_COMPLEX_FIELD = 1;

	/**
	 * 扩展父属性
	 */
	private Property me;

	/**
	 * 扩展子属性
	 */
	private List<Property> children;

	/**
	 * 取自根属性是否隐藏，并同步到所有子属性
	 */
	private boolean isHideInAnalysis;

	/**
	 * 树型类型 对应以上
	 */
	private int treeType;

	/**
	 * Maps a child's property name to its subFlexFieldKey. It is filled together with
	 * subFlexFieldMap, so a child without that extension value never appears in either map.
	 */
	private Map<String, String> propNameToFlexFieldKeyMap = new HashMap();

	/**
	 * Maps a subFlexFieldKey to the child that carries it. As a transient field it is skipped by
	 * default Java serialization, unlike the name-to-key map above.
	 */
	private transient Map<String, Property> subFlexFieldMap = new HashMap<String, Property>();

	/**
	 * 构造函数，给定一个根属性以及子属性列表，构造一个树形属性对象
	 * 
	 * @param root
	 *            根节点
	 * @param children
	 *            分支节点
	 * @param treeType
	 *            树形类型
	 */
	public TreeProperty(Property root, List<Property> children, int treeType) {

		me = root;
		// The root is flagged as a parent before any child is linked to it.
		me.setHasChild(true);
		// 子属性的隐藏状态跟随根属性
		this.isHideInAnalysis = root.isHide();
		// The caller's list is kept by reference, not copied. mergeSubProperty later appends to
		// this same list, so the list must accept add.
		this.children = children;
		for (Property child : children) {
			child.setParent(me);
			child.setHide(isHideInAnalysis);

			String subFlexFieldOriginalkey = child.getExtensionValue("subFlexFieldKey", String.class);

			if (null != subFlexFieldOriginalkey) {
				// When two children share a key, the later child replaces the earlier one in this
				// map. Both names still map to that key in the name-to-key map.
				subFlexFieldMap.put(subFlexFieldOriginalkey, child);
				propNameToFlexFieldKeyMap.put(child.getName(), subFlexFieldOriginalkey);
			}

		}

		this.treeType = treeType;
	}

	public boolean isHideInAnalysis() {
		return this.isHideInAnalysis;
	}

	/**
	 * 返回当前树节点的树型类型
	 * 
	 * @return 树形结构的类型
	 */
	public int getTreeType() {
		return this.treeType;
	}

	/**
	 * 获取树节点名称
	 * 
	 * @return 树节点的唯一标识
	 */
	public String getName() {
		return this.me.getName();
	}

	/**
	 * 获取当前节点的属性对象
	 * 
	 * @return 当前节点所代表的属性对象
	 */
	public Property getInnerProp() {
		return this.me;
	}

	/**
	 * 获取当前节点所有的子节点
	 * 
	 * @return 该树形节点下所包含的扩展属性对象
	 */
	public List<Property> getChildren() {
		return children;
	}

	/**
	 * 通过筛选器过滤当前树节点所包含的子节点，并返回第一个满足过滤条件的子属性
	 * 
	 * @param filter
	 *            筛选器
	 * @return 满足筛选条件返回对应的属性
	 */
	public Property getProperties(IPropertyFilter filter) {
		// Returns the first child in list order that the filter accepts, or null when none matches
		// or there are no children.
		for (Property prop : this.children) {
			if (filter.doFilter(prop)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * 通过给定的属性名获取当前树节点下匹配属性名的子属性对象
	 * 
	 * @param propName
	 *            属性名
	 * @return 属性名称匹配的子属性对象
	 */
	public Property getProperty(String propName) {
		for (Property prop : this.children) {
			if (prop.getName().equals(propName)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * 创建当前树节点下所有子属性的拷贝对象
	 * 
	 * @return 对应的集合属性对象
	 */
	public List<Property> createCopyChildren() {
		// The result is a new list of per-child copies, so adding to it or removing from it leaves
		// this tree's children unchanged.
		List<Property> properties = new ArrayList<Property>(10);
		for (Property property : children) {
			properties.add(property.createCopy());
		}
		return properties;
	}

	/*
	 * 合并当前树节点所对应的子属性
	 */
	public void mergeSubProperty(List<Property> children) {
		// The parameter shadows the field, so this.children below is the tree's own list. Example:
		// with key A already indexed, an input of properties keyed A and B plus one without a key
		// appends only a copy of the B property.
		for (Property property : children) {
			String key = property.getExtensionValue("subFlexFieldKey", String.class);
			if (null == key) {
				continue;
			}
			// Keys already indexed are skipped, so merging the same list twice adds nothing the
			// second time.
			if (subFlexFieldMap.containsKey(key)) {
				continue;
			} else {
				Property copy = property.createCopy();
				copy.setParent(me);
				// Merged copies are always hidden, whatever the root's hide flag was when the tree
				// was built.
				copy.setHide(true);

				this.children.add(copy);
				subFlexFieldMap.put(key, copy);
				propNameToFlexFieldKeyMap.put(copy.getName(), key);

			}

		}
	}

	public Property getSubFlexField(String subFlexFieldKey) {
		return subFlexFieldMap.get(subFlexFieldKey);
	}

	public Map<String, String> getPropNameToFlexFieldKeyMap() {
		return propNameToFlexFieldKeyMap;
	}
}
