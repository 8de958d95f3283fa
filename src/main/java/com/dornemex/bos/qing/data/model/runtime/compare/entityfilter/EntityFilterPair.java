/*
 * Joins two entity filters with an operator string into one node. Because both children are
 * IEntityFilter, pairs can nest into trees of any depth.
 */
package com.dornemex.bos.qing.data.model.runtime.compare.entityfilter;

public class EntityFilterPair implements IEntityFilter{
	private IEntityFilter left;
	private IEntityFilter right;
	private String op;
	
	public EntityFilterPair(IEntityFilter left,String op,IEntityFilter right){
		this.left = left;
		this.right = right;
		this.op = op;
	}
	
	public IEntityFilter getLeft() {
		return left;
	}
	
	public IEntityFilter getRight() {
		return right;
	}
	
	public String getOp() {
		return op;
	}

}
