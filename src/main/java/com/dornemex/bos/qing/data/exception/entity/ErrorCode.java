package com.dornemex.bos.qing.data.exception.entity;

/**
 * 错误码的类名 <br>
 */
class ErrorCode {

	// "101":"用户没有该元数据权限",
    public static final int NO_ENTITY_PERMISSION = 101;

	// "102":"MySQL参与更新的表个数大于61",
    public static final int MYSQL_MORE_THAN_61_TABLE = 102;

    // "103":"表不支持创建capi分析模型",
    public static final int ENTITY_NOT_SUPPORT_QINGANALYSIS = 103;
}
