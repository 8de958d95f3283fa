/*
 * Maps each filter compare operator to the supplier class that carries its runtime behaviour, and
 * creates a new supplier on every request. The map is filled once in the static initializer and is
 * only read afterwards. select looks up the class for an operator and instantiates it
 * reflectively. Every failure ends in an unchecked RuntimeException, so select never returns null:
 * an operator with no entry, a null operator, and a class that cannot be instantiated all fail
 * this way.
 */
package com.dornemex.bos.qing.data.model.runtime.compare;

import com.dornemex.bos.qing.data.model.designtime.FilterItem.CompareOp;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.CustomSystemVarCompareApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.EndWithComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.EqualComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.GreaterComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.GreaterEqualComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.InComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.IncludComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.LessComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.LessEqualComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.NotEqualComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.NotInComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.NotIncludeCompareApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.NotNullCompareApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.NullComparaApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.RelativDateComparatorApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.StartWithCompareApiSupplier;
import com.dornemex.bos.qing.data.model.runtime.compare.supplier.VariateCompareApiSuppiler;

import java.util.HashMap;
import java.util.Map;

public class ComparatorRuntimeApiSupplierFactory {
	
	/**
	 * This map is static and shared by all callers. It is private and written only in the static
	 * block, so it is complete before select can run.
	 */
	private static Map<CompareOp,Class<? extends IComapratorRuntimeApiSupplier>> supplierMap = new HashMap<CompareOp,Class<? extends IComapratorRuntimeApiSupplier>>();
	static {
		supplierMap.put(CompareOp.EQUAL, EqualComparaApiSupplier.class);
		supplierMap.put(CompareOp.NOT_EQUAL, NotEqualComparaApiSupplier.class);
		supplierMap.put(CompareOp.LESS, LessComparaApiSupplier.class);
		supplierMap.put(CompareOp.LESS_EQUAL, LessEqualComparaApiSupplier.class);
		supplierMap.put(CompareOp.GREATER, GreaterComparaApiSupplier.class);
		supplierMap.put(CompareOp.GREATER_EQUAL, GreaterEqualComparaApiSupplier.class);
		supplierMap.put(CompareOp.END_WITH, EndWithComparaApiSupplier.class);
		supplierMap.put(CompareOp.START_WITH, StartWithCompareApiSupplier.class);
		supplierMap.put(CompareOp.INCLUDE, IncludComparaApiSupplier.class);
		supplierMap.put(CompareOp.NOT_INCLUDE, NotIncludeCompareApiSupplier.class);
		supplierMap.put(CompareOp.NULL, NullComparaApiSupplier.class);
		supplierMap.put(CompareOp.NOT_NULL, NotNullCompareApiSupplier.class);
		supplierMap.put(CompareOp.IN, InComparaApiSupplier.class);
		supplierMap.put(CompareOp.NOT_IN, NotInComparaApiSupplier.class);
		supplierMap.put(CompareOp.RELATIVE_DATE_RANGE,RelativDateComparatorApiSupplier.class);
		//全局变量支持
		supplierMap.put(CompareOp.VARIABALE_MATCH, VariateCompareApiSuppiler.class);
		// Custom variables get their own supplier, separate from the plain variable match
		// registered on the line above.
		supplierMap.put(CompareOp.CUSTOM_VARIABALE_MATCH, CustomSystemVarCompareApiSupplier.class);
	}
	
	/**
	 * Returns a new instance on each call, so callers never share a supplier's state.
	 */
	public static IComapratorRuntimeApiSupplier select(CompareOp compareOp){
		Class<? extends IComapratorRuntimeApiSupplier> clazz = supplierMap.get(compareOp);
		try{
			if(null == clazz){
				// This is thrown inside the try, so the catch below wraps it again. The caller
				// sees "create instance error:Class is null" with this exception as the cause. A
				// null compareOp also ends up there: the map returns null for it, and
				// compareOp.toString() then throws NullPointerException.
				throw new RuntimeException("can not found class impl:"+compareOp.toString());
			}else{
				// Class.newInstance needs an accessible no-argument constructor on the supplier
				// class.
				return clazz.newInstance();
			}
		}catch (Exception e) {
			// Any failure, including the lookup failure above, is reported with the class's simple
			// name, or "Class is null" when no class was found.
			throw new RuntimeException("create instance error:"+(clazz==null?"Class is null":clazz.getSimpleName()),e);
		}
	}
}
