/*
 * Minimal response contract: set content type, status and length, and write the body through the
 * output stream.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.io.OutputStream;

public interface IErpResponseWrapper {
	void setContentType(String contentType);

	void setStatus(int httpStatus);

	void setContentLength(int contentLength);

	OutputStream getOutputStream() throws IOException;
}
