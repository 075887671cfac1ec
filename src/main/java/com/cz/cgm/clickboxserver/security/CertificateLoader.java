/*
 * Supplies certificates that AppTrustStore.getInstance imports into a new trust store.
 */
package com.cz.cgm.clickboxserver.security;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

public interface CertificateLoader {
    List<Certificate> load() throws CertificateException;
}
