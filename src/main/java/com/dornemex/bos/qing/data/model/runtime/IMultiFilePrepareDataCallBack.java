/*
 * Progress callback for preparing data entity by entity: start, total count, then per-entity start
 * and finish.
 */
package com.dornemex.bos.qing.data.model.runtime;

public interface IMultiFilePrepareDataCallBack {

    public void start(); //开始

    public void setTotalEntity(int totalEntity);

    public ProgressProcessor startOneEntity(); //开始准备一个主文件

    public void finishOneEntity();//完成准备一个主文件
}
