/*
 * Holds a sequence number, a data string and a package-private last flag, with a getter and setter
 * for each.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

public class TelbetixResponse {
	
	private Integer seqNumber;
	private String data;
	private boolean last;
	
	public Integer getSeqNumber() {
		return seqNumber;
	}
	public void setSeqNumber(Integer seqNumber) {
		this.seqNumber = seqNumber;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
	boolean isLast() {
		return last;
	}
	void setLast(boolean last) {
		this.last = last;
	}

}
