// Stand-in for the companion library's client of the Clickbox mail API. The API's side is the folder
// store (StubStore: accounts, sessions/, mail/, notifications/); relay mode uses the same store.
package com.cz.cgm.clickboxapi.api;

import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.common.util.StubStore;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailPage;
import com.google.gson.JsonParser;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.cz.cgm.clickboxapi.common.util.StubStore.unchecked;

public class ClickboxRestApiService {

    private static final long SESSION_MILLIS = 30 * 60 * 1000;

    private final boolean test;

    /** A mail as stored in mail/&lt;reference&gt;.json; its encrypted attachments lie in mail/&lt;reference&gt;/&lt;fileid&gt;. */
    @Data
    static class Mail {
        private SecureMailDto secureMail;
        private String senderUid;
        private String receiverUid;
        /** The session key sealed for the sender and for the receiver, by UID. */
        private Map<String, String> sessionKeys = new HashMap<>();
        /** Set when the receiver first downloads the mail. */
        private String readDate;
    }

    /** A login session, sessions/&lt;JSESSIONID&gt;.json. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class Session {
        private String uid;
        private long expires;
    }

    public ClickboxRestApiService(ShellService shellService, boolean isTestServer, String centralServer, RestTemplate restTemplate) {
        this.test = isTestServer;
    }

    /** The mail domains of the registered accounts; as a liveness probe it throws when the store cannot be reached. */
    public List<String> getDomainNames() {
        StubStore.ping();
        return accounts().stream().map(a -> a.getEmail().substring(a.getEmail().indexOf('@') + 1)).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * Checks the Life JWT (ES256 signature by the institution's credential key, exp) and opens a
     * session: Set-Cookie "JSESSIONID=..; Expires=..; Path=/" and a certificate text of the account.
     * A bad or expired token gives 401, an inactive account 403.
     */
    public ResponseEntity<LoginModel> loginLifeUser(String jwtToken) {
        String[] parts = jwtToken.split("\\.");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        String uid = JsonParser.parseString(new String(b64.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject().get("sub").getAsString();
        StubStore.Institution account = StubStore.institution(uid);
        if (account == null || Converters.getJwtExpiryEpochMilis(jwtToken) < System.currentTimeMillis()
                || !VxCrypto.verify(VxCrypto.createECPublicKey(Base64.getDecoder().decode(account.getCredentialPublicKey()), "X.509"),
                (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8), b64.decode(parts[2]))) {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }
        if (!account.isActive()) return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        Session session = new Session(uid, System.currentTimeMillis() + SESSION_MILLIS);
        StubStore.write(session, "sessions", id + ".json");
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(session.getExpires()).atZone(ZoneOffset.UTC));
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, "JSESSIONID=" + id + "; Expires=" + expires + "; Path=/")
                .body(new LoginModel("CN=" + uid + ", EMAILADDRESS=" + account.getEmail() + ", PUBLICKEY=" + account.getCredentialPublicKey()));
    }

    /**
     * Stores the mail under the client's reference: metadata and attachments encrypted, the session
     * key sealed for receiver and sender. An unknown receiver address gives 404.
     */
    public ResponseEntity<?> sendMail(SendMailRequest request, LoggedUserDto user) {
        StubStore.Institution sender = account(user.getJSessionId());
        StubStore.Institution receiver = accounts().stream().filter(a -> a.getEmail().equalsIgnoreCase(request.getReceiver())).findFirst().orElse(null);
        if (receiver == null) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Unknown receiver " + request.getReceiver()), HttpStatus.NOT_FOUND);
        }
        Base64.Encoder b64 = Base64.getEncoder();
        MetaDataDto meta = new MetaDataDto();
        meta.setTo(Collections.singletonList(request.getReceiver()));
        meta.setSubject(request.getSubject());
        meta.setBodyHTMLEditor(request.getText());
        if (request.getAttachments() != null) {
            request.getAttachments().forEach(attachment -> {
                byte[] key = VxCrypto.randomBytes(32);
                Path file = Paths.get(attachment.getFilepath());
                byte[] data = unchecked(() -> Files.readAllBytes(file));
                StubStore.writeBytes(VxCrypto.aes(Cipher.ENCRYPT_MODE, key, data), "mail", request.getReference(), attachment.getFileid());
                String name = attachment.getFilename() != null ? attachment.getFilename() : file.getFileName().toString();
                meta.getAttachments().add(new MetaDataDto.Attachment(attachment.getFileid(), name, b64.encodeToString(key)));
            });
        }
        byte[] sessionKey = VxCrypto.randomBytes(32);
        SecureMailDto secureMail = new SecureMailDto();
        secureMail.setReference(request.getReference());
        secureMail.setTransaction(request.getTransaction());
        secureMail.setSenderMail(sender.getEmail());
        secureMail.setMetaData(b64.encodeToString(VxCrypto.aes(Cipher.ENCRYPT_MODE, sessionKey, unchecked(() -> StubStore.JSON.writeValueAsBytes(meta)))));
        secureMail.setSendOn(ZonedDateTime.now(ZoneOffset.UTC).toString());
        secureMail.setServiceType(Objects.toString(request.getType(), ""));
        Mail mail = new Mail();
        mail.setSecureMail(secureMail);
        mail.setSenderUid(sender.getUid());
        mail.setReceiverUid(receiver.getUid());
        Stream.of(sender, receiver).forEach(account -> mail.getSessionKeys().put(account.getUid(),
                VxCrypto.seal(VxCrypto.createECPublicKey(Base64.getDecoder().decode(account.getPublicKey()), "X.509"), sessionKey)));
        StubStore.write(mail, "mail", request.getReference() + ".json");
        return ResponseEntity.ok(Collections.singletonMap("reference", request.getReference()));
    }

    /** One page (offset/limit) of the session's INBOX or OUTBOX, newest first, sent at or after fromUtc. */
    public SecureMailPage getMailsFromBox(String jSessionId, String box, LocalDateTime fromUtc, int startAt, int maxResults) {
        String uid = account(jSessionId).getUid();
        return new SecureMailPage(box(uid, box)
                .filter(mail -> !LocalDateTime.ofInstant(sendOn(mail), ZoneOffset.UTC).isBefore(fromUtc))
                .sorted(Comparator.comparing(ClickboxRestApiService::sendOn).reversed())
                .skip(startAt).limit(maxResults)
                .map(mail -> new SecureMailModel(mail.getSecureMail(), new SecureMailModel.SessionKey(mail.getSessionKeys().get(uid))))
                .collect(Collectors.toList()));
    }

    public int getMailCount(String jSessionId, String box) {
        return (int) box(account(jSessionId).getUid(), box).count();
    }

    /** Opens the session key with the private key and decrypts the metadata. */
    public MetaDataDto decryptMail(String cryptedSessionKey, String metaData, PrivateKey privateKey) {
        byte[] sessionKey = VxCrypto.open(privateKey, cryptedSessionKey);
        byte[] json = VxCrypto.aes(Cipher.DECRYPT_MODE, sessionKey, Base64.getDecoder().decode(metaData));
        return unchecked(() -> StubStore.JSON.readValue(json, MetaDataDto.class));
    }

    /** Writes the decrypted attachments to targetDir under their names; the receiver's download marks the mail read. */
    public Map<String, List<Map<String, Path>>> downloadFilesFromMessage(Path targetDir, LoggedUserDto user, SecureMailModel secureMailModel) {
        MetaDataDto meta = decryptMail(secureMailModel.getSessionKey().getCryptedSessionKey(), secureMailModel.getSecureMail().getMetaData(), user.getPrivateKey());
        return download(targetDir, user, secureMailModel.getSecureMail().getReference(), meta, true);
    }

    public Map<String, List<Map<String, Path>>> downloadFilesFromOutboxMessage(Path targetDir, LoggedUserDto user, SecureMailDto mail, MetaDataDto meta) {
        return download(targetDir, user, mail.getReference(), meta, false);
    }

    /** Read dates of the session's mails; references is the joined fragment "r1&amp;reference=r2...". */
    public MailUserMappingDto[] getMailStatus(String jSessionId, String references) {
        String uid = account(jSessionId).getUid();
        return Arrays.stream(references.split("&reference=")).map(reference -> StubStore.read(Mail.class, "mail", reference + ".json"))
                .filter(mail -> mail != null && mail.getSessionKeys().containsKey(uid))
                .map(mail -> new MailUserMappingDto(mail.getSecureMail().getReference(), mail.getReadDate()))
                .toArray(MailUserMappingDto[]::new);
    }

    public ClickboxPropertyDto[] getClickboxProperties(String jSessionId) {
        return properties(account(jSessionId));
    }

    /** Replaces the account's properties; new ones (id 0) get the next ids. */
    public ResponseEntity<String> updateClickboxProperties(List<ClickboxPropertyDto> properties, String jSessionId, String language) {
        StubStore.Institution account = account(jSessionId);
        int next = properties.stream().mapToInt(ClickboxPropertyDto::getId).max().orElse(0);
        for (ClickboxPropertyDto property : properties) {
            if (property.getId() == 0) property.setId(++next);
        }
        account.setProperties(new ArrayList<>(properties));
        StubStore.save(account);
        return ResponseEntity.ok("{}");
    }

    /** The properties of every registered account, cgmNumber filled. */
    public ClickboxPropertyDto[] getAllClickboxProperties() {
        return accounts().stream().flatMap(account -> Arrays.stream(properties(account))).toArray(ClickboxPropertyDto[]::new);
    }

    /** Stores a new activation id and link on the account and records the link as an e-mail to its address (notifications/). */
    public String createActivationLink(String jSessionId) {
        StubStore.Institution account = account(jSessionId);
        String id = UUID.randomUUID().toString();
        account.setActivationId(id);
        account.setActivationLink((test ? "https://clickbox.dev.example" : "https://clickbox.example") + "/activation/" + id);
        StubStore.save(account);
        StubStore.write(Map.of("to", account.getEmail(), "subject", "Clickbox activation", "text", account.getActivationLink(),
                "sentOn", ZonedDateTime.now(ZoneOffset.UTC).toString()), "notifications", id + ".json");
        return account.getActivationLink();
    }

    /** Sets the account's active flag; an inactive account cannot log in. */
    public ResponseEntity<String> changeAccountStatus(String jSessionId, boolean active) {
        StubStore.Institution account = account(jSessionId);
        account.setActive(active);
        StubStore.save(account);
        return ResponseEntity.ok("{\"active\":" + active + "}");
    }

    private Map<String, List<Map<String, Path>>> download(Path targetDir, LoggedUserDto user, String reference, MetaDataDto meta, boolean markRead) {
        String uid = account(user.getJSessionId()).getUid();
        Mail mail = StubStore.read(Mail.class, "mail", reference + ".json");
        if (mail == null || !mail.getSessionKeys().containsKey(uid)) throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "Unknown mail " + reference);
        List<Map<String, Path>> files = new ArrayList<>();
        meta.getAttachments().forEach(attachment -> {
            byte[] data = VxCrypto.aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(attachment.getKey()), StubStore.readBytes("mail", reference, attachment.getReference()));
            Path file = targetDir.resolve(attachment.getName());
            unchecked(() -> Files.write(file, data));
            files.add(Collections.singletonMap(attachment.getReference(), file));
        });
        if (markRead && uid.equals(mail.getReceiverUid()) && mail.getReadDate() == null) {
            mail.setReadDate(ZonedDateTime.now(ZoneOffset.UTC).toString());
            StubStore.write(mail, "mail", reference + ".json");
        }
        return Collections.singletonMap(reference, files);
    }

    /** The account of a valid session; otherwise 401 as RestTemplate would throw it. */
    private static StubStore.Institution account(String jSessionId) {
        Session session = jSessionId == null ? null : StubStore.read(Session.class, "sessions", jSessionId + ".json");
        if (session == null || session.getExpires() < System.currentTimeMillis()) {
            throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "No valid session");
        }
        return StubStore.institution(session.getUid());
    }

    private static List<StubStore.Institution> accounts() {
        return StubStore.list(StubStore.Institution.class, "institutions");
    }

    private static Stream<Mail> box(String uid, String box) {
        boolean inbox = EmailBox.valueOf(box) == EmailBox.INBOX;
        return StubStore.list(Mail.class, "mail").stream().filter(mail -> uid.equals(inbox ? mail.getReceiverUid() : mail.getSenderUid()));
    }

    private static Instant sendOn(Mail mail) {
        return Instant.parse(mail.getSecureMail().getSendOn());
    }

    /** The account's properties with cgmNumber set to the value of its "cgmnumber" property ("" when it has none). */
    private static ClickboxPropertyDto[] properties(StubStore.Institution account) {
        String cgmNumber = account.getProperties().stream().filter(p -> "cgmnumber".equalsIgnoreCase(p.getProperty()))
                .map(ClickboxPropertyDto::getValue).findFirst().orElse("");
        account.getProperties().forEach(p -> p.setCgmNumber(cgmNumber));
        return account.getProperties().toArray(new ClickboxPropertyDto[0]);
    }
}
