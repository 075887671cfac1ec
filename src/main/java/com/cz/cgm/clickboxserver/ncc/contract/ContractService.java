package com.cz.cgm.clickboxserver.ncc.contract;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.CustomerDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponses;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.StoredData;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataDetails;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataSnapshots;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.dasta.dto.Participants;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.erepository.service.RestService;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.ncc.dto.ContractRequestDto;
import com.cz.cgm.clickboxserver.ncc.dto.ContractTarif;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

/**
 * Služba pro komunikaci s NCC
 *
 */
public class ContractService {
    private static final Logger logger = LoggerFactory.getLogger(ContractService.class);
    private static final String PDF_EXTENSION = ".pdf";
    private static final String PRODUCER = "CGM CLICKBOX";
    private static final String CGM = "Example Vendor Ltd.";
    private static final String TITLE = "Smlouva o poskytování služby CGM CLICKBOX";
    private static final String SUBJECT = "";
    private static final String KEYWORDS = "";

    /**
     * Vytvoření základní šablony XML bez dat
     *
     * @return Vrací řetězec obsahující šablonu XML pro smlouvu
     */
    private String createEmptyXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<smlouva />";
    }

    /**
     * Vytvoření XML soboru podle vstupních dat pro smlouvu
     *
     * @param contractRequestDto Vstupní data pro vytvoření šablony
     * @return Sestavený řetězec XML obsahující data
     */
    public String createContractXml(ContractRequestDto contractRequestDto) {
        // Any missing required field yields the data-free template, not an empty string, so
        // callCreateContract still renders a PDF instead of answering 400.
        if (Objects.isNull(contractRequestDto.getIco()) || Objects.isNull(contractRequestDto.getNazev()) || Objects.isNull(contractRequestDto.getSidlo()) ||
                Objects.isNull(contractRequestDto.getEmailRegistracni()) || Objects.isNull(contractRequestDto.getTarif()) || Objects.isNull(contractRequestDto.getCena()))
            return createEmptyXml();
        try {
            // LocalDateTime.toString() starts with the ISO date. SimpleDateFormat.parse stops
            // after its pattern and ignores the time part, so datum is today at midnight, which is
            // then formatted below as dd.MM.yyyy.
            Date datum = new SimpleDateFormat("yyyy-MM-dd").parse(LocalDateTime.now().toString());
            // Resolves to the directory or archive the class was loaded from; JAT.png must sit
            // next to it. The path is inserted without encodeEntities.
            String imgPath = Paths.get(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "JAT.png").toAbsolutePath().toString();

            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<smlouva>" +
                    "<ico>" + encodeEntities(contractRequestDto.getIco()) + "</ico>" +
                    "<nazev>" + encodeEntities(contractRequestDto.getNazev()) + "</nazev>" +
                    "<sidlo>" + encodeEntities(contractRequestDto.getSidlo()) + "</sidlo>" +
                    "<emailRegistracni>" + encodeEntities(contractRequestDto.getEmailRegistracni()) + "</emailRegistracni>" +
                    "<tarif>CGM CLICKBOX " + ContractTarif.getTarif(contractRequestDto.getTarif()) + "</tarif>" +
                    "<cena>" + encodeEntities(contractRequestDto.getCena()) + "</cena>" +
                    (Objects.nonNull(contractRequestDto.getPodpisPoskytovatel()) ? "<podpisPoskytovatel>" + encodeEntities(contractRequestDto.getPodpisPoskytovatel()) + "</podpisPoskytovatel>" : "") +
                    (Objects.nonNull(contractRequestDto.getPodpisUzivatelCN()) ? "<podpisUzivatelCN>" + encodeEntities(contractRequestDto.getPodpisUzivatelCN()) + "</podpisUzivatelCN>" : "") +
                    (Objects.nonNull(contractRequestDto.getPodpisUzivatelSN()) ? "<podpisDigit>Digitálně podepsáno</podpisDigit><podpisUzivatelSN>SN certifikátu: " + encodeEntities(contractRequestDto.getPodpisUzivatelSN()) + "</podpisUzivatelSN>" : "") +
                    (Objects.nonNull(contractRequestDto.getPodpisUzivatelO()) ? "<podpisUzivatelO>" + encodeEntities(contractRequestDto.getPodpisUzivatelO()) + "</podpisUzivatelO>" : "") +
                    "<podpisImg>" + imgPath + "</podpisImg>" +
                    "<datum>" + new SimpleDateFormat("dd.MM.yyyy").format(datum) + "</datum>" +
                    "</smlouva>";
        } catch (ParseException | URISyntaxException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Escapes the five XML special characters. & must be replaced first, otherwise the & of
     * entities added later would be escaped again, e.g. "<" would end as "&amp;lt;". None of the
     * patterns or replacements hold regex or replacement metacharacters, so replaceAll acts as a
     * literal replace. Callers pass non-null values only: required fields are checked in
     * createContractXml and optional ones are guarded by nonNull.
     */
    private String encodeEntities(String src) {
        String nSrc = src;
        nSrc = nSrc.replaceAll("&", "&amp;");
        nSrc = nSrc.replaceAll("'", "&apos;");
        nSrc = nSrc.replaceAll("\"", "&quot;");
        nSrc = nSrc.replaceAll(">", "&gt;");
        nSrc = nSrc.replaceAll("<", "&lt;");
        return nSrc;
    }

    public ResponseEntity<byte[]> callCreateContract(ContractRequestDto contractRequestDto) {
        String xmlContractRequest = createContractXml(contractRequestDto);
        // Only a parse or URI failure in createContractXml gives an empty string; missing fields
        // never reach this branch.
        if (xmlContractRequest.isEmpty()) {
            return new ResponseEntity(HttpStatus.BAD_REQUEST);
        }
        return createContractPDF(xmlContractRequest);
    }

    /**
     * Vytvoření PDF podle předaného řetězce s daty XML
     *
     * @param xmlContractRequest Řetězec s daty XML pro vygenerování PDF
     * @return http odpověď s vytvořeným binárním PDF souborem
     */
    private ResponseEntity<byte[]> createContractPDF(String xmlContractRequest) {
        try {
            // fop-config.xml and clickbox_contract.xsl are read from the same code-source location
            // as the signature image in createContractXml.
            String resourcePath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            //Read configuration file
            FopFactory fopFactory = FopFactory.newInstance(Paths.get(resourcePath, "fop-config.xml").toFile());
            //Disable font cache
            fopFactory.getFontManager().disableFontCache();
            Path tempFile = Files.createTempFile("clickbox_contract_", PDF_EXTENSION);
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tempFile))) {
                //Set FOUserAgent for be possible modify file metadata
                FOUserAgent fopUserAgent = fopFactory.newFOUserAgent();
                // This producer value reaches only the raw FOP output; createPDFA always replaces
                // it with PRODUCER.
                fopUserAgent.setProducer(CGM);
                Fop fop = fopFactory.newFop("application/pdf", fopUserAgent, out);
                TransformerFactory factory = TransformerFactory.newInstance();
                Source xslt = new StreamSource(Paths.get(resourcePath, "clickbox_contract.xsl").toFile());
                Transformer transformer = factory.newTransformer(xslt);
                //Create a temp file and add an xml data in it
                Path xmlFile = Files.createTempFile("src", ".xml");
                Files.write(xmlFile, xmlContractRequest.getBytes(StandardCharsets.UTF_8));
                //Save to xml a source file and create a result object
                Source src = new StreamSource(xmlFile.toFile());
                Result res = new SAXResult(fop.getDefaultHandler());
                //Process xml an xsl files and transformation result to pdf temp file
                transformer.transform(src, res);
                //Close the connection to the output stream
                out.close();
                // The PDF is read back only after out was closed above, which flushes the buffered
                // writer. The enclosing try-with-resources closes it again, which has no effect on
                // a closed stream.
                try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(tempFile))) {
                    //Modify metadata of the generated PDF and send it by response entity
                    String fileName = tempFile.getFileName().toString();
                    byte[] pdf = createPDFA(inputStream);
                    ResponseEntity<byte[]> response;
                    // createPDFA returns null on any failure inside it, and that case is answered
                    // with 304 and no body rather than 500.
                    if (Objects.isNull(pdf)) {
                        response = new ResponseEntity<>(null, HttpStatus.NOT_MODIFIED);
                    } else {
                        response = createResponseEntity(pdf, fileName);
                    }
                    //Delete temp files
                    Files.deleteIfExists(tempFile);
                    Files.deleteIfExists(xmlFile);
                    return response;
                }
            }
        } catch (URISyntaxException | IOException | TransformerException | SAXException e) {
            logger.error(e.getMessage());
        }
        // Reached only through a caught exception; the client gets 500 with no body.
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    private byte[] createPDFA(InputStream pdf){
        byte[] result = null;
        try {
            PDDocument doc = PDDocument.load(pdf);
            PDDocumentInformation info = doc.getDocumentInformation();
            //Set metadata required by the PDF/A
            //if a metadata from the XSL file are missing, they are added by default
            if (info.getTitle() == null) info.setTitle(TITLE);
            if (info.getSubject() == null) info.setSubject(SUBJECT);
            if (info.getAuthor() == null) info.setAuthor(CGM);
            if (info.getCreator() == null) info.setCreator(CGM);
            info.setProducer(PRODUCER);
            info.setKeywords(KEYWORDS);
            if (info.getCreationDate() == null) info.setCreationDate(Calendar.getInstance());
            info.setModificationDate(Calendar.getInstance());
            info.setTrapped("False");
            //Create and store a new document metadata
            XMPMetadata metadata = XMPMetadata.createXMPMetadata();
            //pdf
            AdobePDFSchema pdfSchema = metadata.createAndAddAdobePDFSchema();
            // The XMP values are copied from info, so the defaults above must be applied first for
            // both metadata sets to agree.
            pdfSchema.setKeywords(info.getKeywords());
            pdfSchema.setProducer(info.getProducer());
            //xmp
            XMPBasicSchema basicSchema = metadata.createAndAddXMPBasicSchema();
            basicSchema.setModifyDate(info.getModificationDate());
            basicSchema.setCreateDate(info.getCreationDate());
            basicSchema.setCreatorTool(info.getCreator());
            // The metadata date reuses the creation date, not the modification date set above.
            basicSchema.setMetadataDate(info.getCreationDate());
            //dc
            DublinCoreSchema dcSchema = metadata.createAndAddDublinCoreSchema();
            dcSchema.setTitle(info.getTitle());
            dcSchema.addCreator(info.getCreator());
            dcSchema.setDescription(info.getSubject());
            //PDF/A
            PDFAIdentificationSchema id = metadata.createAndAddPFAIdentificationSchema();
            // Declares PDF/A-1a conformance; the output intent added below belongs to the same
            // declaration.
            id.setConformance("A");
            id.setPart(1);
            //Serialize XMP Metadata
            XmpSerializer serializer = new XmpSerializer();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The true flag writes the xpacket wrapper around the XMP.
            serializer.serialize(metadata, byteArrayOutputStream, true);
            //Add metadata stream to PDDocument
            PDMetadata metadataStream = new PDMetadata(doc);
            metadataStream.importXMPMetadata(byteArrayOutputStream.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadataStream);
            //Add color profile for the PDFA
            try (InputStream colorProfile = this.getClass().getClassLoader().getResourceAsStream("sRGB.icc")) {
                PDOutputIntent intent = new PDOutputIntent(doc, colorProfile);
                // All three identifiers name the standard sRGB profile that the embedded ICC file
                // is expected to contain.
                intent.setInfo("sRGB IEC61966-2.1");
                intent.setOutputCondition("sRGB IEC61966-2.1");
                intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
                intent.setRegistryName("http://www.color.org");
                doc.getDocumentCatalog().addOutputIntent(intent);
                ByteArrayOutputStream byteArrayOutputStreamDoc = new ByteArrayOutputStream();
                doc.save(byteArrayOutputStreamDoc);
                doc.close();
                result = byteArrayOutputStreamDoc.toByteArray();
            }
        } catch (IOException | TransformerException | BadFieldValueException e) {
            logger.error(e.getMessage());
        }
        // Stays null when loading, building the metadata or saving fails.
        return result;
    }

    /**
     * Vytvoření odpovědi vracející vytvořené PDF
     *
     * @param fileContent Binární data PDF souboru
     * @param fileName    Název PDF souboru
     * @return http odpověď s vytvořeným binárním PDF souborem
     */
    private ResponseEntity<byte[]> createResponseEntity(byte[] fileContent, String fileName) {
        //Create response bye the file and set file type and header
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_PDF);
        headers.setContentLength(fileContent.length);
        // The download name is the temp file's name, clickbox_contract_ followed by a random part
        // and .pdf.
        headers.setContentDispositionFormData("file", fileName);
        return new ResponseEntity<>(fileContent, headers, HttpStatus.CREATED);
    }

    /**
     * Vyžádá cachovanou verzi smlouvy z NCC a uloží jí do dočasné složky a zároveň ji uloží do eRepository
     *
     * @param nevilCCRestApiService Instance NCC REST API
     * @param fetchDataRequest      DTO obsahující data pro získání smlouvy
     * @param httpHeaders           Instance HTTP hlavičky
     * @param httpServletRequest    Instance požadavku
     * @param testServer            Příznak inidikující zda se jedná o testovací server
     * @return http odpověď se seznamem smluv vázaných na sapId
     */
    public ResponseEntity fetchContractCache(NevilCCRestApiService nevilCCRestApiService, FetchDataRequest fetchDataRequest,
                                             HttpHeaders httpHeaders, HttpServletRequest httpServletRequest, boolean testServer) {
        AisInfoDto aisInfoDto = new AisInfoDto();
        aisInfoDto.setAisUrl(httpHeaders.getFirst("X-CGM-AISURL"));
        aisInfoDto.setAisType(httpHeaders.getFirst("X-CGM-AISTYPE"));
        aisInfoDto.setRepositoryBase(new RepositoryBase(ClickboxService.getDataSource(httpServletRequest)));
        fetchContract(aisInfoDto, nevilCCRestApiService, fetchDataRequest, testServer);
        // The list is read after the sync whatever its outcome. fetchContractSave logs HTTP errors
        // and returns, so a failed sync still yields the contracts already stored.
        List<ContractsAttachments> contractsAttachments = aisInfoDto.getRepositoryBase().getContractsAttachmentsBySapId(fetchDataRequest.getSapId());
        return new ResponseEntity<>(Collections.singletonMap("contracts", contractsAttachments), HttpStatus.OK);
    }

    /**
     * Uloží všechny smluvní snapshoty pro daný sapId do databáze a uloží aktuální snapshot do eRepository
     *
     * @param aisInfoDto            Datové objekty zvLGP nebo zvJOB
     * @param nevilCCRestApiService Instance NCC REST API
     * @param fetchDataRequest      DTO obsahující data pro získání smlouvy
     * @param isTest                Příznak inidikující zda se jedná o testovací server
     */
    public void fetchContract(AisInfoDto aisInfoDto, NevilCCRestApiService nevilCCRestApiService, FetchDataRequest fetchDataRequest, boolean isTest) {
        List<Contracts> contracts = aisInfoDto.getRepositoryBase().getContractsBySapId(fetchDataRequest.getSapId());
        // With no stored contract for this sapId, a transient Contracts object only drives the
        // fetch and is not saved here; rows are written by parseDataResponse.
        if (contracts.isEmpty()) {
            Contracts contractRow = new Contracts();
            contractRow.setSapid(fetchDataRequest.getSapId());
            contractRow.setDatatype(DataType.CLICKBOX_CONTRACT.name());
            contractRow.setTest(isTest);
            fetchContractSave(nevilCCRestApiService, aisInfoDto, contractRow);
        } else {
            // getContractsNotDelivered takes no sapId, so this branch retries every undelivered
            // contractRow the repository returns, not only those of the requested sapId.
            List<Contracts> contractsNotDelivered = aisInfoDto.getRepositoryBase().getContractsNotDelivered();
            contractsNotDelivered.forEach(contractRow -> fetchContractSave(nevilCCRestApiService, aisInfoDto, contractRow));
        }
    }

    /**
     * Uložení smluvních shapshotů do db
     *
     * @param nevilCCRestApiService Instance NCC REST API
     * @param aisInfoDto            Datové objekty zvLGP nebo zvJOB
     * @param contractRow              DTO smlouvy
     */
    private void fetchContractSave(NevilCCRestApiService nevilCCRestApiService, AisInfoDto aisInfoDto, Contracts contractRow) {
        try {
            ResponseEntity<StoredDataSnapshots> fetch = nevilCCRestApiService.fetchSnapshots(contractRow.getSapid(), contractRow.getDatatype());
            if (fetch.getStatusCode().is2xxSuccessful()) {
                StoredDataSnapshots storedDataSnapshots = fetch.getBody();
                if (Objects.nonNull(storedDataSnapshots) && Objects.nonNull(storedDataSnapshots.getStoredDataSnapshots())) {
                    // AtomicBoolean is used only because a lambda cannot assign a local. A
                    // snapshot counts as new when no attachment row has its id as guid.
                    AtomicBoolean hasNewContract = new AtomicBoolean(false);
                    storedDataSnapshots.getStoredDataSnapshots().forEach(snapshot -> {
                        if (aisInfoDto.getRepositoryBase().countContractsAttachmentsByGuid(snapshot.getId()) == 0) {
                            hasNewContract.getAndSet(true);
                        }
                    });
                    if (hasNewContract.get()) {
                        // All data responses of the sapId are parsed, including ones already
                        // stored; parseDataResponse skips attachments whose guid is already
                        // counted.
                        ResponseEntity<DataResponses> response = nevilCCRestApiService.dataResponses(contractRow.getSapid());
                        DataResponses dataResponses = response.getBody();
                        if (Objects.nonNull(dataResponses)) {
                            dataResponses.getDataResponses().forEach(dataResponse -> parseDataResponse(dataResponse, nevilCCRestApiService, aisInfoDto, contractRow.isTest()));
                        }
                    }
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error("fetchContractSave - chyba při ověřování smluv: " + e.getResponseBodyAsString());
        }
    }

    /**
     * Převod zakódovaných dat ze souboru do objektů DataResponse a uložení smluv k LGP
     *
     * @param dataResponse             Obsah zip souboru daty uloženými v NCC
     * @param nevilCCRestApiService    Instance NCC REST API
     * @param aisInfoDto               Datové objekty zvLGP nebo zvJOB
     * @param isTest                   Příznak inidikující zda se jedná o testovací server
     */
    private void parseDataResponse(DataResponse dataResponse, NevilCCRestApiService nevilCCRestApiService,
                                   AisInfoDto aisInfoDto, boolean isTest) {
        try {
            RestService restService = new RestService();
            List<StoredData> storedData = dataResponse.getStoredData();
            // Empty storedData means nothing is downloaded, and no contractRow row is written or
            // updated for this response.
            if (storedData.size() > 0) {
                ResponseEntity<Resource> contractFiles = nevilCCRestApiService.attachmentFiles(null, dataResponse.getGuid());
                if (contractFiles.getStatusCode().is2xxSuccessful()) {
                    Path tempFile = Files.createTempFile("contracts", ".zip");
                    restService.saveFile(contractFiles, tempFile);
                    Path tempDir = Files.createTempDirectory("contractsunzipped");
                    // Each archive entry is expected to be named by its stored data id, which is
                    // how filePath is built below.
                    GrinderConnector.unzipFile(tempFile, tempDir, null);
                    // false once an attachment could not be stored
                    boolean stored = true;
                    try {
                        storedData.forEach(data -> {
                            if (aisInfoDto.getRepositoryBase().countContractsAttachmentsByGuid(data.getId()) == 0) {
                                Path filePath = Paths.get(tempDir.toString(), data.getId());
                                String fileName = data.getAttachment().getName();
                                ContractsAttachments contractAttachment = new ContractsAttachments();
                                contractAttachment.setSapid(data.getSapId());
                                contractAttachment.setGuid(data.getId());
                                contractAttachment.setDate(data.getCreatedAt());
                                if (Objects.nonNull(data.getMetadata())) {
                                    // The metadata is Base64 JSON as written by storeContract
                                    // ({"ico": ...}); both sides use the platform default charset
                                    // for the JSON bytes.
                                    String ico = new Gson().fromJson(new String(Base64.getDecoder().decode(data.getMetadata())), ContractsAttachments.class).getIco();
                                    contractAttachment.setIco(ico);
                                }
                                // For MEDICUS the file is not uploaded to eRepository; the
                                // attachment row is still saved, without repository and fileid.
                                if (!aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                                    ERepositoryService eRepositoryService = new ERepositoryService();
                                    //Describe the unzipped contractRow file for eRepository
                                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                                    fileIdentifierDto.setRepository("contracts");
                                    fileIdentifierDto.setFileExtension(FilenameUtils.getExtension(fileName));
                                    fileIdentifierDto.setFilePath(filePath);
                                    //Headers with configuration informations
                                    HttpHeaders headers = new HttpHeaders();
                                    headers.add("X-CGM-AISURL", aisInfoDto.getAisUrl());
                                    headers.add("X-CGM-AISTYPE", aisInfoDto.getAisType());
                                    headers.add(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
                                    try {
                                        ResponseEntity<FileIdentifierDto> eRepositoryResponse = eRepositoryService.addFileToRepository(fileIdentifierDto, headers);
                                        if (Objects.nonNull(eRepositoryResponse.getBody())) {
                                            fileIdentifierDto.setFileId(eRepositoryResponse.getBody().getFileId());
                                            contractAttachment.setRepository(fileIdentifierDto.getRepository());
                                            contractAttachment.setFileid(fileIdentifierDto.getFileId());
                                        }
                                    } catch (Exception e) {
                                        logger.error("Chyba při ukládání smlouvy do eRepository " + e.getMessage());
                                    }
                                }
                                aisInfoDto.getRepositoryBase().addToContractsAttachments(contractAttachment);
                            }
                        });
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        stored = false;
                    }
                    Files.deleteIfExists(tempFile);
                    FileUtils.deleteDirectory(tempDir.toFile());

                    // The snapshot is the whole dataResponse as JSON. A new guid inserts a full
                    // row; an existing one passes only snapshot, guid and delivered to
                    // updateContractsSnapshot. After a failed attachment delivered stays empty,
                    // so the contractRow is fetched again.
                    Contracts contractRow = new Contracts();
                    contractRow.setSnapshot(new Gson().toJson(dataResponse).getBytes());
                    contractRow.setGuid(dataResponse.getGuid());
                    contractRow.setDelivered(stored ? dataResponse.getObtainedAt() : null);
                    if (aisInfoDto.getRepositoryBase().countContractsByGuid(dataResponse.getGuid()) == 0) {
                        contractRow.setDatatype(DataType.CLICKBOX_CONTRACT.name());
                        contractRow.setSapid(dataResponse.getSapId());
                        contractRow.setOrdered(dataResponse.getRequestedAt());
                        contractRow.setTest(isTest);
                        aisInfoDto.getRepositoryBase().addToContracts(contractRow);
                    } else {
                        aisInfoDto.getRepositoryBase().updateContractsSnapshot(contractRow);
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * Uložení smlouvy do NCC
     *
     * @param nevilCCRestApiService Instance NCC REST API
     * @param multipartFile         Binární soubor smlouvy v PDF
     * @param sapId                 Identifikátor lékaře nebo ordinace
     * @param ico                   IČO lékaře nebo za ordinaci
     * @param httpServletRequest    Instance požadavku
     * @param isTest                Příznak inidikující zda se jedná o testovací server
     * @return http odpověď, zda se podařilo uložit smlouvu
     */
    public ResponseEntity storeContract(NevilCCRestApiService nevilCCRestApiService, MultipartFile multipartFile, String sapId, String ico, HttpServletRequest httpServletRequest, boolean isTest) {
        try {
            // Any non-2xx status or exception from the status probe yields 503 before the file is
            // read.
            ResponseEntity response = new ResponseEntity(Collections.singletonMap("error", "Služba NCC není dostupná"), HttpStatus.SERVICE_UNAVAILABLE);
            try {
                if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
                    return response;
                }
            } catch (Exception e) {
                return response;
            }
            DepositDataRequest dataRequest = new DepositDataRequest();
            dataRequest.setSapId(sapId);
            dataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            StoredDataDetails dataDetails = new StoredDataDetails();
            byte[] file = multipartFile.getBytes();
            // The checksum covers exactly the bytes that are uploaded.
            dataDetails.setChecksum(CheckFileSum.generateChecksum(file));
            dataDetails.setContentType(MediaType.APPLICATION_PDF_VALUE);
            dataDetails.setName(multipartFile.getOriginalFilename());
            dataDetails.setDescription(DataType.CLICKBOX_CONTRACT.name());
            dataRequest.setDataDetails(dataDetails);
            // The ico travels to NCC as Base64 JSON {"ico": ico}; parseDataResponse reads it back
            // from the same field.
            dataRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(Collections.singletonMap("ico", ico)).getBytes()), StandardCharsets.UTF_8));
            HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(dataRequest, multipartFile.getOriginalFilename(), file);
            if (nevilCCRestApiService.deposit(httpEntityForUpload).getStatusCode().is2xxSuccessful()) {
                FetchDataRequest fetchDataRequest = new FetchDataRequest();
                fetchDataRequest.setSapId(sapId);
                fetchDataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
                // fetch serves only to learn the guid of the deposited contractRow. Without a body no
                // local row is written, but the call still answers 201.
                FetchDataResponse fetchDataResponse = nevilCCRestApiService.fetch(fetchDataRequest).getBody();
                if (Objects.nonNull(fetchDataResponse)) {
                    DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
                    RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                    //Add a contractRow record
                    Contracts contractRow = new Contracts();
                    contractRow.setSapid(fetchDataRequest.getSapId());
                    contractRow.setDatatype(fetchDataRequest.getDataType());
                    contractRow.setGuid(fetchDataResponse.getGuid());
                    // Delivered stays unset here; parseDataResponse sets it from obtainedAt when
                    // the snapshot arrives.
                    contractRow.setOrdered(LocalDateTime.now());
                    contractRow.setTest(isTest);
                    repositoryBase.addToContracts(contractRow);
                }
                return new ResponseEntity(HttpStatus.CREATED);
            } else {
                return new ResponseEntity(Collections.singletonMap("error", "Smlouvu se nepodařilo uložit na NCC"), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Získání aktualizovaných dat o zákazníkovi od NCC a jejich uložení v případě změny
     *
     * @param clickboxRestApiService Instance konektoru NEVIL Clickbox
     * @param nevilCCRestApiService  Instance konektoru NEVIL CC (NextCare)
     * @param corporateAccountSapId  Identifikátor lékaře nebo ordinace
     * @param user                   Obsah DTO přihlášeného uživatele
     * @param language               Kód jazyka hlídače
     */
    public void checkCustomerData(ClickboxRestApiService clickboxRestApiService, NevilCCRestApiService nevilCCRestApiService,
                                  LoggedUserDto user, String corporateAccountSapId, String language) {
        try {
            // AtomicReference lets the lambdas below assign it. If no institution matches the
            // user's institutionUid it stays empty, so a stored non-empty tarif differs and is
            // overwritten with the empty string. When several institutions match, the last one
            // wins.
            AtomicReference<String> nccTarif = new AtomicReference<>("");
            String[] types = new String[]{DataType.CLICKBOX.name()};
            ResponseEntity<String> customerData = nevilCCRestApiService.customerData(corporateAccountSapId, types);
            if (customerData.getStatusCode().is2xxSuccessful()) {
                CustomerDataResponse customerDataResponse = new Gson().fromJson(customerData.getBody(), CustomerDataResponse.class);
                //Načtení tarifu pro institutionUid z NCC
                if (Objects.nonNull(customerDataResponse.getTenants())) {
                    customerDataResponse.getTenants().forEach(tenant -> {
                        if (Objects.nonNull(tenant.getLifeInstitutions())) {
                            tenant.getLifeInstitutions().forEach(institution -> {
                                if (user.getInstitutionUid().equals(institution.getUid())) {
                                    nccTarif.getAndSet(institution.getTarif().getValue());
                                }
                            });
                        }
                    });
                }
                //Uložení zákaznických dat v případě změny tarifu
                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                String tarif = "";
                if (Objects.nonNull(properties)) {
                    for (ClickboxPropertyDto property : properties) {
                        if (property.getProperty().equalsIgnoreCase("tarif")) {
                            tarif = property.getValue();
                            if (!nccTarif.get().equals(tarif)) {
                                property.setValue(nccTarif.get());
                            }
                        }
                        listOfProperties.add(property);
                    }
                }
                //Uložení změn o zákaznickém účtu
                if (!tarif.isEmpty() && !nccTarif.get().equals(tarif)) {
                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error("checkCustomerData - chyba při ověřování zákaznických dat: " + e.getResponseBodyAsString());
        }
    }

    /**
     * Přidá do fronty požadavek o propagaci tarifu
     *
     * @param request           DTO obsahující data pro propagaci do NCC
     * @param httpHeaders       Instance HTTP hlaviček
     * @param httpServletRequest Instance požadavku
     * @param isTestServer       Příznak inidikující zda se jedná o testovací server
     * @return http odpověď zda se podařilo uložit úlohu do fronty
     */
    public ResponseEntity addContractTarifToQueue(DataStorageRequest request, HttpHeaders httpHeaders, HttpServletRequest httpServletRequest, boolean isTestServer) {
        // Only CREATE and UPDATE are queued; any other action is answered 400 with the action
        // name.
        if (request.getAction().equals(DataStorageRequestAction.CREATE) || request.getAction().equals(DataStorageRequestAction.UPDATE)) {
            DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
            RepositoryBase repositoryBase = new RepositoryBase(dataSource);

            Map<String, String> institutionConfigs = Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config");
            if (Objects.isNull(request.getLifeInstitutionUid())) {
                // Without an institution UID, one queue entry is created per configured
                // institution whose config does not set institution/test to true; anything but true,
                // case-insensitively, counts as not test. The shared request gets each UID and is
                // serialized at once, so every entry carries its own UID; afterwards request keeps
                // the last one.
                institutionConfigs.forEach((institutionUid, configPath) -> {
                    if (!Boolean.parseBoolean(Config.getConfigVariable(Paths.get(Config.getServerPath(), configPath), "institution", "test"))) {
                        Queue queue = new Queue();
                        request.setLifeInstitutionUid(institutionUid);
                        queue.setRequest(new Gson().toJson(request).getBytes());
                        // Both branches use queue type "T".
                        queue.setType("T");
                        repositoryBase.addToQueue(queue);
                    }
                });
            } else {
                Queue queue = new Queue();
                queue.setRequest(new Gson().toJson(request).getBytes());
                queue.setType("T");
                repositoryBase.addToQueue(queue);
            }
            return new ResponseEntity(HttpStatus.OK);
        } else {
            return new ResponseEntity(Collections.singletonMap("error", "Neplatná akce: " + request.getAction().name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Uložení tarifu NCC
     *
     * @param nevilCCRestApiService Instance konektoru NEVIL CC (NextCare)
     * @param dataStorageRequest    DTO obsahující data pro propagaci do NCC
     * @return Stav operace false nebo true
     */
    public boolean changeTarif(NevilCCRestApiService nevilCCRestApiService, DataStorageRequest dataStorageRequest) {
        DepositDataRequest depositDataRequest = new DepositDataRequest();
        depositDataRequest.setSapId(dataStorageRequest.getCorporateAccountSapId());
        depositDataRequest.setDataType(DataType.CLICKBOX_TARIF.name());
        // The whole request, not only the tarif, goes to NCC as Base64 JSON metadata, with no file
        // attached. Exceptions from deposit are not caught here.
        depositDataRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(dataStorageRequest).getBytes()), StandardCharsets.UTF_8));
        HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(depositDataRequest, null, null);
        if (nevilCCRestApiService.deposit(httpEntityForUpload).getStatusCode().is2xxSuccessful()) {
            return true;
        }
        return false;
    }

    /**
     * Vrátí přípsutné tarify pro dané cgmčíslo či institutionUID
     *
     * @param nevilCCRestApiService Instance konektoru NEVIL CC (NextCare)
     * @param institutionUid        Identifikátor instituce
     * @return http odpověď s možnými tarify pro NCC
     */
    public ResponseEntity checkTarif(NevilCCRestApiService nevilCCRestApiService, String institutionUid) {
        String institutionConfig = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", institutionUid);
        if (institutionConfig.isEmpty()) {
            return new ResponseEntity(Collections.singletonMap("error", String.format("Neplatné UID %s", institutionUid)), HttpStatus.BAD_REQUEST);
        }
        Path institutionConfigPath = Paths.get(Config.getServerPath(), institutionConfig);
        String cgmNumber = Config.getConfigVariable(institutionConfigPath, "institution", "cgmnumber");
        // The literal text "null" is treated like a missing value.
        if (cgmNumber.isEmpty() || cgmNumber.equals("null")) {
            return new ResponseEntity(Collections.singletonMap("error", String.format("Neplatné cgmNumber pro UID %s", institutionUid)), HttpStatus.BAD_REQUEST);
        }
        Participant participant = ClickboxFileService.getParticipantInfo(cgmNumber, null, null, null);
        //Default tarifs
        List<String> tarifs = new ArrayList<>();
        // An unknown participant still gets the default list ["11"]; a known one without clickbox
        // data is rejected with 400.
        if (Objects.nonNull(participant)) {
            if (Objects.isNull(participant.getClickbox())) {
                return new ResponseEntity(Collections.singletonMap("error", String.format("Neplatný záznam v katalogu pro účastníka %s", cgmNumber)), HttpStatus.BAD_REQUEST);
            }
            try {
                // A numeric clickbox tarif above zero adds "0" and "1" before "11", e.g. "2" gives
                // ["0","1","11"]. Zero, negative or non-numeric values give ["11"].
                if (Integer.parseInt(participant.getClickbox().getTarif()) > 0) {
                    tarifs.add("0");
                    tarifs.add("1");
                }
            } catch (NumberFormatException e) {
                //nothing else to do
            }
        }
        tarifs.add("11");
        return new ResponseEntity(Collections.singletonMap("tarif", tarifs), HttpStatus.OK);
    }

    /**
     * Vrátí podporované tarify pro zadané IČO
     *
     * @param ico                Identifikátor organizace
     * @param httpServletRequest Instance požadavku
     * @return http odpověď s možnými tarify pro NCC
     */
    public ResponseEntity checkTarifByIco(String ico, HttpServletRequest httpServletRequest) {
        try {
            DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
            if (Objects.nonNull(dataSource)) {
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                // Refreshes the participant directory file and its database cache first. Any
                // failure here is ignored, so whatever file is already on disk is used.
                new GrinderConnector().downloadParticipantDirectory();
                GrinderConnector.cacheParticipants(repositoryBase);
            }
        } catch (Exception ignored) {
        }
        try {
            String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
            Path filePath = Paths.get(Config.getServerPath(), confPath);
            if (!Files.exists(filePath)) {
                logger.error("checkTarifByIco - Nelze ověřit tarif podle IČO - chybí soubor Participant Directory");
                return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
            }
            return new ResponseEntity(Collections.singletonMap("tarif", getTarifsByIco(filePath, ico)), HttpStatus.OK);
        } catch (Exception e) {
            // Any failure here is rethrown as ClickboxException carrying only the message.
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Vrátí seznam tarifů pro účastníky s daným IČO
     *
     * @param filePath Cesta k souboru Participant Directory
     * @param ico      Identifikátor organizace
     * @return Seznam tarifů
     */
    public static List<String> getTarifsByIco(Path filePath, String ico) {
        final JacksonXmlModule xmlModule = new JacksonXmlModule();
        // Without wrappers, repeated participant elements map straight to the list.
        xmlModule.setDefaultUseWrapper(false);
        XmlMapper xmlMapper = new XmlMapper(xmlModule);
        List<String> tarifs = new ArrayList<>();
        try {
            Participants deserializedData = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(filePath)), Participants.class);
            deserializedData.getParticipant().forEach(participant -> {
                // The ico is a substring match: "123" also matches a participant with ico "41234".
                // A null ico always gives an empty list. Tarifs are collected without duplicates,
                // in first-seen order.
                if (Objects.nonNull(ico) && Objects.nonNull(participant.getClickbox()) && !participant.getClickbox().getIco().isEmpty() && participant.getClickbox().getIco().contains(ico)
                        && !tarifs.contains(participant.getClickbox().getTarif())) {
                    tarifs.add(participant.getClickbox().getTarif());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, during reading or inside the loop, leaves the tarifs collected up to that
        // point.
        return tarifs;
    }
}
