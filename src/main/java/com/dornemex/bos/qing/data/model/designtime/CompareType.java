/*
 * Two-valued marker telling whether a comparison keeps its raw logic or has an appointed one.
 */
package com.dornemex.bos.qing.data.model.designtime;

public enum CompareType {
    // 原始的对比逻辑
    RAW,
    // 被指定成了对比逻辑
    APPOINTED;
}
