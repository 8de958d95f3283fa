/*
 * Names the scene a box is being fixed for; the fixers branch on it.
 */
package com.dornemex.bos.qing.data.model.runtime.process;

public enum BoxFixScene {
	/**
	 * 数据建模使用
	 */
	datamodeling, 
	
	/**
	 * 预览页面使用
	 */
	preview, 
	
	/**
	 * 抽取的时候使用
	 */
	extract,
	
	/**
	 * 数据分析页面使用
	 */
	analysis
}
