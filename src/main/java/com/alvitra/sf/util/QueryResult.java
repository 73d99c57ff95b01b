package com.alvitra.sf.util;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryResult {

	/**
	 * Count and done flag are kept as raw strings and never parsed here.
	 */
	private String totalSize = null;
	private String done = null; 
	private ArrayList<HashMap<String,Object>> records = null;
	/**
	 * @return the totalSize
	 */
	public String getTotalSize() {
		return totalSize;
	}
	/**
	 * @param totalSize the totalSize to set
	 */
	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}
	/**
	 * @return the done
	 */
	public String getDone() {
		return done;
	}
	/**
	 * @param done the done to set
	 */
	public void setDone(String done) {
		this.done = done;
	}
	/**
	 * @return the records
	 */
	public ArrayList<HashMap<String,Object>> getRecords() {
		return records;
	}
	/**
	 * @param records the records to set
	 */
	public void setRecords(ArrayList<HashMap<String,Object>> records) {
		this.records = records;
	}
	
	@Override
	public String toString() {
		
		 
		// Null fields print as "null". Example: [totalSize: 2, done: true, records: [{Id=a}]].
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		sb.append("totalSize: ");
		sb.append(totalSize);
		sb.append(", done: ");
		sb.append(done);
		sb.append(", records: ");
		sb.append(records !=null ? records.toString() : "null");
		
		
		sb.append("]");
		
		
		return sb.toString();
	}
	
}
