/*
 * Resolves the data-source visitor for a set of entity names in a box. Entities with a direct
 * model get a visitor created on demand; everything else falls back to the prebuilt visitor map
 * held by the superclass. The constructor scans entityMap once to record whether any entity has a
 * direct model, and isCacheJoinFile uses that flag to skip its per-name lookups. get treats a
 * single plain entity and a single union entity specially. getUnionTableAdditionFilter maps a
 * union table field to the child alias chosen by a JSON parameter, and decodeFullName splits
 * table.field names for it.
 */
package com.dornemex.bos.qing.data.domain.visitor;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.bos.qing.data.domain.source.SourceDomainFactory;
import com.dornemex.bos.qing.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.data.exception.UnSupportDataSourceException;
import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.datasource.exception.AbstractDataSourceException;
import com.dornemex.bos.qing.datasource.meta.DSMetaEntity;
import com.dornemex.bos.qing.datasource.model.MultiDataSourceWrap;
import com.dornemex.bos.qing.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.EmptySingleDataSourceVisitor;
import com.dornemex.bos.qing.datasource.spec.ListSingleDataSourceVisitor;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoxDataSourceWrap extends MultiDataSourceWrap {
	private QingContext qingContext;


	private Map<String, AbstractSource> sourceMap;
	private Map<String, AbstractEntity> entityMap;
	private List<Relation> relations;

	
	private String ownerId;
	private Map<String, DSMetaEntity> dsMetaEntityMap;
	/**
	 * Set to true by the constructor when at least one entity reports a direct model, and never
	 * reset.
	 */
	private boolean hasDirectModelEntity = false;
	private String boxId;

	/**
	 * Suffix appended to the union table name to build the output key; for example, table "u1"
	 * gives "u1.custom_biz_entity_name".
	 */
	private String CUSTOM_BIZ_ENTITY_NAME_FIELD = ".custom_biz_entity_name";
	/**
	 * Keys read from the JSON object decoded in getUnionTableAdditionFilter.
	 */
	private String FormId = "FormId";
	private String FormName = "FormName";
	private String UnionFormName = "UnionFormName";
	/**
	 * Marker value put into the result when no child or form matches.
	 */
	private String PseudoAdditionFilter = "pseudo_addition_filter";
	public BoxDataSourceWrap( QingContext qingContext, String boxId,
			Map<String, AbstractSource> sourceMap,
			Map<String, AbstractEntity> entityMap, List<Relation> relations,
			String ownerId, Map<String, DSMetaEntity> dsMetaEntityMap,
			Map<Set<String>, ? extends AbstractSingleDataSourceVisitor> dataSourceMap) {
		// The superclass holds the prebuilt visitors keyed by entity-name sets, and super.get
		// reads from it.
		super((Map) dataSourceMap);
		this.qingContext = qingContext;
		this.sourceMap = sourceMap;
		this.entityMap = entityMap;
		this.relations = relations;
		this.ownerId = ownerId;
		this.boxId = boxId;
		for (Map.Entry<String, AbstractEntity> entry : entityMap.entrySet()) {
			AbstractEntity abstractEntity = entry.getValue();
			if(abstractEntity.hasDirectModel()){
				hasDirectModelEntity = true;
			}
		}
		this.dsMetaEntityMap = dsMetaEntityMap;
	}
	
	/**
	 * Returns false as soon as any named entity has a direct model, and ignores names missing from
	 * entityMap. When no entity in the box has a direct model, the loop is skipped and the method
	 * returns true.
	 */
	protected boolean isCacheJoinFile(Set<String> entityNameSet){
		if(hasDirectModelEntity){
			for (String entityName :entityNameSet) {
				AbstractEntity abstractEntity = entityMap.get(entityName);
				if(abstractEntity != null && abstractEntity.hasDirectModel()){
					return false;
				}
			}
		}
		return true;
	}

	
	public Map<String, String> getUnionTableAdditionFilter(String primaryKey, String subTableBizName) {
		// Table part of primaryKey; for example, "sales.amount" gives table "sales".
		String[] customBizEntityNameFullNameArray = decodeFullName(primaryKey);
    	String unionTableName = customBizEntityNameFullNameArray[0];
    	Map<String, String> result = new HashMap<String, String>(16);
    	// subTableBizName must decode to a JSON object; FormId, FormName and UnionFormName may
    	// each be absent and then read as null.
    	final Map<String, String> bizParam = (HashMap<String, String>) JsonUtil.decodeFromString(subTableBizName, HashMap.class);
    	String formId = bizParam.get(FormId);
    	String formName = bizParam.get(FormName);
    	String unionFormName = bizParam.get(UnionFormName);
    	AbstractEntity abstractEntity = entityMap.get(unionTableName);
    	String key = unionTableName +CUSTOM_BIZ_ENTITY_NAME_FIELD;
    	if(abstractEntity instanceof UnionEntity){
    		List<Entity> children = ((UnionEntity)abstractEntity).getChildren();
    		for (Entity child : children) {
    			// FormName takes priority over FormId when matching children by name, and if
    			// several children match, the last alias wins. Example: FormName "orderA" and a
    			// child named "orderA" with alias "A" give {"sales.custom_biz_entity_name": "A"}.
    			if(formName != null){
    				if(formName.equals(child.getName())){
    	    			result.put(key, child.getAlias());
    	    		}
    			}else{
    				if(formId.equals(child.getName())){
    	    			result.put(key, child.getAlias());
    	    		}
    			}
    		}
    		// When no child matches, both primaryKey and the alias key map to the pseudo marker.
    		if(result.isEmpty()){
    			result.put(primaryKey, PseudoAdditionFilter);
    			result.put(key, PseudoAdditionFilter);
    		}
    	}else{
    		// For a non-union table, the marker is added only when UnionFormName is present and
    		// FormName differs from the table name; otherwise the map stays empty.
    		if(unionFormName != null && !unionTableName.equals(formName)){
    			result.put(primaryKey, PseudoAdditionFilter);
    			result.put(key, PseudoAdditionFilter);
    		}
    	}
    	return result;
	}
	@Override
	public AbstractSingleDataSourceVisitor get(Set<String> entityNames) throws AbstractDataSourceException{
		// Sets with any other size go straight to the superclass at the end.
		if(entityNames.size() == 1){
			//直连模型只支持单个实体的情况
			String entityName = (String)(entityNames.toArray()[0]);
			// A name missing from entityMap gives null, which matches neither branch below and
			// falls through to super.get.
			AbstractEntity abstractEntity = entityMap.get(entityName);
			DSMetaEntity dsMetaEntity = dsMetaEntityMap.get(entityName);
			if (abstractEntity instanceof Entity) {
				Entity entity = (Entity)abstractEntity;
				// An entity with a direct model gets a fresh visitor from its source's domain,
				// limited by the white property set derived from the entity and the box relations;
				// any other entity uses the prebuilt visitor.
				if(abstractEntity.hasDirectModel()){
					String sourceName = entity.getSource();
					AbstractSource source = sourceMap.get(sourceName);
					AbstractDataSourceDomain sourceDomain;
					try {
						sourceDomain = SourceDomainFactory.getSourceDomain(source);
					} catch (UnSupportDataSourceException e) {
						// An unsupported source type is rethrown as an unchecked RuntimeException
						// that carries the same message and cause.
						throw new RuntimeException(e.getMessage(), e);
					}
					Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(abstractEntity, relations);
					return sourceDomain.createDirectModelDataSourceVisitor(qingContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
				}else{
					return super.get(entityNames);
				}
			}else if (abstractEntity instanceof UnionEntity) {
				// The prebuilt visitor, if not null, is listed first, ahead of the direct-model
				// visitors built below.
				AbstractSingleDataSourceVisitor dataSourceVisitor = super.get(entityNames);
				UnionEntity unionEntity = (UnionEntity) abstractEntity;
				// Direct-model children grouped by source name; each group contributes one visitor
				// per child or one visitor for the whole group.
				Map<String, Set<Entity>> sameSourceDirectModelEntityMap = unionEntity.getSameSourceDirectModelEntityMap();
				List<AbstractSingleDataSourceVisitor> dataSourceVisitors = new ArrayList<AbstractSingleDataSourceVisitor>();
				if(dataSourceVisitor != null){
					dataSourceVisitors.add(dataSourceVisitor);
				}
				for (Map.Entry<String, Set<Entity>> sourceEntry : sameSourceDirectModelEntityMap.entrySet()) {
					Set<Entity> entitySet = sourceEntry.getValue();
					AbstractSource source = sourceMap.get(sourceEntry.getKey());
					AbstractDataSourceDomain sourceDomain;
					try {
						sourceDomain = SourceDomainFactory.getSourceDomain(source);
					} catch (UnSupportDataSourceException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
					// A single child gets its own direct-model visitor, and this loop runs exactly
					// once. Several children from one source are merged into a new union entity
					// read by one direct visitor. Every visitor receives the union's dsMetaEntity.
					if(entitySet.size() == 1){
						Iterator<Entity> entityIterator = entitySet.iterator();
						while (entityIterator.hasNext()) {
							Entity entity = entityIterator.next();
							Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(entity, relations);
							dataSourceVisitor = sourceDomain.createDirectModelDataSourceVisitor(qingContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
							dataSourceVisitors.add(dataSourceVisitor);
						}
					}else{
						try {
							UnionEntity newUnionEntity = unionEntity.createNewUnionEntity(entitySet);
							Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(newUnionEntity, relations);
							dataSourceVisitor = sourceDomain.createDirectDataSourceVisitor(qingContext, source, newUnionEntity, dsMetaEntity, whitePropertySet, ownerId);
							dataSourceVisitors.add(dataSourceVisitor);
						} catch (ModelParseException e) {
							// A group whose union cannot be built is logged and left out, so the
							// result then covers fewer sources.
							LogUtil.error(e.getMessage(), e);
						}
					}
				}
				// No visitors become an empty visitor wrapped with the entity's metadata, and one
				// visitor is returned as is. Several visitors are read together through a list
				// visitor wrapped with the union's metadata; for example, a prebuilt visitor plus
				// two single-child sources give three combined visitors.
				if(dataSourceVisitors.size() == 0){
					return new EntitySingleDataSourceVisitorDelegate(abstractEntity, dsMetaEntity, new EmptySingleDataSourceVisitor());
				}else if(dataSourceVisitors.size() == 1){
					return dataSourceVisitors.get(0);
				}else {
					return new EntitySingleDataSourceVisitorDelegate(unionEntity, dsMetaEntity, new ListSingleDataSourceVisitor(dataSourceVisitors));
				}
			}
		}
		return super.get(entityNames);
	}
	
	
	public String getBoxId() {
		return boxId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * 把表名.字段名，分拆成表名和字段名
	 *
	 */
	public static String[] decodeFullName(String fullName){
		String tableName;
		String fieldPureName;
		// Splits at the first dot only: "a.b.c" gives {"a", "b.c"}, and a name with no dot gives
		// {null, name}.
		int dotIdx = fullName.indexOf(".");
		if (dotIdx == -1) {
			tableName = null;
			fieldPureName = fullName;
		} else {
			tableName = fullName.substring(0, dotIdx);
			fieldPureName = fullName.substring(dotIdx + 1);
		}
		
		return new String[] { tableName, fieldPureName };
	}
}
