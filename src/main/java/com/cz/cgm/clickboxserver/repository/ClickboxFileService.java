/*
 * Moves DASTA reports and other files between local folders, a local database reached through
 * RepositoryBase, an e-repository service and the Clickbox mail REST service. Sending runs from
 * sendOutboxFile, which checks size and a checksum marker, through sendOutbox, which resolves
 * sender and receiver from the participants XML and either sends a mail, hands the file to the
 * MedicalNet folders, or skips it. Receiving runs from downloadInbox and downloadOutbox, which
 * page through the remote box, skip references already stored, and pass each message to a Medicus
 * handler or to an attachment downloader that records it in the Inbox, Outbox, Attachments and
 * Dasta tables. parseAttachment and parseDasta are shared by both directions, and participant
 * lookups are static methods that reread the participants file on every call.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.common.util.HtmlToPlainText;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import com.cz.cgm.clickboxserver.dasta.parser.DS4Parser;
import com.cz.cgm.clickboxserver.dasta.parser.TypeConversion;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.firebird.MedinetInDto;
import com.cz.cgm.clickboxserver.firebird.MedinetOutDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Most public methods return a status (boolean, int code or null) instead of throwing, so callers
 * decide where a file goes from the returned value; the participant lookups are the exception and
 * wrap failures in ClickboxException.
 */
