/*
 * Rewrites each non-null property alias of an entity in place through NameUtil.getPureName.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Entity;
import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.util.NameUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理实体属性的重复别名
 */
public class FixDuplicateAliasProcess {
	public void process(Entity dmEntity) {
        List<Property> properties = dmEntity.getProperties();
        //记录各别名出现的次数
        Map<String, Integer> aliasRepeatTimeMap = new HashMap<String, Integer>();

        for(Property property : properties) {
            String alias = property.getAlias();
            if(alias == null) {
                continue;
            }
            // One map is shared across the whole loop, so each call sees the aliases handled
            // before it.
            property.setAlias(NameUtil.getPureName(alias, aliasRepeatTimeMap));
        }
	}
}
