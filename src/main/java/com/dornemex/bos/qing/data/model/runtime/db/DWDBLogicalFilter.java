/*
 * Declares the warehouse logical filter with no behaviour of its own beyond the DB logical filter.
 */
package com.dornemex.bos.qing.data.model.runtime.db;

public class DWDBLogicalFilter extends DBLogicalFilter {

}
