/*
 * Carries the identity and content of one repository file between the service layer and the
 * repository's REST replies, which are read from XML into it. Only Repository, FileID and FilePath
 * have explicit XML element names, and the other fields keep their Java property names.
 */
package com.cz.cgm.clickboxserver.erepository.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.nio.file.Path;

public class FileIdentifierDto {

    @JacksonXmlProperty(localName = "Repository")
    String repository;

    @JacksonXmlProperty(localName = "FileID")
    String fileId;

    /**
     * Held without a leading dot; the service adds the dot itself when it uses this value as a
     * temp file suffix.
     */
    String fileExtension;

    @JacksonXmlProperty(localName = "FilePath")
    Path filePath;

    /**
     * The array is stored and returned as the same reference, so a change made through either side
     * is seen by the other.
     */
    byte[] fileContent;

    String authorization;

    public String getRepository() {
        return this.repository;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getFileExtension() {
        return this.fileExtension;
    }

    public Path getFilePath() {
        return this.filePath;
    }

    public byte[] getFileContent() {
        return this.fileContent;
    }

    public String getAuthorization() {
        return this.authorization;
    }

    @JacksonXmlProperty(localName = "Repository")
    public void setRepository(final String repository) {
        this.repository = repository;
    }

    @JacksonXmlProperty(localName = "FileID")
    public void setFileId(final String fileId) {
        this.fileId = fileId;
    }

    public void setFileExtension(final String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @JacksonXmlProperty(localName = "FilePath")
    public void setFilePath(final Path filePath) {
        this.filePath = filePath;
    }

    public void setFileContent(final byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public void setAuthorization(final String authorization) {
        this.authorization = authorization;
    }
}