public class ClickboxFileService {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxFileService.class);

    /**
     * Built once in the constructor from the AIS data source; the download methods mostly use
     * aisInfoDto.getRepositoryBase() instead, and doMedicus uses both, so two RepositoryBase
     * instances can touch the same tables in one call.
     */
    private final RepositoryBase repositoryBase;
    private final ClickboxRestApiService clickboxRestApiService;
    private final ERepositoryService eRepositoryService;
    /**
     * Fallback lower bound for the remote box query when no timestamp is stored or when the fix
     * flag is being set for the first time, so every message since that instant is fetched again.
     */
    private static final String ZERO_TIME = "1970-01-01T01:01:01";
    /**
     * Upper limit in bytes for a file to be sent: 10 × 1024 × 1024 = 10485760, matching the 10MB
     * named in the sendOutboxFile log message; a file of exactly this size is still allowed
     * because the check is strictly greater.
     */
    private static final long MAX_FILE_SIZE = 10485760L;

    /**
     * Only the data source is read from aisInfoDto here; the REST service is shared with callers,
     * and a fresh ERepositoryService is used for uploads from parseAttachment.
     */
    public ClickboxFileService(AisInfoDto aisInfoDto, ClickboxRestApiService clickboxRestApiService) {
        this.repositoryBase = new RepositoryBase(aisInfoDto.getDataSource());
        this.clickboxRestApiService = clickboxRestApiService;
        this.eRepositoryService = new ERepositoryService();
    }

    /**
     * Vytvoření otisku souboru
     *
     * @param fileToCheck soubor pro odeslání
     * @return otisk
     */
    public String getFileCheckSum(Path fileToCheck) {
        try {
            // Reads the whole file into memory to hash it, which is acceptable only because
            // sendOutboxFile rejects files over MAX_FILE_SIZE before calling this.
            return CheckFileSum.generateChecksum(Files.readAllBytes(fileToCheck));
        } catch (IOException e) {
            logger.error("Outbox-checksums: " + e.getMessage());
        }
        // A null checksum makes existsFileInOutboxChecksums report the file as already sent, so an
        // unreadable file is never sent and stays where it is.
        return null;
    }

    /**
     * Vytvoření souboru s otiskem
     *
     * @param outboxChecksumsDir adresář pro uložení souboru s otiskem
     * @param fileChecksum otisk
     */
    public boolean createChecksumFile(String outboxChecksumsDir, String fileChecksum) {
        try {
            // Files.createFile fails if the marker already exists, so the file acts as an
            // exclusive claim: when two runs race on the same content, only one gets true and goes
            // on to send.
            Path fc = Files.createFile(Paths.get(outboxChecksumsDir, fileChecksum));
            // The file is named after the checksum and also holds it as its single line.
            Files.write(fc, Collections.singletonList(fileChecksum));
        } catch (IOException e) {
            logger.error(String.format("createCheksumFile - Nelze vytvořit soubor v %s", outboxChecksumsDir));
            return false;
        }
        return true;
    }

    /**
     * Vymazání souboru s otiskem
     *
     * @param outboxChecksumsDir adresář se soubory s otisky
     * @param fileChecksum otisk (nazev souboru)
     */
    public void deleteChecksumFile(String outboxChecksumsDir, String fileChecksum) {
        try {
            // deleteIfExists makes a repeated delete harmless, so callers can clear the marker
            // without knowing whether it was created.
            Files.deleteIfExists(Paths.get(outboxChecksumsDir, fileChecksum));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kontrola, zda byl soubor poslán
     *
     * @param fileToCheck soubor pro odeslání
     * @param fileChecksum otisk
     * @param outboxChecksumsDir adresář se soubory s otisky
     * @return true pokud existuje soubor v outbox-checksums
     */
    public boolean existsFileInOutboxChecksums(Path fileToCheck, String fileChecksum, String outboxChecksumsDir) {
        // A null checksum skips both checks and falls to the final true, so the caller treats the
        // file as a duplicate and does not send it.
        if (nonNull(fileChecksum)) {
            // jestliže soubor s otiskem EXISTUJE
            if (Files.exists(Paths.get(outboxChecksumsDir, fileChecksum))) {
                //  nové odeslání souboru nepovoleno
                logger.error(String.format("Outbox-checksums - soubor s totožným obsahem v %s pro odeslání %s již existuje",
                        Paths.get(outboxChecksumsDir, fileChecksum), fileToCheck.toAbsolutePath()));
                return true;
            } else { // odešli soubor
                return false;
            }
        }
        // Reached only when getFileCheckSum failed; returning true blocks sending rather than
        // risking an unmarked send.
        return true;
    }

    /**
     * Odeslání obsahu outboxu.
     *
     * @param outboxPath    cesta k adresáři OUTOBX
     * @param aisInfoDto    Request info pro uložení souborů
     * @param fileToSend    soubor pro odeslání
     * @param user          Login user
     * @return 0 odesláno, 1 chyba, 2 ostatní
     */
    public int sendOutbox(Path outboxPath, Path institutionConfig, AisInfoDto aisInfoDto, Path fileToSend,
                           LoggedUserDto user, String forwardReceiver, boolean isTest) {
        // All three values come from the institution's own config file; institutionEmail must
        // later match the resolved sender's Clickbox email, and institutionCgmNumber is used both
        // to find the sender and to decide whether this institution owns the file.
        final String institutionEmail = Config.getConfigVariable(institutionConfig,"institution", "email");
        final String institutionCgmNumber = Config.getConfigVariable(institutionConfig,"institution", "cgmnumber");
        final String senderCode = Config.getConfigVariable(institutionConfig,"sender", "is");

        // An empty "is" value in the sender section means no rewrite; otherwise the sender element
        // of the file is rewritten before parsing, so the parse below already sees the new sender.
        if (!senderCode.isEmpty()) {
            //  doModify
            if (!DSModifier.modifyDS3(fileToSend, "is", senderCode)) {
                logger.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", senderCode, fileToSend));
                return 1;
            }
        }
        //  parse to DTO
        Map<String, Object> parsedDasta = parseDasta(fileToSend);
        //  doCheck
        Object dastaReport = parsedDasta.get("report");
        // Holds only sender, receiver and patient sex for the DASTA branch and is never saved; it
        // feeds log messages and the receiver gender of the mail.
        Dasta dasta = new Dasta();
        Gson gson = new Gson();
        // Default report with an empty type so that non-DASTA files still have a report object;
        // its empty type is what TypeConversion later turns into the subject.
        Report report = Report.builder().reportType("").build();
        if (nonNull(dastaReport)) {
            // The parser returns a generic map, so it is turned into JSON and read back with Gson
            // to get a typed Report.
            report = gson.fromJson(Converters.objectToJson(dastaReport), Report.class);
        }
        Participant sender = null;
        //  načtení odesílatele z participants.xml
        String ico = null;
        String icp = null;
        String icz = null;
        if (nonNull(report.getSender())) {
            ico = report.getSender().getIco();
            icp = report.getSender().getIcp();
            icz = report.getSender().getIcz();
        }
        // The first lookup is by the institution's own cgm number, falling back to the IČO/IČP/IČZ
        // of the report; this sender is the one used for non-DASTA files.
        sender = getParticipantInfo(institutionCgmNumber, ico, icp, icz);
        if (isNull(sender)) {
            logger.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend.toString()));
            return 1;
        }
        Participant receiver = null;
        // Without a parsed report the file can only be forwarded, which needs an explicit
        // forwardReceiver code resolved in the participants file; a missing code or an
        // unregistered receiver returns 1.
        if (isNull(dastaReport)) { //nejedná se o DASTu
            if (isNull(forwardReceiver)) {
                return 1;
            }
            // Passing null for all three identifiers means only the code lookup is tried, so
            // forwardReceiver must be a MedicalNet alias, cgm number or email present in the
            // participants file.
            receiver = getParticipantInfo(forwardReceiver, null, null, null);
            if (isNull(receiver)) {
                logger.error(String.format("sendOutbox-forward - nenalezen odpovídající příjemce %s v ParticipantDirectory ", forwardReceiver));
                return 1;
            }
            if (isNull(receiver.getClickbox())) {
                logger.error(String.format("sendOutbox-forward - neregistrovaný příjemce %s v souboru %s", forwardReceiver, fileToSend.toString()));
                return 1;
            }
        } else { // jedná se o DASTu
            // For a DASTA file the sender is looked up again from the report's own cgm number,
            // replacing the institution-based sender found above.
            dasta.setSender(report.getSender().getCgmNumber());
            dasta.setReceiver(report.getReceiver().getCgmNumber());
            dasta.setPatientSex(report.getPatient().getPatientSex());
            //  načtení odesílatele z participants.xml
            ico = null;
            icp = null;
            icz = null;
            if (nonNull(report.getSender())) {
                ico = report.getSender().getIco();
                icp = report.getSender().getIcp();
                icz = report.getSender().getIcz();
            }
            sender = getParticipantInfo(report.getSender().getCgmNumber(), ico, icp, icz);
            if (isNull(sender)) {
                logger.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend.toString()));
                return 1;
            }
            //  načtení příjemce z participants.xml
            ico = null;
            icp = null;
            icz = null;
            if (nonNull(report.getReceiver())) {
                ico = report.getReceiver().getIco();
                icp = report.getReceiver().getIcp();
                icz = report.getReceiver().getIcz();
            }
            // The receiver comes from the report; as with the sender, the code lookup runs first
            // and the IČO/IČP/IČZ match is only used when no entry has that code.
            receiver = getParticipantInfo(report.getReceiver().getCgmNumber(), ico, icp, icz);
            if (isNull(receiver)) {
                logger.error(String.format("sendOutbox - nelze identifikovat příjemce v souboru %s", fileToSend.toString()));
                return 1;
            }

            // A participant without a Clickbox entry cannot receive a Clickbox mail; such a file
            // can still go out only when both sides have a MedicalNet entry.
            if (isNull(sender.getClickbox()) || isNull(receiver.getClickbox())) {
                if (isNull(sender.getClickbox())) {
                    logger.error(String.format("sendOutbox - neregistrovaný odesílatel %s v souboru %s", dasta.getSender(), fileToSend.toString()));
                }
                if (isNull(receiver.getClickbox())) {
                    logger.error(String.format("sendOutbox - neregistrovaný příjemce %s v souboru %s", dasta.getReceiver(), fileToSend.toString()));
                }
                // MedicalNet path: the original is archived per institution, the sender and
                // receiver elements are rewritten to MedicalNet aliases, and the file is moved to
                // the mnetout folder.
                if (nonNull(sender.getMedicalNet()) && nonNull(receiver.getMedicalNet())) {
                    // jestliže oba účastníci mají medicalnet
                    Path mnetArchiv = Paths.get(
                            Config.getServerPath(),
                            Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetarchiv"));
                    if (Files.notExists(mnetArchiv)) {
                        try {
                            Files.createDirectory(mnetArchiv);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchiv));
                        }
                    }
                    // Archive subfolder is named by the logged user's institution UID;
                    // createDirectory makes one level only, so it needs mnetArchiv to exist.
                    Path mnetArchivUid = Paths.get(mnetArchiv.toString(), user.getInstitutionUid());
                    if (Files.notExists(mnetArchivUid)) {
                        try {
                            Files.createDirectory(mnetArchivUid);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchivUid));
                        }
                    }
                    Path mnetOut = Paths.get(
                            Config.getServerPath(),
                            Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetout"));
                    if (Files.notExists(mnetOut)) {
                        try {
                            Files.createDirectory(mnetOut);
                        } catch (IOException e) {
                            logger.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetOut));
                        }
                    }
                    try {
                        // Copy without REPLACE_EXISTING, so a file with the same name already in
                        // the archive makes the copy fail and the call return 1 before any
                        // rewrite.
                        Files.copy(fileToSend, Paths.get(mnetArchivUid.toString(), fileToSend.getFileName().toString()));
                    } catch (IOException e) {
                        logger.error(String.format("sendOutbox - chyba při kopírování souboru %s -> %s", fileToSend, mnetArchivUid));
                        return 1;
                    }
                    // The rewrite works on the file in the outbox folder, after the unmodified
                    // copy has been archived, so the archive keeps the original sender and
                    // receiver codes.
                    if (!DSModifier.modifyDS3(fileToSend, "is", sender.getMedicalNet().getAlias())) {
                        logger.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", sender.getMedicalNet().getAlias(), fileToSend));
                        return 1;
                    }
                    if (!DSModifier.modifyDS3(fileToSend, "pm", receiver.getMedicalNet().getAlias())) {
                        logger.error(String.format("sendOutbox - nelze modifikovat příjemce na %s v souboru %s", receiver.getMedicalNet().getAlias(), fileToSend));
                        return 1;
                    }
                    //  do DIRECTORY medicalnetOUT (pro další zpracování atp.)
                    if (!moveFile(fileToSend, mnetOut.toString(), fileToSend.getFileName().toString())) {
                        return 1;
                    }
                    //  konec - soubor je distribuován podle medicalnetu
                    return 2;
                } else {
                    logger.error(String.format("sendOutbox - nekompatibilní odesílatel %s a příjemce %s", dasta.getSender(), dasta.getReceiver()));
                    return 1;
                }
            } else {
                // Both parties use Clickbox but the sender belongs to another institution, so this
                // institution does not send the file; 2 leaves it in place and clears its marker.
                if (!institutionCgmNumber.equals(sender.getClickbox().getCgmnumber())) {
                    return 2;
                }
            }
        }
        // The sender's registered email must match the institution's configured email, ignoring
        // case, or the file is treated as an error.
        if (!institutionEmail.equalsIgnoreCase(sender.getClickbox().getEmail())) {
            logger.error(String.format("sendOutbox - konflikt v emailu odesílatele (%s) a instituce (%s)",
                    sender.getClickbox().getEmail().toLowerCase(), institutionEmail.toLowerCase()));
            return 1;
        }
        //  do CLICKBOX
        final LocalDateTime actDate = LocalDateTime.now();

        // Three independent random identifiers: the reference ties the local outbox row to the
        // remote mail, the transaction is passed through to the mail, and the file UUID names the
        // single attachment.
        final String reference = UUID.randomUUID().toString();
        final String transaction = UUID.randomUUID().toString();
        final String fileUUID = UUID.randomUUID().toString();

        //  zarazuj nové odeslání
        final OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(reference);
        outboxInfo.setStatus(OutboxStatus.IMPORTED);
        outboxInfo.setStatusDate(actDate);

        // The IMPORTED row is written before the send, so a reference exists locally even if
        // sending fails; downloadOutbox later adds the SEND state for the same reference.
        repositoryBase.addToOutboxInfo(outboxInfo, true);

        final AttachmentsRequest attachmentsRequest = new AttachmentsRequest();
        attachmentsRequest.setFileid(fileUUID);
        attachmentsRequest.setFilepath(fileToSend.toString());
        final List<AttachmentsRequest> attachmentsRequests = new ArrayList<>();
        attachmentsRequests.add(attachmentsRequest);

        // The Clickbox institution name goes into the first name field and the department into the
        // last name field, for both parties.
        final SendMailRequest sendMailRequest = new SendMailRequest();
        sendMailRequest.setReference(reference);
        sendMailRequest.setTransaction(transaction);
        sendMailRequest.setSender(sender.getClickbox().getEmail());
        sendMailRequest.setReceiver(receiver.getClickbox().getEmail());
        sendMailRequest.setSenderfirstname(sender.getClickbox().getZarizeni());
        sendMailRequest.setSenderlastname(sender.getClickbox().getPracoviste());
        sendMailRequest.setReceiverfirstname(receiver.getClickbox().getZarizeni());
        sendMailRequest.setReceiverlastname(receiver.getClickbox().getPracoviste());
        // For a non-DASTA file the report type is the empty default from above.
        sendMailRequest.setSubject(TypeConversion.convertToCZ(report.getReportType()));
        sendMailRequest.setText("");
        sendMailRequest.setAttachments(attachmentsRequests);
        sendMailRequest.setVxinstitutionuid(Config.getConfigVariable(institutionConfig,"institution", "vxinstitutionuid"));
        sendMailRequest.setInstitutionkey(Config.getConfigVariable(institutionConfig,"institution", "institutionkey"));
        sendMailRequest.setLanguage(Config.getConfigVariable(institutionConfig,"institution", "language"));
        sendMailRequest.setReceivergender("");
        sendMailRequest.setSendergender("");

        // DASTA mails get the type "dasta", the patient's sex as receiver gender, and an HTML body
        // rendered from the file by XSL followed by a list with the single attachment name.
        if (nonNull(dastaReport)) {
            sendMailRequest.setType("dasta");
            sendMailRequest.setReceivergender(nonNull(dasta.getPatientSex()) ? dasta.getPatientSex() : "");
            final List<String> fileNames = new ArrayList<>();
            fileNames.add(fileToSend.getFileName().toString());

            HtmlCreator htmlCreator = new HtmlCreator();
            sendMailRequest.setText(htmlCreator.createHtmlBodyFromXsl(fileToSend.toString()).concat(HtmlCreator.createHtmlListOfAttachments(fileNames)));
        }
