package com.dornemex.bos.qing.data.model.designtime.source;

/**
 * A DB source of type OPENLOOKENG, served by OpenLookengSourceDomain.
 */
public class OpenLookengDBSource extends DBSource {

	/**
	 * The OPENLOOKENG preset holds only until DBSource.subFromXml replaces it with the stored
	 * dbType.
	 */
	public OpenLookengDBSource() {
		setDbType(DBType.OPENLOOKENG);
	}
}
