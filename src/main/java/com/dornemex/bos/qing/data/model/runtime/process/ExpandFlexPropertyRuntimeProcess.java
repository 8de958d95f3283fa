/*
 * Expands flexfield tree properties inside an entity's selected property list, which is changed in
 * place. Each flexfield parent found in the list is hidden, and its child properties are inserted
 * directly after it. Tree properties of other types, and parents not in the selected list, are
 * left as they are.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.TreeProperty;

import java.util.List;

/**
 *
 * 自由维度字段的展开逻辑
 *
 * 当自由维度字段被展开后，父字段的属性修改为“被隐藏”，子字段插入到父字段之后
 */
public class ExpandFlexPropertyRuntimeProcess {
	public void process(Entity dmEntity) {

		// With no tree node properties there is nothing to expand. The selected list is not
		// touched.
		if (dmEntity.getTreeNodeProperties().size() == 0) {
			return;
		}

		//这些字段是当前客户端真正所勾选的字段
		List<Property> selectedPropertyList = dmEntity.getProperties();

		// 以当前客户端所勾选的字段为基准展开树型自由维度字段
		for (TreeProperty treeProperty : dmEntity.getTreeNodeProperties()) {

			if(treeProperty.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD) {
				continue;
			}

			// The index is looked up again for each tree property, because earlier insertions
			// shift positions. Example: with [a, f1, b, f2], expanding f1 into two children gives
			// [a, f1, c1, c2, b, f2], and f2 is then found at 5, not 3.
			int index = propertyIndexOf(treeProperty.getName(), selectedPropertyList);
			if (-1 == index) {
				continue;
			}

			Property flexFieldProperty = selectedPropertyList.get(index);
			// The parent stays in the list, only hidden, so the expanded children keep an anchor
			// right after it.
			flexFieldProperty.setHide(true);

			List<Property> subFlexRefProps = treeProperty.getChildren();
			if (subFlexRefProps.isEmpty()) {
				continue;
			}
			// The child objects themselves are inserted, so a later change to one also changes the
			// tree property's children.
			selectedPropertyList.addAll(index + 1, subFlexRefProps);
		}
	}

	/**
	 * Returns the first position whose name equals the given one, or -1 when none matches.
	 */
	private int propertyIndexOf(String parentPropertyName, List<Property> processRuntimeEntityProperties) {
		for (int i = 0; i < processRuntimeEntityProperties.size(); i++) {
			Property p = processRuntimeEntityProperties.get(i);
			if (p.getName().equals(parentPropertyName)) {
				return i;
			}
		}

		return -1;
	}
}
