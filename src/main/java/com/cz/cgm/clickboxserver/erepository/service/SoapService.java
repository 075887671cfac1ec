/*
 * Builds SOAP requests for three operations of an eRepository web service, posts them over HTTP to
 * a fixed local endpoint and reads values out of the XML replies. Each public method asks
 * createSOAPRequest for an envelope for its action. It passes that envelope to callSoap with the
 * same action string, so the SOAPAction header matches the body. It then parses the returned text
 * back into a SOAPMessage and looks up elements by tag name. The caller's HttpHeaders supply the
 * client machine name and two headers forwarded with each call. Any failure is logged and rethrown
 * as ClickboxException carrying only the original message.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Objects;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * Has no instance fields, and each call creates its own factories, messages and HTTP client, so
 * separate calls share no objects.
 */
public class SoapService {

    private static final Logger logger = LoggerFactory.getLogger(SoapService.class);

    /**
     * Serves both as the namespace of each operation element in the body and as the prefix of
     * every SOAPAction value below.
     */
    private static final String NAMESPACE_URI = "http://cz.cgm.com/eRepository/contract";
    private static final String SOAP_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/soap";

    /**
     * Each action is the namespace plus service interface plus operation name. createSOAPRequest
     * selects the body layout by equals against these constants, so callers must pass one of them.
     */
    private static final String SOAP_ACTION_LOAD_FILE_METADATA = NAMESPACE_URI + "/IERepositoryWebService/LoadFileMetadata";
    private static final String SOAP_ACTION_PREPARE_METADATA_FOR_ADD = NAMESPACE_URI + "/IERepositoryWebService/PrepareMetadataForAdd";
    private static final String SOAP_ACTION_DELETE_FILE = NAMESPACE_URI + "/IERepositoryWebService/DeleteFile";

