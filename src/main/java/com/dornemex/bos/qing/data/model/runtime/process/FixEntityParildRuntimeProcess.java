/*
 * Brings the Parild classifications of a design-time entity in line with the live entity, together
 * with the properties grouped under them. process picks one of three paths. A design-time entity
 * without classifications takes every live classification and its grouped properties. When the
 * live list is null, only design-time classifications whose grouped fields still form a consistent
 * id/parent-id pair are kept. Otherwise each live classification is imported, re-imported or
 * synchronized field by field. Properties are grouped by their group value into name sets, and
 * those sets tell the helpers which classifications still have fields.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.DesigningDataType;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Parild;
import com.dornemex.bos.qing.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FixEntityParildRuntimeProcess {

	/**
	 * dmEntity is changed in place; liveEntity is only read, but its Parild and Property objects
	 * are added to dmEntity as the same objects.
	 */
	public void process(Entity dmEntity, Entity liveEntity) {
		//同步parild引用属性变更
		List<Parild> dmEntityParids = dmEntity.getParilds();
		
		// A null or an empty design-time list both take the full import path.
		if ( dmEntityParids == null || dmEntityParids.isEmpty() ) {
			/**
			 * 导入前的子表, 没有parild引用字段
			 */
			importAllParild(dmEntity, liveEntity);
		} else {
			/**
			 * PCD字段分类
			 */
			Map<String, Set<String>> dmPCDPropertyNameSetWithPCDNameMap = new HashMap<String, Set<String>>();
			// Design-time properties are indexed by name, and their names grouped by group value;
			// e.g. properties a and b with group G give G mapped to the set of a and b.
			List<Property> dmEntityProperties = dmEntity.getProperties();
			Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<String, Property>(dmEntityProperties.size());
			
			for (Property dmEntityProperty : dmEntityProperties) {
				String dmEntityPropertyName =  dmEntityProperty.getName();
				
				dmPropertyNameWithPropertyMap.put(dmEntityPropertyName, dmEntityProperty);
				
				String pcdName = dmEntityProperty.getGroup();
				
				if (pcdName != null) {
					Set<String> pcdPropertyNameSet = dmPCDPropertyNameSetWithPCDNameMap.get(pcdName);
					
					if (pcdPropertyNameSet == null) {
						pcdPropertyNameSet = new HashSet<String>();
						
						dmPCDPropertyNameSetWithPCDNameMap.put(pcdName, pcdPropertyNameSet);
					}
					
					pcdPropertyNameSet.add(dmEntityPropertyName);
				}
			}
			
			//当前版本设计时的parild引用属性数据
			
			List<Parild> liveEntityParids = liveEntity.getParilds();

			// Only a null live list takes this path; an empty live list goes to
			// fixSystemParildChange, which then changes nothing.
			if (liveEntityParids == null) {
				/**
				 * 导入自定义sql的表, parild为null
				 */
				fixAllUserDefineParild(dmEntityParids, dmPCDPropertyNameSetWithPCDNameMap, 
						dmPropertyNameWithPropertyMap);
			} else {
				
				Map<String, Parild> dmEntityParidMap = new HashMap<String, Parild>(dmEntityParids.size());
				
				for (Parild dmEntityParid : dmEntityParids) {
					String dmEntityParidName =  dmEntityParid.getName();
					
					dmEntityParidMap.put(dmEntityParidName, dmEntityParid);
					
					// Each design-time classification gets an entry here, empty when no property
					// carries its name as group; the empty set is what later marks it as having
					// lost all its fields.
					Set<String> dmPCDPropertyNameSet = dmPCDPropertyNameSetWithPCDNameMap.get(dmEntityParidName);
					
					if (dmPCDPropertyNameSet == null) {
						dmPCDPropertyNameSet = new HashSet<String>();
						
						dmPCDPropertyNameSetWithPCDNameMap.put(dmEntityParidName, dmPCDPropertyNameSet);
					}
				}
				
				// The map may also hold groups that have no design-time classification;
				// fixSystemParildChange treats such a non-empty group as an existing
				// classification.
				fixSystemParildChange(dmEntity, liveEntity, dmEntityParids, liveEntityParids, dmEntityParidMap, dmPCDPropertyNameSetWithPCDNameMap);
			}
		}
	}

	/**
	 * 自定义sql的子表分类刷新
	 * @param dmEntityParids
	 * @param dmPCDPropertyNameSetWithPCDNameMap
	 * @param dmPropertyNameWithPropertyMap
	 */
	private static void fixAllUserDefineParild(List<Parild> dmEntityParids, 
			Map<String, Set<String>> dmPCDPropertyNameSetWithPCDNameMap,
			Map<String, Property> dmPropertyNameWithPropertyMap) {
		if (dmEntityParids != null && !dmEntityParids.isEmpty()) {
			
			// The iterator is passed to removeParild so classifications can be dropped while the
			// list is being walked.
			Iterator<Parild> dmEntityParidIterator = dmEntityParids.iterator();
			
			while (dmEntityParidIterator.hasNext()) {
				Parild dmEntityParid = dmEntityParidIterator.next();
				String dmEntityParidName =  dmEntityParid.getName();
				
				Set<String> pcdPropertyNameSet = dmPCDPropertyNameSetWithPCDNameMap.get(dmEntityParidName);
				
				/**
				 * 如果分类中的字段都不存在, 直接删除分类
				 */
				if ( pcdPropertyNameSet == null || pcdPropertyNameSet.isEmpty() ) {
					// The set may be null here; removeParild then only drops the classification
					// and clears no groups.
					removeParild(dmEntityParidIterator, pcdPropertyNameSet, dmPropertyNameWithPropertyMap);
					
					continue;
				}
				
				/**
				 * 或者当前分类主键/父键属性不存在, 删除此分类
				 */
				String dmEntityParidIdFieldName = dmEntityParid.getIdField();
				// Id and parent-id fields are looked up among all design-time properties, not only
				// those grouped under this classification.
				Property idFieldProperty = dmPropertyNameWithPropertyMap.get(dmEntityParidIdFieldName);
				
				String dmEntityParidParentIdFieldName = dmEntityParid.getParentIdField();
				Property pidFieldProperty = dmPropertyNameWithPropertyMap.get(dmEntityParidParentIdFieldName);
				
				if ( idFieldProperty == null || pidFieldProperty == null) {
					removeParild(dmEntityParidIterator, pcdPropertyNameSet, dmPropertyNameWithPropertyMap);
					
					continue;
				}
				
				/**
				 * 或者主/父键类型不同
				 */
				DesigningDataType idFieldPropertyDataType = idFieldProperty.getDataType();
				DesigningDataType pidFieldPropertyDataType = pidFieldProperty.getDataType();
				if ( idFieldPropertyDataType != pidFieldPropertyDataType ) {
					removeParild(dmEntityParidIterator, pcdPropertyNameSet, dmPropertyNameWithPropertyMap);
					
					continue;
				}
				
				/**
				 * 如果显示字段与排序字段不存在, 重置默认字段和排序字段
				 */
				String dmEntityParidDefaultDisplayFieldName = dmEntityParid.getDefaultDisplayField();
				// Display and sort fields must be among this classification's grouped fields; a
				// missing display field falls back to the id field.
				boolean hasDisplayField = pcdPropertyNameSet.contains(dmEntityParidDefaultDisplayFieldName);
				
				if ( !hasDisplayField ) {
					dmEntityParid.setDefaultDisplayField(dmEntityParidIdFieldName);
				}
				
				String dmEntityParidSortAccordingFieldName = dmEntityParid.getSortAccordingField();
				boolean hasSortAccordingField = pcdPropertyNameSet.contains(dmEntityParidSortAccordingFieldName);
				
				// A missing sort field falls back to the display field while that is still valid,
				// else to the id field; e.g. display name present and sort code missing gives sort
				// name.
				if ( !hasSortAccordingField ) {
					if ( hasDisplayField ) {
						dmEntityParid.setSortAccordingField(dmEntityParidDefaultDisplayFieldName);
					} else {
						dmEntityParid.setSortAccordingField(dmEntityParidIdFieldName);
					}
				}
			}
		}
	}
	
	/**
	 * 导入老的子表，加入分类
	 * @param dmEntity
	 * @param liveEntity
	 */
	private static void importAllParild(Entity dmEntity, Entity liveEntity) {
		// Every live classification is appended with all live properties grouped under it, without
		// checking dmEntity's existing properties; process calls this only when dmEntity has no
		// classifications.
		List<Parild> liveEntityParids = liveEntity.getParilds();
		
		if (liveEntityParids == null || liveEntityParids.isEmpty()) {
			//无分类，无需处理
		} else {
			//当前设计时字段PCD分类信息
			List<Property> liveEntityProperties = liveEntity.getProperties();
			
			// The same name index and group sets as process builds, but computed from the live
			// properties.
			Map<String, Property> livePropertyNameWithPropertyMap = new HashMap<String, Property>(liveEntityProperties.size());
			Map<String, Set<String>> livePCDPropertyNameSetWithPCDNameMap = new HashMap<String, Set<String>>();
			
			for (Property liveEntityProperty : liveEntityProperties) {
				String liveEntityPropertyName = liveEntityProperty.getName();
				
				livePropertyNameWithPropertyMap.put(liveEntityPropertyName, liveEntityProperty);
				
				String livePCDName = liveEntityProperty.getGroup();

				if (livePCDName != null) {
					Set<String> livePCDPropertyNameSet = livePCDPropertyNameSetWithPCDNameMap.get(livePCDName);
					
					if (livePCDPropertyNameSet == null) {
						livePCDPropertyNameSet = new HashSet<String>();
						
						livePCDPropertyNameSetWithPCDNameMap.put(livePCDName, livePCDPropertyNameSet);
					}
					
					livePCDPropertyNameSet.add(liveEntityPropertyName);
				}
			}
			
			
			for (Parild liveEntityParid : liveEntityParids) {
				importNewParild(dmEntity, liveEntityParid, livePropertyNameWithPropertyMap, livePCDPropertyNameSetWithPCDNameMap);
			}
		}
		
	}
	
	/**
	 * 系统sql的子表更新分类
	 * @param dmEntity
	 * @param liveEntity
	 * @param dmEntityParids
	 * @param liveEntityParids
	 * @param dmEntityParidMap
	 * @param dmPCDPropertyNameSetWithPCDNameMap
	 */
	private static void fixSystemParildChange(
			Entity dmEntity,
			Entity liveEntity,
			List<Parild> dmEntityParids,
			List<Parild> liveEntityParids,
			Map<String, Parild> dmEntityParidMap,
			Map<String, Set<String>> dmPCDPropertyNameSetWithPCDNameMap) {
		
		// Only live classifications drive this loop; a design-time classification with no live
		// counterpart is left as it is.
		if ( liveEntityParids != null && !liveEntityParids.isEmpty() ) {
			//当前设计时字段PCD分类信息
			List<Property> liveEntityProperties = liveEntity.getProperties();
			
			Map<String, Property> livePropertyNameWithPropertyMap = new HashMap<String, Property>(liveEntityProperties.size());
			Map<String, Set<String>> livePCDPropertyNameSetWithPCDNameMap = new HashMap<String, Set<String>>();
			
			for (Property liveEntityProperty : liveEntityProperties) {
				String liveEntityPropertyName = liveEntityProperty.getName();
				
				livePropertyNameWithPropertyMap.put(liveEntityPropertyName, liveEntityProperty);
				
				String livePCDName = liveEntityProperty.getGroup();

				if (livePCDName != null) {
					Set<String> livePCDPropertyNameSet = livePCDPropertyNameSetWithPCDNameMap.get(livePCDName);
					
					if (livePCDPropertyNameSet == null) {
						livePCDPropertyNameSet = new HashSet<String>();
						
						livePCDPropertyNameSetWithPCDNameMap.put(livePCDName, livePCDPropertyNameSet);
					}
					
					livePCDPropertyNameSet.add(liveEntityPropertyName);
				}
			}
			
			
			for (Parild liveEntityParid : liveEntityParids) {
				String liveEntityParidName = liveEntityParid.getName();
				
				// A null design-time set means no classification and no property with this group
				// exist on the design-time side; an empty set means the classification exists but
				// none of its fields remain.
				Set<String> dmPCDPropertyNameSet = dmPCDPropertyNameSetWithPCDNameMap.get(liveEntityParidName);
				
				Set<String> livePCDPropertyNameSet = livePCDPropertyNameSetWithPCDNameMap.get(liveEntityParidName);
				
				if (dmPCDPropertyNameSet == null) { // 设计时上没有分类
					/**
					 * 导入live上新增的分类
					 */
					importNewParild(dmEntity, liveEntityParid, livePropertyNameWithPropertyMap, livePCDPropertyNameSetWithPCDNameMap);
				} else if (dmPCDPropertyNameSet.isEmpty()) {
					/**
					 * 设计时分类已无字段, 从dmEntity.parilds中移除后重新导入live上的分类
					 */
					Parild removeParild = dmEntityParidMap.remove(liveEntityParidName);
					
					// Map and list are both updated so they agree before the live classification
					// is imported in its place.
					dmEntityParids.remove(removeParild);
					
					importNewParild(dmEntity, liveEntityParid, livePropertyNameWithPropertyMap, livePCDPropertyNameSetWithPCDNameMap);
				} else { // 设计时上有分类
					// The set can be non-empty while no classification of this name exists, when
					// properties carry the group alone; the live Parild is then adopted as it is
					// before syncing.
					Parild dmEntityParild = dmEntityParidMap.get(liveEntityParidName);
					
					if (dmEntityParild == null) {
						dmEntityParild = liveEntityParid;
						dmEntityParids.add(dmEntityParild);
					}
					
					// The live set passed on may be null when no live property carries this group.
					fixOldParild(dmEntity, dmEntityParild, liveEntityParid, 
							dmPCDPropertyNameSet, livePCDPropertyNameSet, livePropertyNameWithPropertyMap);
				}
			}
		}
	}
	
	/**
	 * 对于分类之前存在的, 系统属性同步
	 * @param dmEntity
	 * @param dmEntityParild
	 * @param liveEntityParid
	 * @param dmPCDPropertyNameSet
	 * @param livePCDPropertyNameSet
	 * @param livePropertyNameWithPropertyMap
	 */
	private static void fixOldParild(Entity dmEntity,
			Parild dmEntityParild,
			Parild liveEntityParid,
			Set<String> dmPCDPropertyNameSet,
			Set<String> livePCDPropertyNameSet,
			Map<String, Property> livePropertyNameWithPropertyMap) {
		
		/**
		 * 1.补充live上新增的分类字段
		 */
		Set<String> newLivePropertyNameSet = new HashSet<String>();
		
		if (livePCDPropertyNameSet != null) {
			newLivePropertyNameSet.addAll(livePCDPropertyNameSet);
		}
		
		// Live fields the design-time side lacks are added; e.g. live a, b, c against design-time
		// a, b adds c, while design-time-only fields stay.
		newLivePropertyNameSet.removeAll(dmPCDPropertyNameSet);
		
		if ( !newLivePropertyNameSet.isEmpty() ) {
			List<Property> dmEntityProperties = dmEntity.getProperties();
			
			for (String newLivePropertyName : newLivePropertyNameSet) {
				Property newLiveProperty = livePropertyNameWithPropertyMap.get(newLivePropertyName);
				
				// The live Property objects themselves are appended to the design-time list.
				dmEntityProperties.add(newLiveProperty);
			}
		}
		
		/**
		 * 2.同步分类的相关字段
		 */
		//主键ID
		String dmIDFieldName = dmEntityParild.getIdField();
		// After these four checks the id, parent-id, display and sort fields all equal the live
		// classification's values.
		String liveIDFieldName = liveEntityParid.getIdField();
		
		if ( !dmIDFieldName.equals(liveIDFieldName) ) {
			dmEntityParild.setIdField(liveIDFieldName);
		}
		
		//父键ID
		String dmPIDFieldName = dmEntityParild.getParentIdField();
		String livePIDFieldName = liveEntityParid.getParentIdField();
		
		if ( !dmPIDFieldName.equals(livePIDFieldName) ) {
			dmEntityParild.setParentIdField(livePIDFieldName);
		}
		
		//显示字段
		String dmDisplayFieldName = dmEntityParild.getDefaultDisplayField();
		String liveDisplayFieldName = liveEntityParid.getDefaultDisplayField();
		
		// A null design-time display or sort field is overwritten with the live value, which may
		// itself be null.
		if ( dmDisplayFieldName == null || !dmDisplayFieldName.equals(liveDisplayFieldName) ) {
			dmEntityParild.setDefaultDisplayField(liveDisplayFieldName);
		}
		
		//排序字段
		String dmSortAccordingFieldName = dmEntityParild.getSortAccordingField();
		String liveSortAccordingFieldName = liveEntityParid.getSortAccordingField();
		
		if ( dmSortAccordingFieldName == null || !dmSortAccordingFieldName.equals(liveSortAccordingFieldName) ) {
			dmEntityParild.setSortAccordingField(liveSortAccordingFieldName);
		}
	}
	
	/**
	 * 添加新的分类
	 * @param dmEntity
	 * @param liveEntityParid
	 * @param livePropertyNameWithPropertyMap
	 * @param livePCDPropertyNameSetWithPCDNameMap
	 */
	private static void importNewParild(Entity dmEntity,
			Parild liveEntityParid,
			Map<String, Property> livePropertyNameWithPropertyMap,
			Map<String, Set<String>> livePCDPropertyNameSetWithPCDNameMap) {
		/**
		 * 设置分类
		 */
		String liveEntityParidName = liveEntityParid.getName();
		// The list is created on first use so an entity without one can still receive imports.
		if (dmEntity.getParilds() == null) {
			dmEntity.setParilds(new ArrayList<Parild>());
		}
		// The live Parild itself is added, so the two entities then hold the same classification
		// object.
		dmEntity.getParilds().add(liveEntityParid);
		
		/**
		 * 同步字段
		 */
		Set<String> livePCDPropertyNameSet = livePCDPropertyNameSetWithPCDNameMap.get(liveEntityParidName);
		
		// A classification with no live property grouped under this name makes this set null,
		// and no fields are added.
		if (livePCDPropertyNameSet == null) {
			return;
		}
		for (String livePCDPropertyName : livePCDPropertyNameSet) {
			Property liveProperty = livePropertyNameWithPropertyMap.get(livePCDPropertyName);
			
			dmEntity.getProperties().add(liveProperty);
		}
	}
	
	/**
	 * 移除分类, 并将所有涉及字段属性group置为null
	 * @param dmEntityParidIterator
	 * @param pcdPropertyNameSet
	 * @param dmPropertyNameWithPropertyMap
	 */
	private static void removeParild(Iterator<Parild> dmEntityParidIterator,
			Set<String> pcdPropertyNameSet,
			Map<String, Property> dmPropertyNameWithPropertyMap) {
		/**
		 * 移除分类
		 */
		dmEntityParidIterator.remove();
		
		/**
		 * 移除被分类字段的分类标识
		 */
		if (pcdPropertyNameSet != null) { // 表明原来当前parild分类有离散字段
			
			// The properties stay on the entity but with group cleared, so they belong to no
			// classification.
			for (String pcdPropertyName : pcdPropertyNameSet) {
				Property pcdProperty = dmPropertyNameWithPropertyMap.get(pcdPropertyName);

				pcdProperty.setGroup(null);
			}
		}
	}
}
