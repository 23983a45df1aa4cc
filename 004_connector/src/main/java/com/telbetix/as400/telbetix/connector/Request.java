/*
 * Carries one fun call through the queue handler and the optional logger: the statement sets the
 * id and fun text, writeToQueue adds the start time, queue id and parsed fun, and readFromQueue
 * fills in the duration and response before logging it again.
 */
package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.fun.FUN;

public class Request {
	
	private long id;
	
	private String funAsString;
	
	private String response;
	
	private String queueId;
	
	private long duration;

	private long startTime;
	
	private FUN funAsObject;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFun() {
		return funAsString;
	}

	public void setFun(String fun) {
		this.funAsString = fun;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
	
	@Override
	public String toString() {
		// Builds JSON-like text by hand; values are not escaped, so quotes inside the fun or
		// response appear as they are.
		return "[\"id\":\"" + getId() + "\",\"fun\":\"" + getFun() + "\"],\"duration\":\"" + getDuration() + "\",\"queueId\":\"" + getQueueId() + "\",\"response\":\"" + getResponse() + "\"]";
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public FUN getFunAsObject() {
		return funAsObject;
	}

	public void setFunAsObject(FUN funAsObject) {
		this.funAsObject = funAsObject;
	}
	
}
