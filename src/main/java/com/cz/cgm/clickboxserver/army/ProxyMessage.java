/*
 * Carries an SSL certificate as bytes with its password, a URL, an authentication token of any
 * type and a SOAP action, all exposed through getters only. It is constructed from a request
 * wrapper.
 */
package com.cz.cgm.clickboxserver.army;

public class ProxyMessage {
	private byte[] sslCertificate;
	private String sslCertificatePassword;
	private String url;
	private Object authToken;
	private String soapAction;

	public ProxyMessage(IRequestWrapper requestWrapper) {
	}

	public byte[] getSslCertificate() {
		return sslCertificate;
	}

	public String getSslCertificatePassword() {
		return sslCertificatePassword;
	}

	public String getUrl() {
		return url;
	}

	public Object getAuthToken() {
		return authToken;
	}

	public String getSoapAction() {
		return soapAction;
	}
}