//        odesíláme
        user.setFirstName(sendMailRequest.getSenderfirstname());
        // The caller's LoggedUserDto is changed in place so the REST call authenticates with the
        // sender's name and email; the change stays visible after this method returns.
        user.setLastName(sendMailRequest.getSenderlastname());
        user.setEmail(sendMailRequest.getSender());
        try {
            // The mail and its attachment are sent in one request; the attachment is read from the
            // path in AttachmentsRequest.
            ResponseEntity<?> response = clickboxRestApiService.sendMail(sendMailRequest, user);
            if (response.getStatusCode().is2xxSuccessful()) { // jestliže se podaří zprávu odeslat
                //  update odesílené zprávy; the mail is sent, so a failure here is only logged
                // and a later outbox download makes the update
                try {
                    downloadOutbox(isTest, aisInfoDto, user, outboxPath, institutionConfig);
                } catch (Exception e) {
                    logger.error("sendOutbox - " + e.getMessage());
                }
            } else {
                // A non-2xx answer returns 1, which sends the file to the Error folder.
                return 1;
            }
        } catch (Exception e) {
            // Any exception during the send returns 2, so the file stays in the outbox and its
            // marker is removed by sendOutboxFile.
            return 2;
        }
        // 0 makes sendOutboxFile archive the file; it is returned even if the outbox download
        // after the send failed.
        return 0;
    }

    /**
     * Zpracování a uložení přílohy. Je-li to dasta - uložení DSTy.
     *
     * @param aisInfoDto request info pro uložení příloh
     * @param reference reference
     * @param attachmentReference atachmentReference
     * @param localFile soubor
     * @param actDate aktuální datum
     */
    private Dasta parseAttachment(AisInfoDto aisInfoDto, String reference, String attachmentReference, Path localFile,
            LocalDateTime actDate) {
        // Stores one downloaded attachment: it may upload the file to the e-repository, writes an
        // Attachments row, and, when the file parses as a DASTA report, writes a Dasta row and
        // returns it; otherwise it returns null.
        File file = localFile.toFile();
        String fileExtension = FilenameUtils.getExtension(file.getName()).toLowerCase();

        Map<String, Object> parsedDasta = parseDasta(localFile);
        boolean isDasta = nonNull(parsedDasta.get("report"));
        // The count is taken before any insert, so repeating a download of the same reference and
        // attachment reference neither uploads nor inserts again; a Dasta object is still built
        // and returned so callers can detect DASTA.
        boolean isAlreadyStored = repositoryBase.countReferenceFromAttachments(reference, attachmentReference) > 0;

        //  Storage in E-Repository
        final FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
        fileIdentifierDto.setRepository("clickbox");
        fileIdentifierDto.setFileExtension(fileExtension);
        fileIdentifierDto.setFilePath(localFile);
        final HttpHeaders headers = new HttpHeaders();
        headers.add("X-CGM-AISTYPE", aisInfoDto.getAisType());
        headers.add("X-CGM-AISURL", aisInfoDto.getAisUrl());
        headers.add(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        String fileUUID = null;
        // Only AIS types other than CLICKBOX and MEDICUS store attachments in the e-repository;
        // for those two, fileUUID stays null and the row has no e-repository fields.
        if (!aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX") && !aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
            if (!isAlreadyStored) {
                ResponseEntity<FileIdentifierDto> response = eRepositoryService.addFileToRepository(fileIdentifierDto, headers);
                fileUUID = response.getBody().getFileId();
            }
        }
        final Attachments attachments = new Attachments();
        attachments.setName(localFile.getFileName().toString());
        attachments.setReference(reference);
        attachments.setAttachmentReference(attachmentReference);
        attachments.setDate(actDate);
        // The stored path is the URI of the file where it is at this moment; callers may move or
        // delete the file afterwards.
        attachments.setPath(localFile.toUri().toString());
        if (nonNull(fileUUID)) {
            attachments.setERepositoryFileId(fileUUID);
            attachments.setERepositoryRepo("clickbox");
        }
        if (!isAlreadyStored) {
            repositoryBase.addToAttachments(attachments);
        }

        Dasta dasta = null;
        if (isDasta) {
            dasta = new Dasta();
            //  map to table Dasta
            Gson gson = new Gson();
            // Same map-to-JSON-to-Report round trip as in sendOutbox; parsedDasta was already
            // checked to hold a report.
            Report report = gson.fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
            dasta.setSender(report.getSender().getCgmNumber());
            dasta.setReceiver(report.getReceiver().getCgmNumber());
            dasta.setFileName(report.getFileName());
            dasta.setPriority(report.getPriority());
            dasta.setReportNumber(report.getReportNumber());
            dasta.setReportType(report.getReportType());
            dasta.setVersion(report.getVersion());
            dasta.setAttachmentReference(attachmentReference);
            //  patient info
            dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
            dasta.setPatientLastName(report.getPatient().getPatientLastName());
            dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
            dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
            dasta.setPatientSsn(report.getPatient().getPatientSSN());
            dasta.setPatientSex(report.getPatient().getPatientSex());
            dasta.setPatientDateOfBirth(null);
            // The date of birth must be in yyyy-MM-dd form; any parse failure leaves it null
            // instead of failing the attachment.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                if (nonNull(report.getPatient().getPatientDateOfBirth())) {
                    dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                }
            } catch (ParseException e) {
                dasta.setPatientDateOfBirth(null);
            }
            if (!isAlreadyStored) {
                repositoryBase.addToDasta(dasta);
            }
        }
        return dasta;
    }

    /**
     * Parsing DSTy
     *
     * @param localFile soubor se zprávou
     */
    public static Map<String, Object> parseDasta(Path localFile) {
        final DS3Parser ds3Parser = new DS3Parser();
        final DS4Parser ds4Parser = new DS4Parser();

        // The DS3 parser is tried first; the DS4 parser runs only when DS3 returns no "report"
        // entry, so a file valid for both is always read as DS3.
        Map<String, Object> parsedXML = ds3Parser.parseXML(localFile);
        if (isNull(parsedXML.get("report"))) {
            parsedXML = ds4Parser.parseXML(localFile);
        }
        // Callers treat a non-null "report" entry as the sign that the file is a DASTA report.
        return parsedXML;
    }

    /**
     * Přesunutí souboru
     *
     * @param sourcePath      cesta k souboru
     * @param targetDir      název cílového adresáře
     * @param targetFile      název cílového souboru
     * @return    true pokud se podaří přesunout
     */
    private static boolean moveFile(Path sourcePath, String targetDir, String targetFile) {
        try {
            // Copy then delete instead of a move, with REPLACE_EXISTING, so an existing target of
            // the same name is overwritten; if the copy fails the source stays and false is
            // returned.
            Files.copy(sourcePath, Paths.get(targetDir, targetFile), StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(sourcePath);
        } catch (IOException e) {
            logger.error("Soubor nelze přesunout - " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Přesun souboru do adresáře
     *
     * @param targetDir             název adresáře z konfigurace instituce
     * @param sourcePath            zdrojová soubor
     * @param targetFile            cílový soubor
     * @return true pokud se podaří přesunout
     */
    public boolean moveToDirectory(String targetDir, Path institutionConfig, Path sourcePath, Path targetFile) {
        // The folder name is lowercased to form the config key, so "Archive" reads the "archive"
        // entry of the dir section; an empty entry means the folder is not configured.
        String configVariable = Config.getConfigVariable(institutionConfig,"dir", targetDir.toLowerCase());
        if (configVariable.equals("")) {
            logger.error(String.format("moveTo %s - nespecifikovaný adresář", targetDir));
            return false;
        }
        Path targetPath;
        // Archive and error files go into a subfolder named by today's date in yyyy-MM-dd form
        // under the configured folder; createDirectory creates one level only, so the configured
        // folder itself must already exist.
        if (targetDir.equalsIgnoreCase("archive") || targetDir.equalsIgnoreCase("error")) {
            // jsou archivovány v podadresáři podle data
            targetPath = Paths.get(configVariable, DateTime.now().toString("yyyy-MM-dd"));
            if (Files.notExists(targetPath)) {
                try {
                    Files.createDirectory(targetPath);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        } else {
            // inbox apod. přímo v adresáři
            targetPath = Paths.get(configVariable);
        }
        // Only an existing target folder leads to a move; a failed subfolder creation ends here
        // with false.
        if (Files.exists(targetPath)) {
            if (targetDir.equalsIgnoreCase("error")) {
                logger.error(String.format("Přesun souboru %s -> %s", sourcePath, targetPath));
            }
            return moveFile(sourcePath, targetPath.toString(), targetFile.toString());
        }
        logger.error(String.format("moveTo %s - adresář nelze vytvořit", targetDir));
        return false;
    }

    /**
     * Vrací referenci nepřečtených zpráv v aktuálním session uživatele
     *
     * @param email email uživatele
     * @return List<String> nepřečtené zprávy uživatele v aktuálním session
     */
    public List<String> getUnread(String email) {
        // Returns the references of the user's unread inbox messages as stored locally.
        return repositoryBase.getInboxUnreadMessages(email);
    }

    /**
     * Update readDate každé nepřečtené zprávy v Inbox INBX
     *
     * @param user přihlášený uživatel
     */
    public void updateInboxReadDate(LoggedUserDto user) {
        // Collects references into one query string, the first bare and each later one prefixed
        // with "&reference=", and sends the batch before starting a new one.
        String referenceRequestParam = "";
        List<String> unreads = this.getUnread(user.getEmail());
        // Example: 45 unread references give three calls, after indexes 19, 39 and 44, with 20, 20
        // and 5 references; an empty list makes no call.
        for (int i = 0; i < unreads.size(); i++) {
            if (referenceRequestParam.isEmpty()) {
                referenceRequestParam = referenceRequestParam.concat(unreads.get(i));
            } else {
                referenceRequestParam = referenceRequestParam.concat("&reference=").concat(unreads.get(i));
            }
            // dotaz se posílá po nejvýše 20 referencích
            if (i == unreads.size() - 1 || (i + 1) % 20 == 0) {
                // The string is reset right after the call, so each batch holds only its own
                // references.
                MailUserMappingDto[] ms = clickboxRestApiService.getMailStatus(user.getJSessionId(), referenceRequestParam);
                referenceRequestParam = "";
                logger.error("MDTO> " + new Gson().toJson(ms));
                for (MailUserMappingDto m : ms) {
                    String readDateStr = m.getReadDate();
                    readDateStr = isNull(readDateStr) ? "" : readDateStr;
                    // A null or empty read date means the message is still unread remotely, so its
                    // local row is left untouched.
                    if (!readDateStr.equals("")) {
                        LocalDateTime localDateTime = Converters.zdtToLocal(readDateStr);
                        repositoryBase.updateInboxReadDate(m.getReference(), localDateTime);
                    }
                }
            }
        }
    }

    /**
     * Načte účastníky Clickbox z participants.xml
     *
     * @return seznam účastníků nebo null
     */
    public static List<Participants> getParticipants() {
        // The participants file path is relative to the server path and read from the Clickbox
        // config, not the institution config.
        String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        Path filePD = Paths.get(Config.getServerPath(), confPath);
        if (!Files.exists(filePD)) {
            return null;
        }
        XmlMapper xmlMapper = new XmlMapper();
        // Without wrappers, repeated XML elements are read as a flat list of participant entries.
        xmlMapper.setDefaultUseWrapper(false);
        byte[] xml = getParticipantsXML(filePD);
        List<Participants> participants = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // Each entry is a map keyed by section name; only entries with a "Clickbox" section
            // are kept, and unknown properties are ignored by the ObjectMapper.
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(new String(xml, StandardCharsets.UTF_8), Collection.class);
            deserializedData.forEach(p -> {
                if (nonNull(p.get("Clickbox"))) {
                    Participants clickbox = objectMapper.convertValue(p.get("Clickbox"), Participants.class);
                    participants.add(clickbox);
                }
            });

        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        // A missing file, a parse error or a file without Clickbox entries all yield null, never
        // an empty list, so callers must test for null.
        if (participants.isEmpty()) {
            return null;
        }
        return participants;
    }

    /**
     * Najde který account je v participant. Získá běžný typ Gson
     *
     * @param participantCode               cgmnumber nebo email
     * @param ico                           ico
     * @param icp                           icp
     * @param icz                           icz
     * @return Participant
     */
    public static Participant getParticipantInfo(String participantCode, String ico, String icp, String icz) {
        // Resolves a participant by code first and by IČO/IČP/IČZ only when the code lookup fails;
        // both lookups reread the participants file, and any failure is rethrown as
        // ClickboxException.
        try {
            String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
            Path filePath = Paths.get(Config.getServerPath(), confPath);
            Gson gson = new Gson();
            String participantJson = null;
            if (!Files.exists(filePath)) {
                return null;
            }
            //  participants from xml
            participantJson = getParticipantByCode(filePath, participantCode);
            if (isNull(participantJson)) {
                participantJson = getParticipantByIcoIcpIcz(filePath, ico, icp, icz);
                if (isNull(participantJson)) {
                    return null;
                }
            }
            // The JSON is the whole participant entry, with its Clickbox and MedicalNet sections,
            // mapped onto Participant.
            return gson.fromJson(participantJson, Participant.class);
        } catch (Exception e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Zpracování plného obsahu XML
     *
     * @param filePath filePath
     * @return byte array
     */
    private static byte[] getParticipantsXML(Path filePath) {
        try {
            // Any read failure becomes a ClickboxException, which also escapes from
            // getParticipants and getParticipantByCode because they call this outside their try
            // blocks.
            return Files.readAllBytes(filePath);
        } catch (Exception e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Nalezení uživatele podle identifikátoru
     *
     * @param participantCode    identifikátor
     * @return JSON uživatele
     */
    public static String getParticipantByCode(Path filePath, String participantCode) {
        if (isNull(participantCode)) {
            return null;
        }
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setDefaultUseWrapper(false);
        byte[] xml = getParticipantsXML(filePath);
        List<Map<String, Map<String, Object>>> participants = new ArrayList<>();
        try {
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(new String(xml, StandardCharsets.UTF_8), Collection.class);
            deserializedData.forEach(p -> {
                // An entry matches when the code equals its MedicalNet alias, its Clickbox cgm
                // number or its Clickbox email; one entry can be added more than once.
                if (nonNull(p.get("MedicalNet")) && (String.valueOf(p.get("MedicalNet").get("Alias")).equals(participantCode))) {
                    participants.add(p);
                }
                if (nonNull(p.get("Clickbox"))) {
                    if (String.valueOf(p.get("Clickbox").get("cgmnumber")).equals(participantCode)) {
                        participants.add(p);
                    }
                    if (String.valueOf(p.get("Clickbox").get("email")).equals(participantCode)) {
                        participants.add(p);
                    }
                }
            });
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        if (participants.isEmpty()) {
            return null;
        }
        // Only the first match in file order is returned, so when several entries share a code the
        // earliest one wins.
        return Converters.objectToJson(participants.get(0));
    }

    /**
     * Nalezení uživatele podle identifikace v dastě IČO ICP ICZ
     *
     * @param ico               ico
     * @param icp               icp
     * @param icz               icz
     * @return JSON uživatele nebo null, jestliže nelze jednoznačně identifikovat
     */
    public static String getParticipantByIcoIcpIcz(Path filePath, String ico, String icp, String icz) {
        // Unlike the code lookup, this one reads the file into the typed Participants class
        // instead of generic maps.
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        xmlModule.setDefaultUseWrapper(false);
        XmlMapper xmlMapper = new XmlMapper(xmlModule);
        final List<String> matchedCgmNumbers = new ArrayList<>();
        try {
            com.cz.cgm.clickboxserver.dasta.dto.Participants deserializedData = xmlMapper.readValue(
                    new BufferedInputStream(Files.newInputStream(filePath)),
                    com.cz.cgm.clickboxserver.dasta.dto.Participants.class);
            deserializedData.getParticipant().forEach(participant -> {
                // An IČP is required: with a null icp nothing matches and null is returned;
                // matching uses contains, so the participant's IČP field only has to include the
                // given value.
                if (nonNull(icp) && nonNull(participant.getClickbox()) && !participant.getClickbox().getIcp().isEmpty() && participant.getClickbox().getIcp().contains(icp)) {
                    // When both sides have an IČZ, it must match too, and when both sides also
                    // have an IČO, both must match; an absent or empty IČO on either side leaves
                    // only the IČZ check.
                    if (nonNull(icz) && !participant.getClickbox().getIcz().isEmpty()) {
                        if (nonNull(ico) && !participant.getClickbox().getIco().isEmpty()) {
                            if (participant.getClickbox().getIco().contains(ico) && participant.getClickbox().getIcz().contains(icz)) {
                                matchedCgmNumbers.add(participant.getClickbox().getCgmnumber());
                            }
                        } else {
                            if (participant.getClickbox().getIcz().contains(icz)) {
                                matchedCgmNumbers.add(participant.getClickbox().getCgmnumber());
                            }
                        }
                    } else {
                        // Without a usable IČZ, a given IČO must match; when neither IČZ nor IČO
                        // can be compared, the IČP match alone is enough.
                        if (nonNull(ico) && !participant.getClickbox().getIco().isEmpty()) {
                            if (participant.getClickbox().getIco().contains(ico)) {
                                matchedCgmNumbers.add(participant.getClickbox().getCgmnumber());
                            }
                        } else {
                            matchedCgmNumbers.add(participant.getClickbox().getCgmnumber());
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The match must be unique: zero or several matching cgm numbers give null, so an IČP
        // shared by two participants without a distinguishing IČZ or IČO resolves to nobody.
        if (matchedCgmNumbers.size() != 1) {
            return null;
        }
        // The unique cgm number is turned into the full entry JSON by the code lookup, which reads
        // the file a second time.
        return getParticipantByCode(filePath, matchedCgmNumbers.get(0));
    }

    private boolean isDirEmpty(final Path directory) {
        // A path that is not a directory, or one that cannot be listed, counts as not empty, so
        // doMedicus keeps it rather than deleting it.
        if (Files.isDirectory(directory)) {
            try (Stream<Path> entries = Files.list(directory)) {
                return !entries.findFirst().isPresent();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Stažení příchozích zpráv
     *
     * @param aisInfoDto    Request info pro uložení souborů
     * @param institution   instituce
     * @param user          Login user
     * @param inboxPath     Floder s inboxem
     * @param institutionConfig     konfigurace instituce
     */
    public void downloadInbox(Institutions institution, AisInfoDto aisInfoDto, ClickboxService clickboxService,
                               LoggedUserDto user, Path inboxPath, Path institutionConfig, boolean standalone) {
        // This local RepositoryBase from aisInfoDto shadows the instance field for the rest of the
        // method.
        RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        LocalDateTime lastTimestamp = repositoryBase.getInboxLastTimestamp(user.getEmail());
        // The flag is read before it is written, so on the first run after it is set,
        // lastTimestamp is still reset to ZERO_TIME and the whole inbox is fetched once; later
        // runs start from the stored timestamp.
        String fixInbox = Config.getConfigVariable(institutionConfig, "fix", "inbox");
        if (fixInbox.isEmpty()) {
            Config.modifyInstitutionConfigProperty(institutionConfig, "fix", "inbox", "1");
        }
        if (isNull(lastTimestamp) || fixInbox.isEmpty()) {
            lastTimestamp = LocalDateTime.parse(ZERO_TIME);
        }
        // The stored timestamp is local time and the remote query expects UTC.
        lastTimestamp = Converters.convertToUtc(lastTimestamp);

        List<SecureMailModel> inboxItems = new ArrayList<>();
        // Pages of 500 are requested at offsets 0, 500, 1000 and so on until a page comes back
        // empty, so the last request always returns nothing.
        int startAt = 0;
        final int maxResults = 500;
        List<SecureMailModel> inboxModel;
        do {
            inboxModel = clickboxRestApiService
                    .getMailsFromBox(user.getJSessionId(), EmailBox.INBOX.name(), lastTimestamp, startAt, maxResults)
                    .getSecureMailModels();
            if (inboxModel.size() > 0) {
                inboxItems.addAll(inboxModel);
            }
            startAt += maxResults;
        } while (inboxModel.size() > 0);

        // The list is walked from its last item to its first.
        for (int i = inboxItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = inboxItems.get(i);

            // A reference already in the local inbox is skipped, so messages fetched again after a
            // timestamp reset are not stored twice.
            if (repositoryBase.countInboxReference(secureMailModel.getSecureMail().getReference()) == 0) {
                Inbox inbox = new Inbox();
                inbox.setReference(secureMailModel.getSecureMail().getReference());
                inbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                inbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                // The sender's cgm number comes from the cached participant directory; when the
                // email is unknown, the directory is downloaded, cached again and searched once
                // more, and the number stays unset if it is still not found.
                List<Participants> participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                if (participants.size() > 0) {
                    inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                } else {
                    new GrinderConnector().downloadParticipantDirectory();
                    GrinderConnector.cacheParticipants(repositoryBase);
                    participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                    if (participants.size() > 0) {
                        inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                    }
                }
                inbox.setReceiver(user.getEmail());
                inbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                inbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                LocalDateTime localDateTime = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
                inbox.setDate(localDateTime);

                // MEDICUS institutions get the message handed to the Medicus database; all other
                // AIS types store it through the attachment downloader.
                if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    doMedicus(institution, aisInfoDto, inbox, user, inboxPath, secureMailModel, clickboxService, clickboxRestApiService);
                } else {
                    downloadAttachmentsFromInbox(aisInfoDto, inbox, user, inboxPath, secureMailModel, clickboxRestApiService, institutionConfig, standalone);
                }
            }
        }
    }

    /**
     * Stažení odeslaných zpráv.
     *
     * @param isTest        true - autotest
     * @param aisInfoDto    Request info pro uložení souborů
     * @param user          Login user
     * @param outboxPath    cesta k adresáři OUTBX
     */
    public void downloadOutbox(boolean isTest, AisInfoDto aisInfoDto, LoggedUserDto user, Path outboxPath, Path institutionConfig) {
        // Like downloadInbox, this shadows the instance RepositoryBase with the one from
        // aisInfoDto.
        RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        // Local outbox rows still marked as new; they are processed even though their reference
        // already exists, so a mail sent by sendOutbox gets its metadata from the server.
        List<Outbox> newMessages = repositoryBase.getOutboxAllNew(user.getEmail());
        LocalDateTime lastTimestamp = repositoryBase.getOutboxLastTimestamp(user.getEmail());
        // Same one-time full resync through the fix flag as in downloadInbox, here under the
        // "outbox" key.
        String fixOutbox = Config.getConfigVariable(institutionConfig, "fix", "outbox");
        if (fixOutbox.isEmpty()) {
            Config.modifyInstitutionConfigProperty(institutionConfig, "fix", "outbox", "1");
        }
        if (isNull(lastTimestamp) || fixOutbox.isEmpty()) {
            lastTimestamp = LocalDateTime.parse(ZERO_TIME);
        }
        lastTimestamp = Converters.convertToUtc(lastTimestamp);

        List<SecureMailModel> outboxItems = new ArrayList<>();
        int startAt = 0;
        final int maxResults = 500;
        List<SecureMailModel> outboxModel;
        // Same paging as the inbox: 500 per page until an empty page.
        do {
            outboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.OUTBOX.name(), lastTimestamp, startAt, maxResults).getSecureMailModels();
            if (outboxModel.size() > 0) {
                outboxItems.addAll(outboxModel);
            }
            startAt += maxResults;
        } while (outboxModel.size() > 0);

        for (int i = outboxItems.size() - 1; i >= 0; i--) {
            final SecureMailModel secureMailModel = outboxItems.get(i);

            // A message is handled when its reference is unknown locally or when it matches one of
            // the new local rows.
            if (repositoryBase.countOutboxReference(secureMailModel.getSecureMail().getReference()) == 0
                    || newMessages.stream().anyMatch(r -> r.getReference().equals(secureMailModel.getSecureMail().getReference()))) {

                final Outbox outbox = new Outbox();
                final OutboxInfo outboxInfo = new OutboxInfo();
                outboxInfo.setReference(secureMailModel.getSecureMail().getReference());
                outboxInfo.setStatus(OutboxStatus.SEND);

                // The metadata is decrypted with the user's private key to get the first "to"
                // address as receiver; if anything here fails, the status becomes ERROR and
                // metaDataDto stays null.
                MetaDataDto metaDataDto = null;
                try {
                    metaDataDto = clickboxRestApiService.decryptMail(
                            secureMailModel.getSessionKey().getCryptedSessionKey(),
                            secureMailModel.getSecureMail().getMetaData(),
                            user.getPrivateKey());
                    // Only the first recipient is recorded, even when the metadata lists several.
                    outbox.setReceiver(metaDataDto.getTo().get(0));
                    List<Participants> participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), isTest);
                    if (participants.size() > 0) {
                        outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                    } else {
                        new GrinderConnector().downloadParticipantDirectory();
                        GrinderConnector.cacheParticipants(repositoryBase);
                        participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), isTest);
                        if (participants.size() > 0) {
                            outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                        }
                    }

                } catch (Exception e) {
                    // With metaDataDto null, downloadAttachmentsFromOutbox downloads no files but
                    // still stores the outbox row.
                    outboxInfo.setStatus(OutboxStatus.ERROR);
                }

                outbox.setReference(secureMailModel.getSecureMail().getReference());
                outbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                outbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                outbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                outbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                LocalDateTime localDateTime = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
                outbox.setSendDate(localDateTime);
                outbox.setStatus(OutboxStatus.SEND);
                outboxInfo.setStatusDate(localDateTime);
                if (newMessages.stream().anyMatch(r -> r.getReference().equals(outbox.getReference()))) {
                    // zpráva je již uložena lokálně - aktualizace metadat
                    aisInfoDto.getRepositoryBase().updateOutboxMeta(
                            secureMailModel.getSecureMail(), 
                            localDateTime, 
                            outbox.getMetakey());
                } else {
                    downloadAttachmentsFromOutbox(aisInfoDto, outbox, user, outboxPath,
                            secureMailModel.getSecureMail(), metaDataDto, clickboxRestApiService);
                }
                // A new status row is always added and the outbox status is then set from
                // outboxInfo, so a decrypt failure is recorded as ERROR although the outbox object
                // itself says SEND.
                aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outbox.isDasta());
                aisInfoDto.getRepositoryBase().updateOutboxStatus(secureMailModel.getSecureMail().getReference(), outboxInfo.getStatus(),
                        localDateTime, outbox.isDasta());
            }
        }
    }

    /**
     * Odeslaní obsahu outboxu. Pomocná metoda pro kontrolu velikosti souboru, kontrolu checksum
     * a přesun souboru.
     *
     * @param outboxPath         cesta k adresáři OUTBOX
     * @param aisInfoDto         Request info pro uložení souborů
     * @param institutionConfig  config instutitions
     * @param filePath           soubor pro odeslání
     * @param user               Login user
     */
    public void sendOutboxFile(Path outboxPath, AisInfoDto aisInfoDto, Path institutionConfig, Path filePath, 
            LoggedUserDto user, String forwardReceiver, boolean isTest) {
        try {
            // Oversized files are moved to the Error folder and never checksummed, so they need no
            // marker cleanup.
            if (Files.size(filePath) > MAX_FILE_SIZE) {
                logger.error(String.format("sendOutboxFile - překročena povolená velikost 10MB u souboru %s", filePath));
                if (moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName())) {
                    logger.error(String.format("   -> přesunuto do %s", Config.getConfigVariable(institutionConfig,"dir", "error")));
                }
                return;
            }
        } catch (IOException e) {
            logger.error(String.format("sendOutboxFile - nelze určit velikost přílohy %s", filePath));
            return;
        }
        // The marker folder comes from the institution config; a null checksum makes the next
        // check report the file as already sent.
        String fileChecksum = getFileCheckSum(filePath);
        String outboxChecksumsDir = Config.getConfigVariable(institutionConfig, "dir", "outbox_checksums");
        // An existing marker means the same content is being or was handled, so the file is left
        // in the outbox untouched.
        if (!existsFileInOutboxChecksums(filePath, fileChecksum, outboxChecksumsDir)) {
            // Sending starts only if this run created the marker; a failure here, such as another
            // run creating it first, leaves the file in place.
            if (createChecksumFile(outboxChecksumsDir, fileChecksum)) {
                int retVal = sendOutbox(outboxPath, institutionConfig, aisInfoDto, filePath, user, forwardReceiver, isTest);
                // On 0 the file is archived; if archiving fails it goes to Error instead, and the
                // marker is removed only after one of these moves succeeds.
                if (retVal == 0) {
                    if (!moveToDirectory("Archive", institutionConfig, filePath, filePath.getFileName())) {
                        if (moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName())) {
                            deleteChecksumFile(outboxChecksumsDir, fileChecksum);
                        }
                    } else {
                        deleteChecksumFile(outboxChecksumsDir, fileChecksum);
                    }
                } else if (retVal == 1) {
                    // On 1 the marker is removed only when the move to Error succeeded, so a file
                    // that could not be moved stays blocked from being sent again.
                    if (moveToDirectory("Error", institutionConfig, filePath, filePath.getFileName())) {
                        deleteChecksumFile(outboxChecksumsDir, fileChecksum);
                    }
                } else {
                    // On 2 (handed to MedicalNet, owned by another institution, or send exception)
                    // only the marker is removed, so the same content can be sent again later if
                    // the file is still in the outbox.
                    deleteChecksumFile(outboxChecksumsDir, fileChecksum);
                }
            }
        }
    }

    /**
     * Stažení příchozích příloh a dat o zprávě.
     *
     * @param aisInfoDto    Config info
     * @param inbox         zpráva
     * @param user          Login user
     * @param inboxPath     cesta k adresáři INBOX
     * @param secureMailModel zpráva
     * @param clickboxRestApiService rest api
     * @param institutionConfig  config.properties
     * @param standalone    true Clickbox / false pro EhrModule
     */
    private void downloadAttachmentsFromInbox(AisInfoDto aisInfoDto, Inbox inbox, LoggedUserDto user,
                                               Path inboxPath, SecureMailModel secureMailModel,
                                               ClickboxRestApiService clickboxRestApiService, Path institutionConfig, boolean standalone) {
        // Attachments are downloaded into a temporary folder named after the message reference,
        // which the finally block always removes with whatever is still inside.
        Path referencePath = Paths.get(System.getProperty("java.io.tmpdir"), inbox.getReference());
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            // Guards against createDirectory having failed quietly; any exception is caught below,
            // so the inbox row is then not written.
            if (Files.exists(referencePath)) {
                Map<String, List<Map<String, Path>>> files =
                        clickboxRestApiService.downloadFilesFromMessage(referencePath, user, secureMailModel);

                Map<String, String> extensions = Config.getConfigVariablesByName(institutionConfig, "extension");
                Map<String, String> incoming = Config.getConfigVariablesByName(institutionConfig, "incoming");

                // Starts from the server's service type and becomes true when any attachment
                // parses as DASTA.
                AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("DASTA"));
                if (isNull(files)) {
                    return;
                }
                // The download result is nested: reference to list of maps, each map from
                // attachment reference to local file path, and each file is stored through
                // parseAttachment before being routed.
                files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                    Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, inbox.getDate());
                    if (nonNull(dasta)) {
                        isDasta.getAndSet(true);
                    }
                    // Only standalone Clickbox routes files to folders; otherwise they stay in the
                    // temporary folder and are deleted with it, after parseAttachment has recorded
                    // them.
                    if (standalone) { //pro Clickbox
                        final AtomicBoolean isProcessed = new AtomicBoolean(false);
                        // Routing order is sender first, then extension, then the Inbox folder;
                        // incoming entries map a sender cgm number to a target folder.
                        if (!incoming.isEmpty() && !isProcessed.get()) {
                            incoming.forEach((sender, targetDir) -> {
                                if (nonNull(inbox.getSenderCgmnumber())) {
                                    if (inbox.getSenderCgmnumber().equals(sender)) {
                                        if (!Files.exists(Paths.get(targetDir))) {
                                            try {
                                                Files.createDirectory(Paths.get(targetDir));
                                            } catch (IOException e) {
                                                logger.error(String.format("inbox-incoming: Nelze vytvořit adresář %s", targetDir));
                                            }
                                        }
                                        if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                            moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                            isProcessed.getAndSet(true);
                                        } else {
                                            logger.error(String.format("inbox-incoming: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                        }
                                    }
                                }
                            });
                        }
                        // Extension matching ignores case and uses the part after the last dot, so
                        // "REPORT.XML" matches a configured "xml".
                        if (!extensions.isEmpty() && !isProcessed.get()) {
                            extensions.forEach((extension, targetDir) -> {
                                if (FilenameUtils.getExtension(filePath.toString()).equalsIgnoreCase(extension)) {
                                    if (!Files.exists(Paths.get(targetDir))) {
                                        try {
                                            Files.createDirectory(Paths.get(targetDir));
                                        } catch (IOException e) {
                                            logger.error(String.format("inbox-extensions: Nelze vytvořit adresář %s", targetDir));
                                        }
                                    }
                                    if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                        moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                        isProcessed.getAndSet(true);
                                    } else {
                                            logger.error(String.format("inbox-extensions: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                    }
                                }
                            });
                        }
                        // A file not moved by either rule goes to the configured Inbox folder.
                        if (!isProcessed.get()) {
                            moveToDirectory("Inbox", institutionConfig, filePath, filePath.getFileName());
                        }
                    }
                })));
                final RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
                // The inbox row is written only after every attachment was handled, so a failure
                // while handling attachments leaves the message unrecorded locally.
                inbox.setDasta(isDasta.get());
                repositoryBase.addToInbox(inbox);
                // The delivery date is set for all of the receiver's messages in one update, using
                // the current local time.
                if (standalone) { // pro Clickbox
                    repositoryBase.updateInboxDeliveryDate(inbox.getReceiver(), LocalDateTime.now());
                }
            } else {
                logger.error("Adresář pro INBOX neexistuje");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage() + " user: " + user.getInstitutionUid());
        } finally {
            try {
                // Runs even after a failure or an early return when files is null, so no temporary
                // download is left behind.
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                logger.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }
    }

    /**
     * Stažení odchozích příloh a dat o zprávě.
     *
     * @param aisInfoDto    Config info
     * @param outbox        zpráva
     * @param user          Login user
     * @param outboxPath    cesta k adresáři OUTBOX
     * @param secureMailDto zpráva
     * @param metaDataDto   meta data
     * @param clickboxRestApiService rest api
     */
    private void downloadAttachmentsFromOutbox(
            AisInfoDto aisInfoDto, Outbox outbox, LoggedUserDto user, Path outboxPath,
            SecureMailDto secureMailDto, MetaDataDto metaDataDto, ClickboxRestApiService clickboxRestApiService) {
        // Same temporary folder scheme as the inbox, keyed by the outbox reference and removed in
        // the finally block.
        Path referencePath = Paths.get(System.getProperty("java.io.tmpdir"), outbox.getReference());
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            if (Files.exists(referencePath)) {
                Map<String, List<Map<String, Path>>> files = null;
                // Files can only be fetched with the decrypted metadata; without it the row is
                // still stored with no attachments.
                if (nonNull(metaDataDto)) {
                    files = clickboxRestApiService.downloadFilesFromOutboxMessage(referencePath, user, secureMailDto, metaDataDto);
                }
                // As in the inbox, the flag starts from the service type and turns true when any
                // attachment parses as DASTA.
                AtomicBoolean isDasta = new AtomicBoolean(secureMailDto.getServiceType().equalsIgnoreCase("DASTA"));
                if (nonNull(files)) {
                    files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                        Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, outbox.getSendDate());
                        if (nonNull(dasta)) {
                            isDasta.getAndSet(true);
                        }
                    })));
                }
                // The DASTA flag is set on the outbox object here, before downloadOutbox passes it
                // to addToOutboxInfo and updateOutboxStatus.
                outbox.setDasta(isDasta.get());
                aisInfoDto.getRepositoryBase().addToOutbox(outbox);

            } else {
                logger.error("Adresář pro OUTBOX neexistuje");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage() + " user: " + user.getInstitutionUid());
        } finally {
            try {
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                logger.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }
    }

    /**
     * MEDICUS - odchozí zprávy z Medicus DB odešle, příchozí zprávy předá do Medicus DB
     *
     * @param aisInfoDto DB info
     * @param inbox DB položka s info o přijaté zprávě
     * @param user Login user
     * @param inboxPath cesta k adresáři INBOX
     * @param secureMailModel požadavek z rest api
     * @param clickboxService  clickbox service
     * @param clickboxRestApiService rest api
     */
    public void doMedicus(Institutions institution, AisInfoDto aisInfoDto, Inbox inbox, LoggedUserDto user,
                           Path inboxPath, SecureMailModel secureMailModel,
                          ClickboxService clickboxService, ClickboxRestApiService clickboxRestApiService) {
        try {
            final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // An empty AIS URL means no Medicus database is configured, and the method does
            // nothing.
            if (!aisInfoDto.getAisUrl().equals("")) {
                List<Object> newMessagesList = new ArrayList<>();
                MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                // A null inbox selects the outgoing mode, which sends rows from the Medicus
                // MedinetOut table; otherwise one received message is passed into the database.
                if (isNull(inbox)) {// Odchozí zprávy z Medicus DB
                    Collection<MedinetOutDto> medinetOutDtos = medicusConnector.getMedinetOut();
                    medinetOutDtos.forEach(medinetOutDto -> {
                        SendMailRequest sendMailRequest = null;
                        try {
                            // Each row holds a JSON SendMailRequest; an unreadable row gets an
                            // error, the time and its id written back and is then skipped because
                            // sendMailRequest stays null.
                            sendMailRequest = gson.fromJson(medinetOutDto.getDatacb(), SendMailRequest.class);
                        } catch (JsonSyntaxException e) {
                            logger.error(String.format("Neplatný JSON request ID %s v DB %s: %s", medinetOutDto.getId(), aisInfoDto.getAisUrl(), e.getMessage()));
                            Map<String, Object> errObject = new HashMap<>();
                            errObject.put("error", e.getMessage());
                            errObject.put("date", LocalDateTime.now());
                            errObject.put("id", medinetOutDto.getId());
                            medicusConnector.updateMedinetOut(Collections.singletonList(errObject));
                        }
                        // Only requests whose institution UID equals this institution's are
                        // handled; others are left for another institution.
                        if (nonNull(sendMailRequest) && nonNull(sendMailRequest.getVxinstitutionuid()) &&
                                sendMailRequest.getVxinstitutionuid().equals(institution.getVxinstitutionuid())) {
                            // přílohy z Medicus DB se uloží do dočasných souborů
                            if (nonNull(sendMailRequest.getAttachments())) {
                                final List<AttachmentsRequest> modAttachmentsRequests = new ArrayList<>();
                                sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                    if (nonNull(attachmentsRequest.getFileid())) {
                                        // Attachments without a file id or without stored data are
                                        // dropped from the request, because only rebuilt entries
                                        // go into the new list.
                                        byte[] attachment = medicusConnector.getMedinetOutAttachment(attachmentsRequest.getFileid());
                                        if (nonNull(attachment)) {
                                            try {
                                                final AttachmentsRequest modAttachmentRequest = new AttachmentsRequest();
                                                // do temporary souboru
                                                final Path outboxPath = Paths.get(Config.getServerPath(),"data", "clickbox", "outbox");
                                                // Temporary files are created in the server's
                                                // data/clickbox/outbox folder, with the attachment's
                                                // file name as suffix.
                                                final Path tempFile = Files.createTempFile(
                                                        outboxPath,
                                                        "clickbox",
                                                        attachmentsRequest.getFilename()
                                                );
                                                // createTempFile already made the file; deleting and
                                                // recreating it leaves an empty file of the same
                                                // name before the data is written.
                                                Files.deleteIfExists(tempFile);
                                                Files.createFile(tempFile);
                                                Files.write(tempFile, attachment);
                                                modAttachmentRequest.setFilepath(tempFile.toString());
                                                modAttachmentRequest.setFileid(attachmentsRequest.getFileid());
                                                modAttachmentRequest.setFilename(attachmentsRequest.getFilename());
                                                // Marked temporary with an empty repository name, so
                                                // the file is read from the local path.
                                                modAttachmentRequest.setTemporary(true);
                                                modAttachmentRequest.setRepository("");
                                                modAttachmentsRequests.add(modAttachmentRequest);
                                            } catch (IOException e) {
                                                logger.error("MedinetOut - Nelze vytvořit přílohu " + attachmentsRequest.getFilename() + " (" + e.getMessage() + ")");
                                            }
                                        }
                                    }
                                });
                                sendMailRequest.setAttachments(modAttachmentsRequests);
                            }
                            boolean queued = false;
                            Map<String, Object> errObject = new HashMap<>();
                            // The receiver is chosen by cgm number from the cached participants;
                            // its email and names replace any given in the request, with a single
                            // space when a name is missing.
                            if (nonNull(sendMailRequest.getCgmnumber())) {
                                List<Participants> participants = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(sendMailRequest.getCgmnumber());
                                if (participants.size() > 0) {
                                    Participants participant = participants.get(0);
                                    sendMailRequest.setReceiver(participant.getEmail());
                                    // A single space, not an empty string, is used when the
                                    // participant has no facility or department name.
                                    sendMailRequest.setReceiverfirstname(isNull(participant.getZarizeni()) ? " " : participant.getZarizeni());
                                    sendMailRequest.setReceiverlastname(isNull(participant.getPracoviste()) ? " " : participant.getPracoviste());
                                } else {
                                    String errStr = "MedinetOut - Nelze identifikovat příjemce " + sendMailRequest.getCgmnumber();
                                    logger.error(errStr);
                                    errObject.put("error", errStr);
                                    errObject.put("date", LocalDateTime.now());
                                    errObject.put("id", medinetOutDto.getId());
                                }
                            } else {
                                String errStr = "MedinetOut - Není vyplněno cgmNumber příjemce";
                                logger.error(errStr);
                                errObject.put("error", errStr);
                                errObject.put("date", LocalDateTime.now());
                                errObject.put("id", medinetOutDto.getId());
                            }
                            // A request without a resolvable receiver is not queued; the error is
                            // written back to its row and its temporary files are deleted below
                            // because queued stays false.
                            if (!errObject.isEmpty()) {
                                // zápis chyby do Medicus DB
                                medicusConnector.updateMedinetOut(Collections.singletonList(errObject));
                            } else {
                                try {
                                    // The text arrives as Base64 of CP1250 bytes and is decoded,
                                    // then encoded again as Base64 of UTF-8, so a Czech letter
                                    // that takes one byte in CP1250 takes two bytes after the
                                    // conversion.
                                    String textWin = new String(Base64.getDecoder().decode(sendMailRequest.getText().getBytes()), "CP1250");
                                    String textUtf = new String(Base64.getEncoder().encode(textWin.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                                    sendMailRequest.setText(textUtf);
                                    // zařazení zprávy do fronty k odeslání
                                    ResponseEntity<Map<String, Object>> sendMailAsyncResponse = addMessageToQueue(aisInfoDto, sendMailRequest, clickboxService);
                                    // Queued means the queue service answered 2xx; any error field
                                    // in the answer body is written back to the Medicus row with
                                    // the time and id whatever the status.
                                    queued = sendMailAsyncResponse.getStatusCode().is2xxSuccessful();
                                    // update
                                    Map<String, Object> respBody = sendMailAsyncResponse.getBody();
                                    Map<String, Object> sendObjects = new HashMap<>();
                                    if (nonNull(respBody)) {
                                        sendObjects.put("error", respBody.get("error"));
                                    }
                                    sendObjects.put("date", LocalDateTime.now());
                                    sendObjects.put("id", medinetOutDto.getId());
                                    // update zprávy podle id
                                    medicusConnector.updateMedinetOut(Collections.singletonList(sendObjects));
                                } catch (UnsupportedEncodingException e) {
                                    logger.error("MedinetOut - Chyba v databázi: " + aisInfoDto.getAisUrl());
                                    e.printStackTrace();
                                }
                            }
                            // Once the message is queued, the attachment data is cleared in the
                            // Medicus DB; otherwise it stays there and the temporary files go.
                            if (nonNull(sendMailRequest.getAttachments())) {
                                for (AttachmentsRequest attachmentsRequest : sendMailRequest.getAttachments()) {
                                    // smazání dat přílohy v Medicus DB
                                    if (!queued) {
                                        FileUtils.deleteQuietly(new File(attachmentsRequest.getFilepath()));
                                    } else if (!medicusConnector.updateMedinetOutAttachment(attachmentsRequest.getFileid())) {
                                        logger.error("MedinetOut - Nelze smazat data přílohy. ID souboru: "+attachmentsRequest.getFileid());
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // příchozí zpráva - stažení příloh a předání do Medicus DB
                    Collection<MedinetInDto> medinetInDtos = new ArrayList<>();
                    // Incoming mode: the message becomes one entry with reference, transaction,
                    // sender, subject, plain text and attachments, wrapped as {"inbox": [entry]}
                    // in a MedinetIn row.
                    Map<String, Object> newMessage = new HashMap<>();
                    // 'decrypt Metadata'
                    MetaDataDto metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());

                    newMessage.put("reference", inbox.getReference());
                    newMessage.put("transaction", inbox.getTransaction());
                    newMessage.put("from", inbox.getSender());
                    newMessage.put("subject", metaData.getSubject());
                    // převod HTML->TXT
                    Document document = Jsoup.parse(isNull(metaData.getBodyHTMLEditor())? "": metaData.getBodyHTMLEditor());
                    String plainText = new HtmlToPlainText().getPlainText(document);
                    // encode Base64 UTF-8
                    newMessage.put("text", new String(Base64.getEncoder().encode(plainText.getBytes(StandardCharsets.UTF_8))));

                    // Unlike the non-Medicus path, attachments are kept in a folder named by the
                    // reference under the inbox folder, whose paths are passed to the Medicus
                    // database.
                    final Path storagePath = Paths.get(inboxPath.toString(), inbox.getReference());
                    if (Files.notExists(storagePath)) {
                        Files.createDirectory(storagePath);
                    }
                    final List<Map<String, String>> attachmentList = new ArrayList<>();
                    if (Files.exists(storagePath)) {
                        Map<String, List<Map<String, Path>>> files = clickboxRestApiService.downloadFilesFromMessage(storagePath, user, secureMailModel);
                        final List<String> dastaReportTypes = new ArrayList<>();
                        AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("DASTA"));
                        // Each attachment map gets its absolute path and a type: the DASTA report
                        // type or "MESSAGE"; DASTA files also get the patient's name and, when
                        // present, the trimmed SSN.
                        files.forEach((reference, attachments) -> attachments.forEach(attachment -> attachment.forEach((attachmentReference, filePath) -> {
                            Map<String, String> oneFileMap = new HashMap<>();
                            oneFileMap.put("filepath", filePath.toAbsolutePath().toString());
                            Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, inbox.getDate());
                            if (nonNull(dasta)) {
                                isDasta.getAndSet(true);
                                dastaReportTypes.add(dasta.getReportType());
                                oneFileMap.put("filetype", dasta.getReportType());
                                // The name is built as "Last First, Prefix, Suffix"; the first
                                // name is added only after a non-empty last name, so last "A",
                                // first "B", prefix "C" gives "A B, C", while an empty last name
                                // drops the first name.
                                String patientName = "";
                                if (nonNull(dasta.getPatientLastName())) {
                                    patientName = dasta.getPatientLastName().trim();
                                }
                                if (nonNull(dasta.getPatientFirstName()) && !patientName.isEmpty()) {
                                    patientName = patientName.concat(" ").concat(dasta.getPatientFirstName().trim());
                                }
                                if (nonNull(dasta.getPatientPrefix()) && !dasta.getPatientPrefix().trim().isEmpty()) {
                                    patientName = patientName.concat(", ").concat(dasta.getPatientPrefix());
                                }
                                if (nonNull(dasta.getPatientSuffix()) && !dasta.getPatientSuffix().trim().isEmpty()) {
                                    patientName = patientName.concat(", ").concat(dasta.getPatientSuffix());
                                }
                                oneFileMap.put("patient_name", patientName.trim());
                                if (nonNull(dasta.getPatientSsn())) {
                                    oneFileMap.put("patient_ssn", dasta.getPatientSsn().trim());
                                }
                            } else {
                                oneFileMap.put("filetype", "MESSAGE");
                            }
                            attachmentList.add(oneFileMap);
                        })));
                        // všem přílohám se nastaví typ první DASTy
                        if (!dastaReportTypes.isEmpty()) {
                            // Once any attachment is DASTA, every attachment of the message,
                            // including those marked "MESSAGE", takes the type of the first DASTA
                            // file found.
                            attachmentList.forEach(m -> m.put("filetype", dastaReportTypes.get(0)));
                        }
                        inbox.setDasta(isDasta.get());
                        newMessage.put("attachments", attachmentList);
                    } else {
                        logger.error("MedinetIn - adresář pro INBOX neexistuje");
                    }
                    newMessagesList.add(newMessage);
                    MedinetInDto medinetInDto = new MedinetInDto();
                    // newMessagesList is created per call and holds only this message here.
                    medinetInDto.setDatacb(gson.toJson(Collections.singletonMap("inbox", newMessagesList)));
                    // These lookups use the instance RepositoryBase built in the constructor, not
                    // the one from aisInfoDto; an unknown sender or receiver simply leaves that
                    // cgm number unset.
                    List<Participants> participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                    if (participants.size() > 0) {
                        medinetInDto.setCgmnumberSender(participants.get(0).getCgmnumber());
                    }
                    participants = repositoryBase.getParticipantsByEmail(inbox.getReceiver(), institution.isTest());
                    if (participants.size() > 0) {
                        medinetInDto.setCgmnumberReceiver(participants.get(0).getCgmnumber());
                    }
                    medinetInDto.setSender(inbox.getSender());
                    medinetInDto.setReceiver(inbox.getReceiver());
                    medinetInDto.setDate(inbox.getDate());
                    // The row with sender, receiver and date, together with the attachment list,
                    // is written to Medicus, and only then is the inbox row saved locally.
                    medinetInDtos.add(medinetInDto);
                    // předání zprávy a příloh do Medicus DB
                    medicusConnector.setMedinetIn(medinetInDtos, attachmentList);
                    // save MetaData lokálně tabulka INBOX, once the message is in the Medicus DB
                    aisInfoDto.getRepositoryBase().addToInbox(inbox);
                    // The reference folder is removed only if it holds nothing, so downloaded
                    // attachments stay on disk for the Medicus side.
                    if (isDirEmpty(storagePath)) {
                        FileUtils.deleteDirectory(storagePath.toFile());
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in either mode ends here, so one bad step stops the rest of the batch
            // in outgoing mode and leaves the inbox row unsaved in incoming mode.
            logger.error("Medicus - chyba v databázi: " + aisInfoDto.getAisUrl());
            e.printStackTrace();
        }
    }

    /**
     * Pomocná metoda pro volání clickboxService.
     *
     * @param aisInfoDto Request info
     * @param sendMailRequest požadavek
     * @param clickboxService  clickbox service
     */
    protected ResponseEntity addMessageToQueue(AisInfoDto aisInfoDto, SendMailRequest sendMailRequest, ClickboxService clickboxService) {
        // The AIS type and URL headers identify the target system to the queue service, and the
        // body is marked as JSON.
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("X-CGM-AISTYPE", aisInfoDto.getAisType());
        httpHeaders.set("X-CGM-AISURL", aisInfoDto.getAisUrl());
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        // The third argument is passed as null, and the data source comes from aisInfoDto so the
        // message is queued in that AIS's database.
        return clickboxService.addMessageToQueue(httpHeaders, sendMailRequest, null, aisInfoDto.getDataSource());
    }
}
