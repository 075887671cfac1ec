/*
 * Holds one catalog entry read from JSON: its catalog type, file type, local version and URL, each
 * kept as a plain string behind a getter and setter pair.
 */
package com.cz.cgm.clickboxserver.grinder.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Properties in the JSON that have no matching field are skipped, so extra fields in a payload do
 * not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogItems {
    private String catalogType;
    private String fileType;
    private String localVersion;
    private String url;

    public String getCatalogType() {
        return catalogType;
    }

    public String getFileType() {
        return fileType;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setCatalogType(final String catalogType) {
        this.catalogType = catalogType;
    }

    public void setFileType(final String fileType) {
        this.fileType = fileType;
    }

    public void setLocalVersion(final String localVersion) {
        this.localVersion = localVersion;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
