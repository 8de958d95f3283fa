/*
 * Prunes a union entity's properties at runtime, and does nothing in the data modeling and preview
 * scenes. After FormulaHelper.handleAll processes the whole list, calculated properties are
 * removed only when their formula is invalid. Other properties are removed when their name is
 * missing from the given set of child and column-to-row names.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

import com.dornemex.bos.qing.data.model.designtime.Property;
import com.dornemex.bos.qing.data.model.designtime.UnionEntity;
import com.dornemex.bos.qing.data.model.designtime.formula.FormulaHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *运行期 处理联合表不合法的属性
 * ①处理联合表属性的公式属性不合法问题
 * ②通过联合表子表中左右联合字段属性名称过滤联合表属性
 *
 */
public class FixUnionEntityIllegalPropertyRuntimeProcess {

    private BoxFixScene fixScene;

    public FixUnionEntityIllegalPropertyRuntimeProcess(BoxFixScene fixScene) {
        this.fixScene = fixScene;
    }

    /**
     * @param unionEntity                        联合表
     * @param allUnionEntityChildPropertyNameSet 联合子表属性名称集合：包括列转行，左右联合字段名称。
     */
    public void process(UnionEntity unionEntity, Set<String> allUnionEntityChildPropertyNameSet) {

        if (fixScene == BoxFixScene.datamodeling || fixScene == BoxFixScene.preview) {
            return;
        }

        List<Property> unionEntityProperties = unionEntity.getProperties();
        // Runs before the loop, so isFormulaInvalid is read after every property has been handled.
        FormulaHelper.handleAll(unionEntityProperties);

        // Removal goes through the iterator, so the union entity's list is changed in place during
        // the walk.
        Iterator<Property> propIt = unionEntityProperties.iterator();

        //删除不合法的公式属性和子表中不存在的属性
        while (propIt.hasNext()) {
            Property property = propIt.next();

            if (property.isCalculation()) {
                if (property.isFormulaInvalid()) {
                    propIt.remove();
                }
                continue;
            }

            if (!allUnionEntityChildPropertyNameSet.contains(property.getName())) {
                propIt.remove();
            }
        }
    }
}
