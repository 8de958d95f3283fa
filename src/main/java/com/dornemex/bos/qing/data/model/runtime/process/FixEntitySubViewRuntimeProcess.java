/*
 * Reconciles the sub-view and view-item tree of a data-modeling entity with the tree of its live
 * counterpart. Each node is keyed by a path made by concatenating names from the entity root, with
 * "" as the root, so a sub view "lines" under "orders" has path "orderslines" and parent path
 * "orders". The dm tree is walked first: group items whose names are no longer property names are
 * dropped while the path maps are filled. The live tree is then walked into maps of its own. Set
 * differences of the path keys decide which dm nodes are detached and which live nodes are copied
 * in, first for sub views and then for view items.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.AbstractDMViewItem;
import com.dornemex.bos.qing.data.model.designtime.DMGroupItemView;
import com.dornemex.bos.qing.data.model.designtime.DMGroupView;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.EntitySubView;
import com.dornemex.bos.qing.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FixEntitySubViewRuntimeProcess {

	/**
	 * 检测和修复子视图，从live表检测到当前表字段变动之后，子视图是否有同步到当前表中
	 * 该功能的编码原理是分别从当前表和实时表的子视图以path作为key构建2颗树，然后对比树和树
	 * 
	 * @param dmEntity
	 * @param liveEntity
	 */
	public void process(Entity dmEntity, Entity liveEntity) {
		// Any of the four lists may be null or empty; the method returns without touching dmEntity
		// only when all four are.
		List<EntitySubView> dmEntitySubViews = dmEntity.getSubViews();
		List<AbstractDMViewItem> dmViewItems = dmEntity.getViewItems();
		List<EntitySubView> liveEntitySubViews = liveEntity.getSubViews();
		List<AbstractDMViewItem> liveViewItems = liveEntity.getViewItems();
		// 任一边存在子视图或视图项时才继续检测
		if ((dmEntitySubViews != null && !dmEntitySubViews.isEmpty())
				|| (dmViewItems != null && !dmViewItems.isEmpty())
				|| (liveEntitySubViews != null && !liveEntitySubViews.isEmpty())
				|| (liveViewItems != null && !liveViewItems.isEmpty())) {
			// 1、从当前数据建模中删除多余的树结构
			// 获取当前表所有字段构建一个属性名和属性的映射结构，以便O(1)读取属性
			List<Property> dmEntityProperties = dmEntity.getProperties();
			// Name lookup the dm walk uses to tell whether a group item still matches an existing
			// property; if two properties share a name, the later one wins.
			Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<String, Property>(
					dmEntityProperties.size());
			// getProperties is iterated without a null check, so it must return a list whenever
			// any sub view or view item exists.
			for (Property dmEntityProperty : dmEntityProperties) {
				String dmEntityPropertyName = dmEntityProperty.getName();
				dmPropertyNameWithPropertyMap.put(dmEntityPropertyName,
						dmEntityProperty);
			}
			// 用于保存当前表所有的子视图数据,key为子视图路径,value为父视图路径
			Map<String, String> dmParentPathMap = new HashMap<String, String>(16);
			// 用于保存当前表所有的子视图数据,key为子视图路径,value为子视图对应对象
			Map<String, EntitySubView> dmEntitySubViewPathMap = new HashMap<String, EntitySubView>(
					16);
			// 用于保存当前表所有的管理孩子节点视图项数据,key为孩子节点视图项路径,value为孩子节点视图项对应对象
			Map<String, AbstractDMViewItem> dmEntityViewItemPathMap = new HashMap<String, AbstractDMViewItem>(
					16);
			// 开始收集当前表qing_entity当前子视图路径数据
			fixSubViewByRemovedProperty("", dmParentPathMap, dmEntitySubViews,
					dmPropertyNameWithPropertyMap, dmEntitySubViewPathMap,
					dmEntityViewItemPathMap);
			// 开始收集当前表qing_entity的孩子节点视图项路径数据
			fixViewItemsByRemovedProperty("", dmParentPathMap, dmViewItems,
					dmPropertyNameWithPropertyMap, dmEntityViewItemPathMap);

			// 2、构造实时表的树结构
			// 用于保存实时表所有的子视图数据,key为子视图路径,value为父视图路径
			Map<String, String> liveParentPathMap = new HashMap<String, String>();
			// 用于保存实时表所有的子视图数据,key为子视图路径,value为子视图对应对象
			Map<String, EntitySubView> liveEntitySubViewPathMap = new HashMap<String, EntitySubView>();
			// 用于保存实时表所有的管理孩子节点视图项数据,key为孩子节点视图项路径,value为孩子节点视图项对应对象
			Map<String, AbstractDMViewItem> liveEntityViewItemPathMap = new HashMap<String, AbstractDMViewItem>();
			// 收集实时表子视图数据
			initLiveEntitySubViewPathMap(
					"",
					liveParentPathMap,
					liveEntitySubViews,
					liveEntitySubViewPathMap,
					liveEntityViewItemPathMap);
			// 收集实时表qing_entity的孩子节点视图项路径数据
			initLiveEntityViewItemPathMap("", liveParentPathMap,
					liveViewItems, liveEntityViewItemPathMap);

			// 4、对比两颗树结构
			// 需要从当前表中删除的子视图数据集合
			Set<String> removeDMEntitySubViewPathSet = new HashSet<String>();
			// Paths present in dm but not in live; e.g. dm {a, ab} and live {a, ac} give remove
			// {ab} and, below, new {ac}. Only path equality decides a match, so a renamed sub view
			// counts as one removal plus one addition.
			removeDMEntitySubViewPathSet.addAll(dmEntitySubViewPathMap.keySet());
			removeDMEntitySubViewPathSet.removeAll(liveEntitySubViewPathMap
					.keySet());
			// 需要从实时表复制到当前表中的子视图数据集合
			Set<String> newLiveEntitySubViewPathSet = new HashSet<String>();
			newLiveEntitySubViewPathSet.addAll(liveEntitySubViewPathMap
					.keySet());
			newLiveEntitySubViewPathSet.removeAll(dmEntitySubViewPathMap
					.keySet());

			// 3、开始从当前表的树中去除多余的树枝
			for (String removeDMEntitySubViewPath : removeDMEntitySubViewPathSet) {
				// 多余的子视图对象
				EntitySubView removeDMEntitySubView = dmEntitySubViewPathMap
						.remove(removeDMEntitySubViewPath);
				// 找到父亲节点路径
				String removeDMEntitySubViewParentPath = dmParentPathMap
						.remove(removeDMEntitySubViewPath);
				// 如果要删除的子视图是顶级父亲节点的直接孩子节点，则直接从顶级父亲节点中删除
				if ("".equals(removeDMEntitySubViewParentPath)) {
					// A parent path of "" means the node hangs directly on the entity.
					dmEntity.removeSubView(removeDMEntitySubView);
				} else {
					// The removed node has already left both maps, but its parent stays unless it
					// is in the remove set too. If the parent was removed earlier in this loop,
					// the lookup gives null and the detach is skipped, because the child already
					// went with its detached parent.
					EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap
							.get(removeDMEntitySubViewParentPath);
					if (parentDMEntitySubView != null) {
						parentDMEntitySubView.removeSubView(removeDMEntitySubView);
					}
				}
			}

			// 5、开始从实时表的树中复制相同的树枝到当前表的树中
			for (String newLiveEntitySubViewPath : newLiveEntitySubViewPathSet) {
				// Only the live maps are read here, since these paths have no dm node yet.
				EntitySubView newLiveEntitySubView = liveEntitySubViewPathMap
						.get(newLiveEntitySubViewPath);
				String newLiveEntitySubViewParentPath = liveParentPathMap
						.get(newLiveEntitySubViewPath);
				// A copy takes only alias and name from the live sub view; its children arrive as
				// separate paths in the same set.
				EntitySubView newEntitySubView = new EntitySubView();
				newEntitySubView.setAlias(newLiveEntitySubView.getAlias());
				newEntitySubView.setName(newLiveEntitySubView.getName());

				// Every copy is registered before any is attached, so the second loop can find a
				// parent that is itself new, whatever order the HashSet yields.
				dmEntitySubViewPathMap.put(newLiveEntitySubViewPath,
						newEntitySubView);
				dmParentPathMap.put(newLiveEntitySubViewPath,
						newLiveEntitySubViewParentPath);
			}
			// 拷贝树枝
			for (String newLiveEntitySubViewPath : newLiveEntitySubViewPathSet) {
				// Second pass: each registered copy is attached to the entity or to its parent,
				// which is either an existing dm sub view or a copy registered above.
				EntitySubView newEntitySubView = dmEntitySubViewPathMap
						.get(newLiveEntitySubViewPath);
				String newLiveEntitySubViewParentPath = dmParentPathMap
						.get(newLiveEntitySubViewPath);

				if ("".equals(newLiveEntitySubViewParentPath)) {
					dmEntity.addSubView(newEntitySubView);
				} else {
					EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap
							.get(newLiveEntitySubViewParentPath);
					parentDMEntitySubView.addSubView(newEntitySubView);
				}
			}

			// 6、初始化当前表和实时表的视图项节点孩子
			Set<String> removeViewItemPathSet = new HashSet<String>();
			// These sets compare the view-item path sets of the data model and the live tree.
			removeViewItemPathSet.addAll(dmEntityViewItemPathMap.keySet());
			removeViewItemPathSet.removeAll(liveEntityViewItemPathMap.keySet());
			// 需要从实时表复制到当前表中的子视图数据集合
			Set<String> newViewItemPathSet = new HashSet<String>();
			newViewItemPathSet.addAll(liveEntityViewItemPathMap.keySet());
			newViewItemPathSet.removeAll(dmEntityViewItemPathMap.keySet());

			// 6、开始从当前表的树中去除多余的树枝
			for (String removeViewItemPath : removeViewItemPathSet) {
				// 多余的子视图对象
				AbstractDMViewItem removeDMViewItem = dmEntityViewItemPathMap
						.remove(removeViewItemPath);
				// 找到父亲节点路径
				String removeViewItemParentPath = dmParentPathMap
						.remove(removeViewItemPath);

				// 如果要删除的子视图是顶级父亲节点的直接孩子节点，则直接从顶级父亲节点中删除
				if ("".equals(removeViewItemParentPath)) {
					dmEntity.removeViewItem(removeDMViewItem);
				} else {
					// 尝试当成子视图的孩子视图项进行删除
					EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap
							.get(removeViewItemParentPath);
					// dmParentPathMap holds sub-view and view-item parents alike, so the parent
					// path may name a sub view or a group, and both lookups are tried.
					if (parentDMEntitySubView != null) {
						parentDMEntitySubView.removeViewItem(removeDMViewItem);
					}

					// 尝试当成group的孩子项进行删除
					AbstractDMViewItem parentDMViewItem = dmEntityViewItemPathMap
							.get(removeViewItemParentPath);
					if (parentDMViewItem instanceof DMGroupView) {
						DMGroupView parentGroupView = (DMGroupView) parentDMViewItem;
						// A child found under a group path is cast to DMGroupItemView, matching
						// the dm walk, which records only group items under a group's path.
						DMGroupItemView removeDMGroupItemView = (DMGroupItemView) removeDMViewItem;
						parentGroupView.removeItem(removeDMGroupItemView);
					}

				}
			}

			// 7、开始从实时表的树中复制新增的树枝
			for (String newViewItemPath : newViewItemPathSet) {
				AbstractDMViewItem newLiveViewItem = liveEntityViewItemPathMap
						.get(newViewItemPath);
				String newLiveViewItemParentPath = liveParentPathMap
						.get(newViewItemPath);

				AbstractDMViewItem newDMViewItem = null;
				// A group copy keeps alias and name; its items are added separately as their own
				// paths under the group's path.
				if (newLiveViewItem instanceof DMGroupView) {
					DMGroupView newLiveDMGroupView = (DMGroupView) newLiveViewItem;
					DMGroupView newDMGroupView = new DMGroupView();
					newDMGroupView.setAlias(newLiveDMGroupView.getAlias());
					newDMGroupView.setName(newLiveDMGroupView.getName());

					newDMViewItem = newDMGroupView;
				} else {
					// Assumes every live view item that is not a DMGroupView is a DMGroupItemView.
					DMGroupItemView newLiveDMGroupItemView = (DMGroupItemView) newLiveViewItem;
					DMGroupItemView newDMGroupItemView = new DMGroupItemView();
					newDMGroupItemView.setName(newLiveDMGroupItemView.getName());

					newDMViewItem = newLiveDMGroupItemView;
				}

				// As with sub views, all new items are registered before any is attached, so a new
				// group item can find a group that is itself new.
				dmEntityViewItemPathMap.put(newViewItemPath, newDMViewItem);
				dmParentPathMap.put(newViewItemPath, newLiveViewItemParentPath);
			}
			// 将新增的树枝挂载到当前表的树当中
			for (String newViewItemPath : newViewItemPathSet) {
				AbstractDMViewItem newDMViewItem = dmEntityViewItemPathMap.get(newViewItemPath);
				String newLiveViewItemParentPath = dmParentPathMap.get(newViewItemPath);

				// 如果该视图项路径直接挂在表上，则直接挂载
				if ("".equals(newLiveViewItemParentPath)) {
					dmEntity.addViewItem(newDMViewItem);
				} else {
					// 尝试当成子视图的孩子视图项进行拷贝
					EntitySubView parentDMEntitySubView = dmEntitySubViewPathMap
							.get(newLiveViewItemParentPath);
					// The same two parent lookups as in the removal loop decide where the item is
					// mounted.
					if (parentDMEntitySubView != null) {
						parentDMEntitySubView.addViewItem(newDMViewItem);
					}

					// 尝试当成group的孩子项进行拷贝
					AbstractDMViewItem parentDMViewItem = dmEntityViewItemPathMap
							.get(newLiveViewItemParentPath);
					// An item goes into a group only when the parent is a group and the item is a
					// group item; a parent path found in neither map mounts nothing.
					if (parentDMViewItem instanceof DMGroupView && newDMViewItem instanceof DMGroupItemView) {
						DMGroupView parentGroupView = (DMGroupView) parentDMViewItem;
						DMGroupItemView dmGroupItemView = (DMGroupItemView) newDMViewItem;
						parentGroupView.addItem(dmGroupItemView);
					}
				}
			}
		}

	}

	/**
	 * 初始化实时表孩子视图项的树结构
	 * @param entitySubViewPath
	 * @param liveParentPathMap
	 * @param liveViewItems
	 * @param liveEntityViewItemPathMap
	 */
	private static void initLiveEntityViewItemPathMap(String entitySubViewPath,
			Map<String, String> liveParentPathMap,
			List<AbstractDMViewItem> liveViewItems,
			Map<String, AbstractDMViewItem> liveEntityViewItemPathMap) {
		// Records each live view item under entitySubViewPath plus its name, and a group's items
		// one level deeper under the group's path. Unlike the dm walk, no property check filters
		// anything.
		if (liveViewItems == null || liveViewItems.isEmpty()) {
			return;
		}
		// 遍历实时表的当前视图项
		for (AbstractDMViewItem viewItem : liveViewItems) {
			// Example: group "g" at the root gets path "g" with parent "", and its item "x" gets
			// path "gx" with parent "g".
			String entityViewItemChildPath = entitySubViewPath + viewItem.getName();
			liveParentPathMap.put(entityViewItemChildPath, entitySubViewPath);
			liveEntityViewItemPathMap.put(entityViewItemChildPath, viewItem);

			// 如果是group也需要收集其孩子项
			if (viewItem instanceof DMGroupView) {
				DMGroupView dmGroupView = (DMGroupView) viewItem;
				List<DMGroupItemView> dmGroupViewItems = dmGroupView.getItems();
				if (dmGroupViewItems != null && !dmGroupViewItems.isEmpty()) {
					List<AbstractDMViewItem> removedmGroupViewItems = new ArrayList<AbstractDMViewItem>();
					for (DMGroupItemView dmGroupItemView : dmGroupViewItems) {
						String dmGroupItemViewName = dmGroupItemView.getName();

						// Group items are recorded in the item map with their group's path as
						// parent.
						String entityGroupItemViewChildPath = entityViewItemChildPath + dmGroupItemViewName;
						liveParentPathMap.put(entityGroupItemViewChildPath, entityViewItemChildPath);
						liveEntityViewItemPathMap.put(entityGroupItemViewChildPath, dmGroupItemView);
					}
					dmGroupView.removeItems(removedmGroupViewItems);
				}
			} 
		}
	}

	/**
	 * 初始化实时表子视图的树结构
	 * 
	 * @param entitySubViewPath
	 * @param liveParentPathMap
	 * @param liveEntitySubViews
	 * @param liveEntitySubViewPathMap
	 */
	private static void initLiveEntitySubViewPathMap(String entitySubViewPath,
			Map<String, String> liveParentPathMap,
			List<EntitySubView> liveEntitySubViews,
			Map<String, EntitySubView> liveEntitySubViewPathMap,
			Map<String, AbstractDMViewItem> liveEntityViewItemPathMap) {
		// Depth-first: each sub view is recorded, then its child sub views recursively, then its
		// own view items, all sharing one parent-path map and one view-item map.
		if (liveEntitySubViews == null || liveEntitySubViews.isEmpty()) {
			return;
		}
		// 遍历实时表的当前子视图和孩子子视图
		for (EntitySubView liveEntitySubView : liveEntitySubViews) {
			// Recursion extends the path by plain concatenation, so three levels "a", "b", "c"
			// give path "abc" with parent "ab".
			String entitySubViewChildPath = entitySubViewPath + liveEntitySubView.getName();
			liveParentPathMap.put(entitySubViewChildPath, entitySubViewPath);
			liveEntitySubViewPathMap.put(entitySubViewChildPath, liveEntitySubView);
			
			// 遍历实时表的孩子树枝
			List<EntitySubView> liveEntitySubViewChildren = liveEntitySubView.getSubViews();
			initLiveEntitySubViewPathMap(entitySubViewChildPath, liveParentPathMap, liveEntitySubViewChildren,
					liveEntitySubViewPathMap, liveEntityViewItemPathMap);
			
			// 遍历实时表当前孩子子视图项
			List<AbstractDMViewItem> dmEntitySubveViewViewItems = liveEntitySubView.getViewItems();
			initLiveEntityViewItemPathMap(entitySubViewChildPath, liveParentPathMap, dmEntitySubveViewViewItems,
					liveEntityViewItemPathMap);
		}
	}

	/**
	 * 收集当前表子视图的树结构，如果遇到已经丢失字段则进行去除
	 * 
	 * @param entitySubViewPath entitySubViewPath
	 * @param dmParentPathMap dmParentPathMap
	 * @param dmEntitySubViews dmEntitySubViews
	 * @param dmPropertyNameWithPropertyMap dmPropertyNameWithPropertyMap
	 * @param dmEntitySubViewPathMap dmEntitySubViewPathMap
	 * @param dmEntityViewItemPathMap dmEntityViewItemPathMap
	 */
	private static void fixSubViewByRemovedProperty(String entitySubViewPath,
			Map<String, String> dmParentPathMap,
			List<EntitySubView> dmEntitySubViews,
			Map<String, Property> dmPropertyNameWithPropertyMap,
			Map<String, EntitySubView> dmEntitySubViewPathMap,
			Map<String, AbstractDMViewItem> dmEntityViewItemPathMap) {
		// Sub views themselves are never dropped here; filtering happens only among view items,
		// through fixViewItemsByRemovedProperty.
		if (dmEntitySubViews == null || dmEntitySubViews.isEmpty()) {
			return;
		}
		// 遍历当前表的当前子视图和孩子子视图
		for (EntitySubView dmEntitySubView : dmEntitySubViews) {
			String entitySubViewChildPath = entitySubViewPath + dmEntitySubView.getName();
			dmParentPathMap.put(entitySubViewChildPath, entitySubViewPath);
			dmEntitySubViewPathMap.put(entitySubViewChildPath, dmEntitySubView);
			
			// 当前子视图的孩子树枝
			List<EntitySubView> dmEntitySubViewChildren = dmEntitySubView.getSubViews();
			// Child sub views are recorded before this sub view's view items, the same order as
			// the live walk.
			fixSubViewByRemovedProperty(entitySubViewChildPath, dmParentPathMap, dmEntitySubViewChildren,
					dmPropertyNameWithPropertyMap, dmEntitySubViewPathMap, dmEntityViewItemPathMap);
			
			// 当前子视图的孩子视图项
			List<AbstractDMViewItem> dmEntitySubveViewViewItems = dmEntitySubView.getViewItems();
			fixViewItemsByRemovedProperty(entitySubViewChildPath, dmParentPathMap, dmEntitySubveViewViewItems,
					dmPropertyNameWithPropertyMap, dmEntityViewItemPathMap);
		}
	}

	/**
	 * 收集当前表视图项的树结构，并去除对应字段已丢失的视图项
	 * @param entitySubViewPath
	 * @param dmParentPathMap
	 * @param dmViewItems
	 * @param dmPropertyNameWithPropertyMap
	 * @param dmEntityViewItemPathMap
	 */
	private static void fixViewItemsByRemovedProperty(String entitySubViewPath,
			Map<String, String> dmParentPathMap,
			List<AbstractDMViewItem> dmViewItems,
			Map<String, Property> dmPropertyNameWithPropertyMap,
			Map<String, AbstractDMViewItem> dmEntityViewItemPathMap) {
		if (dmViewItems == null || dmViewItems.isEmpty()) {
			return;
		}
		// Removals are collected and applied after the loop because changing a list during a
		// for-each pass over it typically throws ConcurrentModificationException.
		List<AbstractDMViewItem> removedmViewItems = new ArrayList<AbstractDMViewItem>();
		// 遍历当前表的当前视图项
		for (AbstractDMViewItem viewItem : dmViewItems) {
			// A group is kept whatever its name; only its items are checked against the property
			// names. Items that are neither groups nor group items are neither recorded nor
			// removed.
			if (viewItem instanceof DMGroupView) {
				// 如果是group，则收集路径并检查其孩子项
				String entityGroupViewChildPath = entitySubViewPath + viewItem.getName();
				dmParentPathMap.put(entityGroupViewChildPath, entitySubViewPath);
				dmEntityViewItemPathMap.put(entityGroupViewChildPath, viewItem);
				
				// 获取当前group的items
				DMGroupView dmGroupView = (DMGroupView) viewItem;
				List<DMGroupItemView> dmGroupViewItems = dmGroupView.getItems();
				if (dmGroupViewItems != null && !dmGroupViewItems.isEmpty()) {
					List<AbstractDMViewItem> removedmGroupViewItems = new ArrayList<AbstractDMViewItem>();
					for (DMGroupItemView dmGroupItemView : dmGroupViewItems) {
						String dmGroupItemViewName = dmGroupItemView.getName();
						// 如果该视图项对应字段已丢失，则加入删除列表
						if (!dmPropertyNameWithPropertyMap.containsKey(dmGroupItemViewName)) {
							removedmGroupViewItems.add(dmGroupItemView);
						} else {
							// Only surviving items get a path, so a dropped item never enters the
							// remove set computed in process.
							String entityGroupItemViewChildPath = entityGroupViewChildPath + dmGroupItemViewName;
							dmParentPathMap.put(entityGroupItemViewChildPath, entityGroupViewChildPath);
							dmEntityViewItemPathMap.put(entityGroupItemViewChildPath, dmGroupItemView);
						}
					}
					// Applied after the inner loop for the same reason as the outer removal list.
					dmGroupView.removeItems(removedmGroupViewItems);
				}
			} else if (viewItem instanceof DMGroupItemView) {
				// 如果是group项，则查看视图项对应的字段是否丢失
				DMGroupItemView dmGroupItemView = (DMGroupItemView) viewItem;
				String dmGroupItemViewName = dmGroupItemView.getName();
				// 如果该视图项对应字段已丢失，则加入删除列表
				if (!dmPropertyNameWithPropertyMap.containsKey(dmGroupItemViewName)) {
					// A dropped root-level item is skipped before its path is recorded, so it
					// appears in neither map.
					removedmViewItems.add(dmGroupItemView);
					continue;
				}
				
				String entityGroupViewChildPath = entitySubViewPath + viewItem.getName();
				dmParentPathMap.put(entityGroupViewChildPath, entitySubViewPath);
				dmEntityViewItemPathMap.put(entityGroupViewChildPath, viewItem);
			}
		}
		// 将收集到的多余的视图项删除
		dmViewItems.removeAll(removedmViewItems);
	}

}
