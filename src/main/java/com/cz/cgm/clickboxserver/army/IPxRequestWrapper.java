/*
 * Read-only request view of headers, path parts, query, scheme, client address and full URL. It
 * gives the body as a raw byte stream, unlike the reader in the other request contract.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface IPxRequestWrapper {
	String getHeader(String name);
	String getServletPath();
	String getRequestURI();
	String getPathInfo();
	String getContextPath();
	InputStream getInputStream() throws IOException;
	Enumeration<String> getHeaderNames();
	Enumeration<String> getHeaders(String name);
	String getRemoteAddr();
	String getScheme();
	String getQueryString();
	StringBuffer getRequestURL();
}
