/*
 * Counts rows dealt (read) and rows written during a data run, and notifies optional listeners of
 * progress and of reaching a row limit. Progress callbacks from dealOneRow are throttled to at
 * most one per 500 ms, and dealtAllRows sends a final update without throttling. totalRows stays
 * -1 until it is set, and a negative dataLimit turns the limit off.
 */
package com.dornemex.bos.qing.data.model.runtime;

import java.util.concurrent.TimeUnit;

public class ProgressProcessor {
	private long totalRows = -1;
	
	private long writeRows = 0;
	private long dealRows = 0;
	private long dataLimit = -1;
	private long lastDataChangedTimeStamp = 0;
	private IDataLimitlisenter dataLimitlisenter;
	private IDealtRowsChangedLisenter dealtRowsChangedLisenter;
	
	public ProgressProcessor(long dataLimit) {
		this.dataLimit = dataLimit;
	}

	public void setDataLimitlisenter(IDataLimitlisenter dataLimitlisenter) {
		this.dataLimitlisenter = dataLimitlisenter;
	}

	public void setDealtRowsChangedLisenter(IDealtRowsChangedLisenter dealtRowsChangedLisenter) {
		this.dealtRowsChangedLisenter = dealtRowsChangedLisenter;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public long getDealRows() {
		return dealRows;
	}
	
	/**
	 * Throttle interval for progress events; the first dealOneRow fires at once because
	 * lastDataChangedTimeStamp starts at 0.
	 */
	private static long FIRE_DATA_CHANGED_FREQUENCY = TimeUnit.MILLISECONDS.toMillis(500);
	public void dealOneRow() {
		dealRows++;
		if (dealtRowsChangedLisenter != null) {
			long currnetTimestamp = System.currentTimeMillis();
			// The comparison is strictly greater, so a call exactly 500 ms after the last event
			// does not fire.
			if (currnetTimestamp - lastDataChangedTimeStamp > FIRE_DATA_CHANGED_FREQUENCY) {
				lastDataChangedTimeStamp = currnetTimestamp;
				dealtRowsChangedLisenter.fireDataChanged(dealRows, totalRows);
			}
		}
	}
	
	public void dealtAllRows() {
		if (dealtRowsChangedLisenter != null) {
			dealtRowsChangedLisenter.fireDataChanged(dealRows, totalRows);
		}
	}
	
	public long getWriteRows() {
		return writeRows;
	}

	public void writeOneRow() {
		writeRows++;
	}

	public boolean isDataLimit() {
		// With dataLimit 100 this returns true once writeRows reaches 100, and it fires the
		// listener on every call from then on. A dataLimit of 0 reports the limit as reached
		// before any write.
		if (dataLimit >= 0 && writeRows >= dataLimit) {
			if (dataLimitlisenter != null) {
				dataLimitlisenter.fireDataLimit();
			}
			return true;
		}
		return false;
	}
	
	public interface IDataLimitlisenter {
		public void fireDataLimit();
	}
	
	public interface IDealtRowsChangedLisenter {
		public void fireDataChanged(long dealRows, long totalRows);
	}

}
