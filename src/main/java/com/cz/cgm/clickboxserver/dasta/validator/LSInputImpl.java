/*
 * Lombok @Data generates the getters and setters for the LSInput fields; only getCertifiedText is
 * written by hand.
 */
package com.cz.cgm.clickboxserver.dasta.validator;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

import lombok.Data;

/**
 * Plain holder of a resolved schema resource, handed back by ResourceResolver.
 */
@Data
public class LSInputImpl implements LSInput {
    private Reader characterStream;
    private InputStream byteStream;
    private String stringData;
    private String systemId;
    private String publicId;
    private String baseURI;
    private String encoding;
    private boolean certifiedText;

    /**
     * Lombok would name the boolean getter isCertifiedText, but LSInput requires getCertifiedText.
     */
    @Override
    public boolean getCertifiedText() {
        return certifiedText;
    }
}
