/*
 * String keys for Property's extension map. Property's own getters read seven of them:
 * IS_PK_PROPERTY, IS_PARENT_PK_PROPERTY, IS_INPUT_PROP, IS_OUTPUT_PROP, IS_DATA_MODEL_SUPPORTED,
 * META_FIELD and IS_ORM_SUPPORTED, each with its own default when absent. HashMap lookups match
 * keys exactly, so callers must use these constants rather than retyping the strings.
 */
package com.dornemex.bos.qing.data.model.designtime;

public class PropertyExtensionKey {
	public static final String IS_PK_PROPERTY = "isPkProperty";
	public static final String IS_PARENT_PK_PROPERTY = "isParentPkProperty";
	public static final String IS_FLEX_FIELD = "isFlexField"; //是否为弹性域
	public static final String IS_MULBASEDATA_FIELD = "isMulBasedataField"; //是否为 多选基础资料(弹性域)
	public static final String SUB_FLEX_FIELD_KEY = "subFlexFieldKey"; //基础资料对应的弹性域filterName
	public static final String IS_ORM_SUPPORTED = "isOrmSupported";
	public static final String FROM_ORIGIN_PROP_NAME = "fromOriginPropName"; //用于记录子字段对应的多选基础资料字段
	public static final String META_FIELD = "metaField";
	public static final String IS_FROM_PARENT_PROP = "isFromParentProp";
	public static final String IS_DATA_MODEL_SUPPORTED = "isDataModelSupported";
	public static final String IS_INPUT_PROP = "isInputProp";
	/**
	 * The stored key keeps its capital P in "isOutPutProp", so "isOutputProp" would miss it.
	 */
	public static final String IS_OUTPUT_PROP = "isOutPutProp";
	public static final String IS_ITEM_CLASS = "isItemClass";
	public static final String IS_ADMIN_DIVISION = "isAdminDivision";
	public static final String IS_MUL_COMBO = "isMulCombo"; //用于resolver后处理判断多选枚举特殊处理
	public static final String PROP_RESERVED_NAME = "reservedName";
	public static final String PROP_UNREMOVABLE = "unionPropUnRemovable"; //结合模型 公共属性不删除
	public static final String BILL_FLEX_FIELD_FILTER_NAME = "billFlexFieldFilterName"; //取数策略使用的弹性域
}
