/*
 * Enumerates the error states an entity can be in and turns each into a message text. Most
 * constants override getI18n to call Messages.getMLS with a message key, a Chinese default text,
 * the caller's QingContext and the QING_DATA project. The text is therefore fetched anew on every
 * call rather than stored. Three constants have no body, keep the base getI18n and so yield null.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.i18n.Messages;

/**
 * 实体的错误状态的定义。 <br>
 * <b>目前支持的实体错误状态的对照如下：</b>
 * <ul>
 * <li>{@link EntityErrorState#TABLENOTEXIST}</li>
 * <li>{@link EntityErrorState#MACROERROR_NOTFOUND}</li>
 * <li>{@link EntityErrorState#MACROERROR_DBUNSET}</li>
 * <li>{@link EntityErrorState#DB_CONNECT_FAILED}</li>
 * <li>{@link EntityErrorState#FILENOTEXIST}</li>
 * <li>{@link EntityErrorState#OPENAPINOTEXIST}</li>
 * <li>{@link EntityErrorState#BIZMETANOTSUPPORT}</li>
 * <li>{@link EntityErrorState#NOTEXISTUSERAUTHORITY}</li>
 * <li>{@link EntityErrorState#NO_DBCENTER_PERMISSION}</li>
 * <li>{@link EntityErrorState#NO_DMO_PERMISSION}</li>
 * <li>{@link EntityErrorState#NO_DPP_PERMISSION}</li>
 * <li>{@link EntityErrorState#NO_DPP_ENTITY_PERMISSION}</li>
 * <li>{@link EntityErrorState#NO_QING_MODELER_LICENSE}</li>
 * <li>{@link EntityErrorState#SQL_EXECUTE_EXCEPTION}</li>
 * <li>{@link EntityErrorState#KSQL_EXECUTE_EXCEPTION}</li>
 * <li>{@link EntityErrorState#SP_EXECUTE_EXCEPTION}</li>
 * <li>{@link EntityErrorState#KSQL_NOT_SUPPORT}</li>
 * <li>{@link EntityErrorState#STORED_PROCEDURE_NOT_SUPPORT}</li>
 * <li>{@link EntityErrorState#UNIONENTITY_CHILDTABLE_HAVE_PROBLEM}</li>
 * <li>{@link EntityErrorState#MACRO_VAL_NO_PERMISSION}</li>
 * <li>{@link EntityErrorState#MACRO_VAL_CONN_NO_EXIST}</li>
 * <li>{@link EntityErrorState#DATA_SOURCE_NO_SUPPORT}</li>
 * </ul>
 */
