/*
 * Response contract adding a status with message, integer headers and added headers to status,
 * content type, length and the body stream.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.io.OutputStream;

public interface IPxResponseWrapper {
	void setContentType(String contentType);

	void setStatus(int httpStatus);

	void setContentLength(int contentLength);

	OutputStream getOutputStream() throws IOException;

	void setStatus(int sc, String sm);

	void setIntHeader(String name, int value);

	void addHeader(String name, String value);
}
