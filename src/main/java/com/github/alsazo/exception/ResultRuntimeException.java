/*
 * Wraps a Result in an unchecked exception whose message and string form are that Result written
 * as JSON by one mapper shared by all instances.
 */
package com.github.alsazo.exception;

import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;
import com.github.alsazo.object.Result;

public class ResultRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -2556464726765449985L;
	
	private final static DataMapper mapper = new DataMapperImpl();

	private final Result result;
	
	public ResultRuntimeException(Result result) {
		this.result = result;
	}
	
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		// The Result is serialized anew on each call rather than cached, so the text reflects the
		// Result's state at the time of the call.
		return mapper.writeAsString(result, DataMapper.Format.JSON);
	}

	@Override
	public String toString() {
		return getMessage();
	}
	
}
