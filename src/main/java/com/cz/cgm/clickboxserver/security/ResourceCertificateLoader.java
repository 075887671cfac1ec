/*
 * Reads X.509 certificates from classpath resources that subclasses list, resolving names against
 * the class they return, and collects them into one list. Files that are missing or unreadable
 * contribute nothing instead of failing the whole load.
 */
package com.cz.cgm.clickboxserver.security;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceCertificateLoader implements CertificateLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceCertificateLoader.class);

    protected abstract Class getClazz();
    protected abstract List<String> getResourceFileList();

    @Override
    public List<Certificate> load() throws CertificateException {
        Class clazz = getClazz();
        List<String> fileList = getResourceFileList();
        List<Certificate> certList = new ArrayList<>();
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Certificates keep the order of the files and of each file's contents.
        fileList.forEach(resName -> certList.addAll(loadCert(clazz, certFactory , resName)));
        return certList;
    }

    private List<Certificate> loadCert(Class clazz, CertificateFactory certFactory, String resName){
        List<Certificate> certList = new ArrayList<>();
        try {
                // Names without a leading slash resolve relative to the package of clazz.
                InputStream resourceStream = clazz.getResourceAsStream(resName);
                if (resourceStream == null){
                    // Thrown so the missing file is reported by the catch below, returning an
                    // empty list.
                    throw new IOException("Resource file " + resName + " was not found.");
                }

                final BufferedInputStream bis =
                        new BufferedInputStream(resourceStream);
                // Looping while bytes remain lets one file hold several concatenated certificates;
                // a failed one is printed and reading continues.
                while (bis.available() > 0) {
                    try {
                        certList.add(certFactory.generateCertificate(bis));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certList;
    }
}
