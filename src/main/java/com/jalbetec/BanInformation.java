/*
 * Read-only record of one ban: appeal code, issuer name, reason and time, built from a database
 * row or a new ban and read when kick messages are built.
 */
package com.jalbetec;

public class BanInformation {

	private int appealCode;
	private String from;
	private String message;
	/**
	 * Either the literal FOREVER or an epoch-millisecond expiry written as decimal text.
	 */
	private String time;
	
	public BanInformation(int appealCode, String from, String message, String time) {
		this.appealCode = appealCode;
		this.from = from;
		this.message = message;
		this.time = time;
	}
	
	public int getAppealCode() {
		return appealCode;
	}
	
	public String getFrom() {
		return from;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTime() {
		return time;
	}
}
