/*
 * A leaf entity filter that holds a filter name, a filter string and the compared value. All three
 * are set only in the constructor and are read through getters.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.entityfilter;

public class SimpleEntityFilter implements IEntityFilter {
	private String filterName;
	private String filterString;
	private Object comparedValue;

	public SimpleEntityFilter(String filterName,String filterString,Object comparedValue) {
		super();
		this.filterName = filterName;
		this.filterString = filterString;
		this.comparedValue = comparedValue;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getFilterString() {
		return filterString;
	}

	public Object getComparedValue() {
		return comparedValue;
	}

}