public enum EntityErrorState {
    /**
     * The default texts of this state and of the three macro states hold #1 or #2 markers. getI18n
     * passes no values for them, so filling them is left to the code that uses the returned
     * string.
     */
    TABLENOTEXIST {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "entity.error.table.notexist", "表\"#1\"不存在。", Messages.ProjectName.QING_DATA);
        }
    }, // 表不存在
    MACROERROR_NOTFOUND {
        @Override
        public String getI18n(QingContext ctx) {
            // The markers are positional. As the default text reads, #1 is the custom item and #2
            // is the macro variable referenced in it.
            return Messages.getMLS(ctx, "macroNotFound", "自定义#1中引用的宏变量“#2”已被删除，请重新设置。", Messages.ProjectName.QING_DATA);
        }
    }, // 宏变量未找到
    MACROERROR_DBUNSET {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "macroDBUnset", "当前实体引用的宏未设置数据库连接，宏名称为：#1。", Messages.ProjectName.QING_DATA);
        }
    }, // 宏变量对应的数据库连接未设置
    DB_CONNECT_FAILED {
        @Override
        public String getI18n(QingContext ctx) {
            // DB_CONNECT_FAILED, FILENOTEXIST and OPENAPINOTEXIST have fixed texts with no
            // markers, so the returned message needs no further input.
            return Messages.getMLS(ctx, "DBConnectionInfo", "数据库连接失败。", Messages.ProjectName.QING_DATA);
        }
    }, // 数据库连接失败
    FILENOTEXIST {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "fileNotFound", "文件未找到。", Messages.ProjectName.QING_DATA);
        }
    }, // 文件未找到
    OPENAPINOTEXIST {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "OpenAPIInfo", "OpenAPI的URL无效。", Messages.ProjectName.QING_DATA);
        }
    }, // OpenAPI的URL不存在
    BIZMETANOTSUPPORT {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "SupportLightAnalysisInfo", "该实体未开启“支持轻分析”设置项。", Messages.ProjectName.QING_DATA);
        }
    }, // 实体未开启支持轻分析
    NOTEXISTUSERAUTHORITY {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "SelectAuthorityInfo", "没有该业务实体的查看权限。", Messages.ProjectName.QING_DATA);
        }
    }, // 用户权限之外的实体

    /**
     * The four permission states and the licence state below each return a fixed text. Only
     * NO_DMO_PERMISSION carries a #1 marker, placed where the text names the data development
     * platform item.
     */
    NO_DBCENTER_PERMISSION {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "noDBCenterPermission", "没有数据中心权限，请先联系管理员分配权限。", Messages.ProjectName.QING_DATA);
        }
    }, // 没有数据中心权限
    NO_DMO_PERMISSION {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "noDmoPermission", "没有数据开发平台#1权限，请先检查数据开发平台权限。", Messages.ProjectName.QING_DATA);
        }
    }, // 没有数据开发平台权限
    NO_DPP_PERMISSION {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "noModelerPermission", "您没有该数据表模型的查看权限。", Messages.ProjectName.QING_DATA);
        }
    }, // 没有该数据表模型的查看权限
    NO_DPP_ENTITY_PERMISSION {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "noModelerEntityPermission", "该数据表模型不存在或已被删除，无法使用。", Messages.ProjectName.QING_DATA);
        }
    }, // 数据表模型不存在或已被删除
    NO_QING_MODELER_LICENSE {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "noModelerLicense", "当前系统没有【轻建模】模块的使用许可，请与系统管理员联系。",
                                   Messages.ProjectName.QING_DATA);
        }
    },//没有轻建模使用许可
    /**
     * These three execution-failure states have no body, so getI18n falls through to the base
     * method and returns null. Code that shows a message for them has to check for null or build
     * its own text.
     */
    SQL_EXECUTE_EXCEPTION, // 执行sql语句异常
    KSQL_EXECUTE_EXCEPTION, // 执行ksql语句异常
    SP_EXECUTE_EXCEPTION, // 执行存储过程异常

    /**
     * KSQL_NOT_SUPPORT and STORED_PROCEDURE_NOT_SUPPORT name the feature the current data source
     * lacks and ask for another source. Neither text has markers.
     */
    KSQL_NOT_SUPPORT {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "ksqlNotSupport", "当前数据源不支持“自定义KSQL”，请重新选择数据源。", Messages.ProjectName.QING_DATA);
        }
    }, // ksql语句在当前数据源不支持
    STORED_PROCEDURE_NOT_SUPPORT {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "storedProcedureNotSupport", "当前数据源不支持“存储过程”，请重新选择数据源。", Messages.ProjectName.QING_DATA);
        }
    }, // 存储过程在当前数据源不支持
    UNIONENTITY_CHILDTABLE_HAVE_PROBLEM {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "childEntityHaveProblem", "构成该数据表的子表存在异常。", Messages.ProjectName.QING_DATA);
        }
    }, // 该联合实体中，部分子实体存在问题
    MACRO_VAL_NO_PERMISSION {
        @Override
        public String getI18n(QingContext ctx) {
            // MACRO_VAL_NO_PERMISSION and MACRO_VAL_CONN_NO_EXIST use the same #1/#2 layout as
            // MACROERROR_NOTFOUND. They differ only in saying that the macro's connection lost its
            // authorization or was deleted.
            return Messages.getMLS(ctx, "macroValNoPermission", "自定义#1中引用的宏变量“#2”使用的数据库连接已被取消授权 ，请重新设置。", Messages.ProjectName.QING_DATA);
        }
    }, // 宏变量使用的数据库连接已被取消授权
    MACRO_VAL_CONN_NO_EXIST {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "macroValConnNoExist", "自定义#1中引用的宏变量“#2”使用的数据库连接已被删除 ，请重新设置。", Messages.ProjectName.QING_DATA);
        }
    }, // 宏变量使用的数据库连接已被删除
    DATA_SOURCE_NO_SUPPORT {
        @Override
        public String getI18n(QingContext ctx) {
            return Messages.getMLS(ctx, "dataSourceNoSupport", "数据表不存在。", Messages.ProjectName.QING_DATA);
        }
    }; // 数据表不存在

    /**
     * This base version is reached only by constants without a body, and it returns null rather
     * than a fallback text. The constant order fixes ordinal() and values(), so inserting a
     * constant shifts the ordinals of every constant after it.
     */
    public String getI18n(QingContext ctx) {

        return null;
    }


}
