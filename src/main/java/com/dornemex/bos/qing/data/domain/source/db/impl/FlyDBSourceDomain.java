/*
 * A database domain whose design-time view of a table also loads the extra tables that the table
 * lists as entries, and links them to it. The main table becomes the first entity. Each entry
 * becomes a further entity, with the entry value as its display name. prepareRelation then adds a
 * one-to-many relation from the main table's id to each extra table that has a _pid property. It
 * also raises the fetch size to 5000.
 */
package com.dornemex.bos.qing.data.domain.source.db.impl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.bos.qing.data.domain.source.db.AbstractDBTableCreator;
import com.dornemex.bos.qing.data.exception.AbstractDBSourceException;
import com.dornemex.bos.qing.data.exception.AbstractMacroException;
import com.dornemex.bos.qing.data.exception.macro.MacroNotFoundException;
import com.dornemex.bos.qing.data.model.designtime.AbstractSource;
import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.runtime.FlyDBTable;
import com.dornemex.bos.qing.data.model.runtime.Table;
import com.dornemex.bos.qing.data.model.vo.DesigntimeDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlyDBSourceDomain extends AbstractDBSourceDomain {
	private static final String	FROM_ENTITY_PK	= "id";
	private static final String	TO_ENTITY_PK	= "_pid";

	public FlyDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
		super(jdbcAdapter);
	}

	@Override
	protected int getFetchSize() {
		return 5000;
	}
	
	@Override
	public DesigntimeDataObject getDesigntimeDataObject(QingContext qingContext, AbstractSource source, String associateName) throws AbstractDBSourceException, AbstractMacroException {
		DBSource dataBase = (DBSource) source;
		AbstractDBTableCreator dbTable;
		dbTable = jdbcAdapter.createDBTableCreator(dataBase, associateName);

		DesigntimeDataObject designtimeDataObject = new DesigntimeDataObject();
		try {
			Table table = dbTable.getTablePeer(qingContext);
			List<Entity> entities = new ArrayList<Entity>(10);
			entities.add(Entity.fromTable(table));

			// Only a FlyDBTable carries entries. For any other table the result holds a single
			// entity and no relations, since prepareRelation needs a second entity to link.
			if (table instanceof FlyDBTable) {
				FlyDBTable flyDBTable = (FlyDBTable) table;
				Map<String, String> entries = flyDBTable.getEntries();
				if (null != entries) {
					Set<Map.Entry<String, String>> entrySet = entries.entrySet();
					for (Map.Entry<String, String> entry : entrySet) {

						// Each entry key is an associate name loaded through the same adapter, and
						// the entry value replaces that table's display name.
						dbTable = jdbcAdapter.createDBTableCreator(dataBase, entry.getKey());
						table = dbTable.getTablePeer(qingContext);
						table.setDisplayName(entry.getValue());
						entities.add(Entity.fromTable(table));
					}
				}
			}

			designtimeDataObject.setEntities(entities);
			List<Relation> relations = prepareRelation(entities);
			designtimeDataObject.setRelations(relations);
		} catch (AbstractMacroException e) {
			// For a missing macro, the user SQL's type is attached to the exception before it is
			// rethrown.
			if (e instanceof MacroNotFoundException) {
				e.putExceptionMassageMap("sqlType", dataBase.getUserSql(associateName).getSqlType());
			}
			throw e;
		}
		return designtimeDataObject;
	}

	/**
	 * Relies on the main table being at index 0. For example, entities main(id), sub1(_pid) and
	 * sub2 without _pid give one From1ToN relation, from main.id to sub1._pid. If main has no id,
	 * the list is empty.
	 */
	private List<Relation> prepareRelation(List<Entity> entities) {
		List<Relation> relations = new ArrayList<Relation>(10);
		Entity fromEntity = entities.get(0);
		if (null == fromEntity.getProperty(FROM_ENTITY_PK)) {
			return relations;
		}
		for (int i = 1; i < entities.size(); i++) {
			Entity toEntity = entities.get(i);
			if (null != toEntity.getProperty(TO_ENTITY_PK)) {
				Relation relation = new Relation();
				relation.setFromEntity(fromEntity.getName());
				relation.setFromPointKeepFifthWheel(true);
				relation.setFromProperty(FROM_ENTITY_PK);
				relation.setToEntity(toEntity.getName());
				relation.setToPointKeepFifthWheel(false);
				relation.setToProperty(TO_ENTITY_PK);
				relation.setRelated(Relation.Related.From1ToN);
				relations.add(relation);
			}
		}

		return relations;
	}

}
