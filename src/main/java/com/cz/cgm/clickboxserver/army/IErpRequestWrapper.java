/*
 * Request view that adds body reading, header lookup and path parts to the inherited client
 * certificate access.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.BufferedReader;
import java.io.IOException;

public interface IErpRequestWrapper extends ISecurityRequestWrapper{
	BufferedReader getReader() throws IOException;
	String getHeader(String name);
	String getServletPath();
	String getRequestURI();
	String getPathInfo();
	String getContextPath();
}
