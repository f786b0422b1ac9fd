/*
 * Serializable reply made of a status text and a list of CodeMessage entries. ERROR is the only
 * factory, and it sets the status to "ERROR".
 */
package com.github.alsazo.object;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Result implements Serializable {

	private static final long serialVersionUID = -6407347113522187213L;
	
	private String status;
	private List<CodeMessage> messages;
	
	public static Result ERROR(CodeMessage... codeMessages) {
		Result result = new Result();
		result.setStatus("ERROR");
		// Arrays.asList gives a fixed-size list backed by the varargs array. set works, add and
		// remove throw UnsupportedOperationException, and no arguments give an empty list.
		result.setMessages(Arrays.asList(codeMessages));
		return result;
	}
	
	public void setStatus(final String status) {
		this.status = status;
	}
	
	public void setMessages(final List<CodeMessage> messages) {
		this.messages = messages;
	}
	
	public String getStatus() {
		return status;
	}
	
	public List<CodeMessage> getMessages() {
		return messages;
	}
	
}
