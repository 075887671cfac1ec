/*
 * Gives access to the X.509 certificate the client presented with the request.
 */
package com.cz.cgm.clickboxserver.army;

import java.security.cert.X509Certificate;

public interface ISecurityRequestWrapper {
	X509Certificate getClientCertificate();
}
