/*
 * Read-only wrapper that forwards each getter to the Parild given at construction, so values
 * follow the wrapped object's current state. A null Parild fails on the first getter call.
 */
package com.dornemex.bos.qing.data.model.runtime;

import com.dornemex.bos.qing.data.model.designtime.Parild;

public class RuntimeParild {

	private Parild parild;
	
	public RuntimeParild(Parild parild){
		this.parild = parild;
	}
	
	public String getName(){
		return parild.getName();
	}
	
	public String getAssociateName(){
		return parild.getAssociateName();
	}
	
	public String getAlias(){
		return parild.getAlias();
	}
	
	public String getIdField(){
		return parild.getIdField();
	}
	
	public String getParentIdField(){
		return parild.getParentIdField();
	}
	
	public String getDefaultDisplayField(){
		return parild.getDefaultDisplayField();
	}
}
