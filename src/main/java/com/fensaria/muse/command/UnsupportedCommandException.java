/*
 * Checked exception whose four constructors each forward their message and cause unchanged to
 * Exception; it adds no state beyond serialVersionUID.
 */
package com.fensaria.muse.command;

public class UnsupportedCommandException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UnsupportedCommandException() {
		super();
	}
	
	public UnsupportedCommandException(String detailMessage) {
		super(detailMessage);
	}
	
	public UnsupportedCommandException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public UnsupportedCommandException(Throwable throwable) {
		super(throwable);
	}
}
