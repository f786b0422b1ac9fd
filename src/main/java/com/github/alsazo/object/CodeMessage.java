/*
 * Serializable code and message pair, built through of or the setters. Result.ERROR gathers these
 * into an error reply.
 */
package com.github.alsazo.object;

import java.io.Serializable;

public class CodeMessage implements Serializable {

	private static final long serialVersionUID = 4102584913373962145L;
	
	private String code;
	private String message;
	
	public static CodeMessage of(String code, String message) {
		CodeMessage codeMessage = new CodeMessage();
		codeMessage.setCode(code);
		codeMessage.setMessage(message);
		return codeMessage;
	}
	
	public void setCode(final String code) {
		this.code = code;
	}
	
	public void setMessage(final String message) {
		this.message = message;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		// Null parts print as the text null, for example CodeMessage(code=E1, message=null).
		return "CodeMessage(code=" + this.getCode() + ", message=" + this.getMessage() + ")";
	}
	
}