    /**
     * The action decides which elements are written. PrepareMetadataForAdd sends the repository
     * and the file extension. LoadFileMetadata and DeleteFile both send FileID and Repository
     * inside a file element. All three put the client machine name inside a context element.
     */
    private SOAPMessage createSOAPRequest(final String soapAction, final FileIdentifierDto fileIdentifierDto, final HttpHeaders httpHeaders) {
        try {
            final MessageFactory messageFactory = MessageFactory.newInstance();
            final SOAPMessage soapMessage = messageFactory.createMessage();
            final SOAPPart soapPart = soapMessage.getSOAPPart();
            final SOAPEnvelope envelope = soapPart.getEnvelope();
            // getFirst yields null when the header is absent, and the server's own machine name is
            // used instead. A request without X-CGM-CLIENTMACHINE therefore reports this host as
            // the client.
            String machineName = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");

            if (Objects.isNull(machineName)) {
                machineName = ServerUtils.getMachineName();
            }

            final SOAPBody soapBody = envelope.getBody();
            if (soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_ADD)) {
                // An empty prefix with the contract URI makes the operation element carry that
                // namespace as its default.
                final SOAPElement soapBodyElem = soapBody.addChildElement("PrepareMetadataForAdd", "", NAMESPACE_URI);
                final SOAPElement context = soapBodyElem.addChildElement("context");
                context.addNamespaceDeclaration("i", "http://www.w3.org/2001/XMLSchema-instance");
                context.addChildElement("ClientMachineName").addTextNode(machineName);
                soapBodyElem.addChildElement("repository").addTextNode(fileIdentifierDto.getRepository());
                final SOAPElement metadata = soapBodyElem.addChildElement("metadata");
                metadata.addChildElement("FileExtension").addTextNode(fileIdentifierDto.getFileExtension());
            } else if (soapAction.equals(SOAP_ACTION_LOAD_FILE_METADATA)) {
                final SOAPElement soapBodyElem = soapBody.addChildElement("LoadFileMetadata", "", NAMESPACE_URI);
                final SOAPElement context = soapBodyElem.addChildElement("context");
                context.addNamespaceDeclaration("i", "http://www.w3.org/2001/XMLSchema-instance");
                context.addChildElement("ClientMachineName").addTextNode(machineName);
                final SOAPElement file = soapBodyElem.addChildElement("file");
                file.addChildElement("FileID").addTextNode(fileIdentifierDto.getFileId());
                file.addChildElement("Repository").addTextNode(fileIdentifierDto.getRepository());
            } else if (soapAction.equals(SOAP_ACTION_DELETE_FILE)) {
                final SOAPElement soapBodyElem = soapBody.addChildElement("DeleteFile", "", NAMESPACE_URI);
                final SOAPElement context = soapBodyElem.addChildElement("context");
                context.addNamespaceDeclaration("i", "http://www.w3.org/2001/XMLSchema-instance");
                context.addChildElement("ClientMachineName").addTextNode(machineName);
                final SOAPElement file = soapBodyElem.addChildElement("file");
                file.addChildElement("FileID").addTextNode(fileIdentifierDto.getFileId());
                file.addChildElement("Repository").addTextNode(fileIdentifierDto.getRepository());
            }
            // Commits the built tree to the message so that writeTo in callSoap serializes the
            // final envelope.
            soapMessage.saveChanges();
            return soapMessage;
        } catch (final Exception e) {
            logger.error("createSoapRequest - "+e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    public String prepareMetadataForAdd(final FileIdentifierDto fileIdentifierDto, final HttpHeaders httpHeaders) {
        try {
            // create the SOAP request
            final SOAPMessage soapRequest = this.createSOAPRequest(SOAP_ACTION_PREPARE_METADATA_FOR_ADD, fileIdentifierDto, httpHeaders);
            final String response = callSoap(soapRequest, SOAP_ACTION_PREPARE_METADATA_FOR_ADD, httpHeaders);

            // read the SOAP response
            final MessageFactory messageFactory = MessageFactory.newInstance();

            // The reply text is turned back into UTF-8 bytes, matching the UTF-8 decoding in
            // callSoap. createMessage with null MIME headers parses the stream as the envelope.
            try (final InputStream responseStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))){
                final SOAPMessage soapResponse = messageFactory.createMessage(null, responseStream);
                // A missing result element makes requireNonNull throw a NullPointerException whose
                // message names the AIS type and URL headers. The outer catch logs it and rethrows
                // it as ClickboxException with that same text.
                Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForAddResult").item(0),
                        "PrepareMetaDataForAdd - nelze vytvořit metadata v eRepository" +
                                " - aisType: " + httpHeaders.getFirst("X-CGM-AISTYPE") +
                                " - aisUrl: " + httpHeaders.getFirst("X-CGM-AISURL"));
                // getElementsByTagName matches the tag name as written, so the reply must use this
                // name without a prefix. The first match anywhere in the body wins.
                return soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForAddResult").item(0).getTextContent();
            }
        } catch (final Exception e) {
            logger.error("PrepareMetadataForAdd - chyba eRepository: "+e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * The argument is used only to build the request and the not-found message. The method returns
     * a new FileIdentifierDto holding just the id, extension and path from the reply. The
     * repository is not copied into it.
     */
    public FileIdentifierDto loadFileMetadata(FileIdentifierDto fileIdentifierDto, final HttpHeaders httpHeaders) {
        try {
            final SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_LOAD_FILE_METADATA, fileIdentifierDto, httpHeaders);
            final String response = callSoap(soapRequest, SOAP_ACTION_LOAD_FILE_METADATA, httpHeaders);

            // read the SOAP response
            final MessageFactory messageFactory = MessageFactory.newInstance();

            try (final InputStream responseStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))){
                final SOAPMessage soapResponse = messageFactory.createMessage(null, responseStream);
                // A reply without FileID is treated as "file not found", and the message carries
                // the requested id.
                Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("FileID").item(0),
                        String.format("LoadFileMetadata - soubor s ID %s nenalezen v eRepository", fileIdentifierDto.getFileId()));
                final String fileID = soapResponse.getSOAPBody().getElementsByTagName("FileID").item(0).getTextContent();
                final String filePath = soapResponse.getSOAPBody().getElementsByTagName("FilePath").item(0).getTextContent();
                // Extension is what follows the last dot of the file name, e.g.
                // "C:\data\report.v2.pdf" gives "pdf". With no dot it is empty.
                final String fileExtension = FilenameUtils.getExtension(filePath);

                fileIdentifierDto = new FileIdentifierDto();
                fileIdentifierDto.setFileId(fileID);
                fileIdentifierDto.setFileExtension(fileExtension);
                // Paths.get parses the returned text with this server's default file system, so
                // its separator rules apply to the path.
                fileIdentifierDto.setFilePath(Paths.get(filePath));

                return fileIdentifierDto;
            }
        } catch (final Exception e) {
            logger.error("LoadFileMetadata - chyba eRepository: "+e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * I/O and SOAP errors are logged and thrown as ClickboxException with their message, which
     * the callers pass on.
     */
    private String callSoap(final SOAPMessage soapRequest, final String soapAction, HttpHeaders httpHeaders) {

        // A new client is created for every request and closed in the finally block, so no
        // connection is reused between calls.
        final CloseableHttpClient httpClient = WinHttpClients.createDefault();
        try {
            final HttpPost httpPost = new HttpPost(SOAP_ENDPOINT_URL);

            // The SOAPAction header must be the same constant that chose the body layout, or the
            // endpoint receives a mismatched header and body.
            httpPost.addHeader("Content-Type", "text/xml; charset=\"UTF-8\"");
            httpPost.addHeader("SOAPAction", soapAction);
            // Both AIS headers are taken from the incoming request and passed on unchanged.
            httpPost.addHeader("X-CGM-AISTYPE",  httpHeaders.getFirst("X-CGM-AISTYPE"));
            httpPost.addHeader("X-CGM-AISURL",  httpHeaders.getFirst("X-CGM-AISURL"));

            // The envelope is serialized into memory first, so the entity is a byte array whose
            // length is known before sending.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            soapRequest.writeTo(outputStream);

            HttpEntity entity = new ByteArrayEntity(outputStream.toByteArray());

            httpPost.setEntity(entity);

            try (final CloseableHttpResponse response = httpClient.execute(httpPost)) {
                final HttpEntity responseEntity = response.getEntity();
                // The HTTP status is not checked here. Any body, including a SOAP fault, comes
                // back as text, and the caller's element lookup decides whether it is usable.
                final String result = IOUtils.toString(responseEntity.getContent(), StandardCharsets.UTF_8.name());
                // Reads any remaining content so the entity is fully released before the
                // try-with-resources closes the response.
                EntityUtils.consume(responseEntity);
                return result;
            }
        } catch (IOException | SOAPException e) {
            logger.error("callSoap - chyba při volání eRepository: "+e.getMessage());
            throw new ClickboxException(e.getMessage());
        } finally {
            // A failure while closing is only logged, so it neither replaces the returned result
            // nor hides an exception already thrown from the try block.
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("callSoap - chyba při volání eRepository: "+e.getMessage());
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Returns the text content of the first DeleteFileResponse element, which is the combined text
     * of everything nested inside it. If no such element is present, the requireNonNull message
     * names the file id.
     */
    public String deleteFile(final FileIdentifierDto fileIdentifierDto, final HttpHeaders httpHeaders) {
        try {
            // sestavit request
            final SOAPMessage soapRequest = this.createSOAPRequest(SOAP_ACTION_DELETE_FILE, fileIdentifierDto, httpHeaders);
            final String response = callSoap(soapRequest, SOAP_ACTION_DELETE_FILE, httpHeaders);

            // read the SOAP response
            final MessageFactory messageFactory = MessageFactory.newInstance();

            try (final InputStream responseStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))){
                final SOAPMessage soapResponse = messageFactory.createMessage(null, responseStream);
                Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("DeleteFileResponse").item(0),
                        "DeleteFile - nelze smazat soubor s id: " + fileIdentifierDto.getFileId());
                // getTextContent concatenates all descendant text. A response wrapping a single
                // result element with "true" therefore yields "true".
                return soapResponse.getSOAPBody().getElementsByTagName("DeleteFileResponse").item(0).getTextContent();
            }
        } catch (final Exception e) {
            logger.error("DeleteFile - chyba eRepository: "+e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }
}
