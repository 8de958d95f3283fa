/*
 * Integer codes for the extraction policy; ExtractConfig stores one of these numbers as its
 * default policy.
 */
package com.dornemex.bos.qing.data.model.designtime;

/**
 * 数据抽取策略
 */
public enum ExtractPolicy {

    REAL_TIME(0), //实时（查询实时抽取）
    USE_THEME_CREATOR(1);  //按主题创建者抽取

    private final Integer value;

    ExtractPolicy(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
