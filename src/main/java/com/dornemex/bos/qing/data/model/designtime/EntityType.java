package com.dornemex.bos.qing.data.model.designtime;

/**实体的种类信息<br>
 * 1.单表（SINGLE）<br>
 * 2.联合表类型1（COMMON_UNION）<br>
 * 3.联合表类型2（BIZ_UNION）<br>
 * */
public enum EntityType {
    /**
     * Declaration order gives each constant its ordinal, so reordering changes any value based on
     * ordinal.
     */
    SINGLE						,//单表
    COMMON_UNION				,//联合表类型1
    BIZ_UNION                   ;//联合表类型2
}
