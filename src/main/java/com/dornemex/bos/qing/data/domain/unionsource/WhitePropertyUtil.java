/*
 * Collects the names of an entity's properties that relations use as join keys. For each relation
 * whose from or to entity equals the entity's name, the matching property is looked up among the
 * entity's own properties. Its name is added only when that property exists.
 */
package com.dornemex.bos.qing.data.domain.unionsource;

import com.dornemex.bos.qing.data.model.designtime.AbstractEntity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.Relation;
import com.dornemex.bos.qing.data.util.PropertyNameKeySelector;
import com.dornemex.bos.qing.util.MapUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WhitePropertyUtil {

	public static Set<String> getWhitePropertySet(AbstractEntity entity, List<Relation> relationList) {
		Set<String> whitePropertySet = new HashSet<String>();
		// A null or empty relation list gives an empty mutable set, never null.
		if (relationList == null) {
			return whitePropertySet;
		}
		if (relationList.isEmpty()) {
			return whitePropertySet;
		}

		Map<String,Property> childEntityPropertyMap = MapUtils.collectionToMap(entity.getProperties(), new PropertyNameKeySelector());
		for (Relation relation : relationList) {
			// Names compare case-sensitively, unlike EntityExtractContext.getRelations. Both
			// checks run for each relation, so a self-relation can add both of its properties.
			// Example: X.id→Y.xid with entity X adds "id" when X has that property.
			if (entity.getName().equals(relation.getFromEntity())) {
				String fromProperty = relation.getFromProperty();
				Property relatedProperty = childEntityPropertyMap.get(fromProperty);
				if(null != relatedProperty){
					whitePropertySet.add(relatedProperty.getName());
				}
            }
			if (entity.getName().equals(relation.getToEntity())) {
				String toProperty = relation.getToProperty();
				Property relatedProperty = childEntityPropertyMap.get(toProperty);
				if(null != relatedProperty){
					whitePropertySet.add(relatedProperty.getName());
				}
			}
		}

		return whitePropertySet;
	}
}
