package com.cz.cgm.clickboxserver.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import stubs.StandInServer;

/**
 * A satellite (this test's application) whose host file points ereceptServerUrl at a central
 * server (needClientAuth=1), a second instance of the program in a child JVM with a root of its
 * own; both share the stand-in store and the database. One instance for all tests: made before
 * Spring starts, it starts the central server and sets ereceptServerUrl before the controller reads it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CentralServerTest {

    static final Path ROOT = TestRoot.ROOT;
    static Path centralRoot;
    static Process central;
    static HttpServer standIns;
    /**
     * centralRoot, central and standIns are assigned inside startCentral; because static
     * initializers run in textual order, they must stay declared above this line without
     * initializers of their own.
     */
    static final String CENTRAL = startCentral();

    @MockBean
    ClickboxScheduler timer;

    @Autowired
    TestRestTemplate rest;

    HttpServer target;
    Map<String, Object> a;
    Map<String, Object> b;

    final RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource("", ""));

    static String startCentral() {
        try {
            int port;
            // Binds port 0 to learn a free port and closes the socket so the child can bind it;
            // the port is free only as of that moment.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Created beside the test root, under the same parent directory.
            centralRoot = Files.createTempDirectory(ROOT.getParent(), "central");
            // Only bin, which holds the host file, is copied into the central root.
            FileUtils.copyDirectory(ROOT.resolve("bin").toFile(), centralRoot.resolve("bin").toFile());
            // The replacement matches the literal attribute text, so the host file must contain it
            // exactly as written here for client auth to be switched on.
            setHostValue(centralRoot, "needClientAuth\" value=\"0\"", "needClientAuth\" value=\"1\"");
            // ARES of its own: the stand-in process on the fixed port may be another test's
            standIns = StandInServer.start(0);
            setHostValue(centralRoot, "127.0.0.1:" + StandInServer.PORT, "127.0.0.1:" + standIns.getAddress().getPort());
            // The child runs on the same classpath and shares stubs.store, but it gets its own
            // server path and port; its output goes to central.log in its root.
            central = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-opens", "java.base/java.time=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                    "-Dclickbox.serverPath=" + centralRoot, "-Dstubs.store=" + System.getProperty("stubs.store"),
                    "com.cz.cgm.clickboxserver.ClickboxServerApplication", "--server.port=" + port)
                    .redirectErrorStream(true).redirectOutput(centralRoot.resolve("central.log").toFile()).start();
            String url = "http://127.0.0.1:" + port;
            HttpHeaders json = new HttpHeaders();
            json.setContentType(MediaType.APPLICATION_JSON);
            // Polls up to 240 times at 500 ms, about two minutes, until central-alive answers
            // without an exception; if it never answers, the method goes on anyway.
            for (int i = 0; i < 240; i++) {
                try {
                    new RestTemplate().postForEntity(url + "/clickbox/central-alive", new HttpEntity<>(json), String.class);
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(500);
                }
            }
            // Only the satellite's root gets the central URL, and the replacement matches only
            // while ereceptServerUrl is empty there.
            setHostValue(ROOT, "ereceptServerUrl\" value=\"\"", "ereceptServerUrl\" value=\"" + url + "\"");
            return url;
        } catch (IOException e) {
            // Wrapped because a static field initializer cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces every occurrence in the root's host file; when nothing matches, the file is written
     * back unchanged.
     */
    static void setHostValue(Path root, String from, String to) throws IOException {
        Path hostFile = root.resolve("bin/core/cgm.servercore.exe.config");
        Files.writeString(hostFile, Files.readString(hostFile).replace(from, to));
    }

    @BeforeAll
    void institutionsAndTarget() throws IOException {
        // Sets [timer] clickbox to 1 in the satellite's Clickbox config before the institutions
        // are registered.
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "timer", "clickbox", "1");
        a = TestRoot.register(rest, "100100");
        b = TestRoot.register(rest, "200200");
        // answers what it got as JSON; Gson writes '=' as \u003d, so the relay's JSON is shorter
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI());
            answer.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            answer.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Path /missing answers 404 with the same echo body, so tests can see how the relays
            // pass on error statuses and bodies.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? HttpStatus.NOT_FOUND.value() : HttpStatus.OK.value(), bytes.length);
            exchange.getResponseBody().write(bytes);
            // The fixed length sent with the headers lets the client read the body to its end.
            exchange.close();
        });
        target.start();
    }

    @AfterAll
    void stop() throws InterruptedException {
        target.stop(0);
        standIns.stop(0);
        // waitFor after destroy makes sure the child has exited before the class finishes.
        central.destroy();
        central.waitFor();
    }

    @Test
    void institutionIsRegisteredThroughCentralServerAndStoredHere() {
        String uid = (String) a.get("vxinstitutionuid");
        // The institution's config file exists in the central root as well as in the satellite's
        // own config folder.
        assertThat(centralRoot.resolve("data/clickbox/config/" + uid + ".config")).exists();
        assertThat(Config.getClickboxConfigPath().resolveSibling(uid + ".config")).exists();
        assertThat(Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid)).isNotEmpty();
        assertThat(repositoryBase.getInstitutionByUID(uid)).singleElement()
                .satisfies(institution -> assertThat(institution.getInstitutionkey()).isEqualTo(a.get("institutionkey")));
    }

    @Test
    void schedulerLogsInThroughCentralServerAndSendsQueuedMail() {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("vxinstitutionuid", a.get("vxinstitutionuid"));
        mail.put("institutionkey", a.get("institutionkey"));
        mail.put("sender", a.get("email"));
        mail.put("receiver", b.get("email"));
        mail.put("subject", "Zpráva");
        // The mail text is sent as Base64-encoded HTML.
        mail.put("text", Base64.getEncoder().encodeToString("<p>Dobrý den</p>".getBytes(StandardCharsets.UTF_8)));
        // The reference identifies the mail in b's inbox after the cycles.
        String reference = (String) rest.postForEntity("/mail-send", new HttpEntity<>(mail, TestRoot.headers()), Map.class).getBody().get("reference");

        // A new scheduler, not the mocked bean, so its loggedUsers and shells fields can be read
        // after the cycles.
        ClickboxScheduler scheduler = new ClickboxScheduler("1.0.0");
        for (int cycle = 0; cycle < 3; cycle++) {
            scheduler.run();
        }

        // sessions of both institutions, but no Life shell here: the central server logged them in
        assertThat(scheduler.loggedUsers).containsKeys((String) a.get("vxinstitutionuid"), (String) b.get("vxinstitutionuid"));
        assertThat(scheduler.shells).isEmpty();
        assertThat(repositoryBase.getInboxByReference((String) b.get("email"), reference)).hasSize(1);
    }

    @Test
    void aresXmlIsTheCentralServersAnswer() {
        // Fetched directly from the central server as the reference answer; the satellite's
        // /ares-xml must return identical text.
        String direct = new RestTemplate().getForObject(CENTRAL + "/clickbox/ares-xml?ico=12345678", String.class);
        assertThat(rest.getForEntity("/ares-xml?ico=12345678", String.class).getBody()).isEqualTo(direct).contains("Zdravotní středisko Modrá s.r.o.");
    }

    HttpHeaders forward(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-REQUEST", path.startsWith("http") ? path : "http://127.0.0.1:" + target.getAddress().getPort() + path);
        // The echo target reports this value back as its Authorization header, which the tests
        // compare.
        headers.set("X-CGM-AUTHORIZATION", "Bearer satellite");
        return headers;
    }

    @Test
    void centralRequestsReturnTheAnswerAndErrorStatus() {
        // read to its end: a length the relay would take over from the target's shorter answer fails here
        ResponseEntity<String> get = rest.exchange("/central-request", HttpMethod.GET, new HttpEntity<>(forward("/echo?x=1")), String.class);
        assertThat(get.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get.getBody()).contains("\"request\":\"GET /echo?x=1\"", "\"authorization\":\"Bearer satellite\"");

        HttpHeaders post = forward("/echo");
        post.setContentType(MediaType.APPLICATION_JSON);
        // The target must receive the JSON body {"text":"Dobrý den"} with its diacritics intact.
        assertThat(rest.postForEntity("/central-request", new HttpEntity<>(Map.of("text", "Dobrý den"), post), Map.class).getBody())
                .containsEntry("request", "POST /echo").containsEntry("body", "{\"text\":\"Dobrý den\"}");

        // The target's 404 and its echo body both pass through the relay.
        ResponseEntity<Map> missing = rest.exchange("/central-request", HttpMethod.GET, new HttpEntity<>(forward("/missing")), Map.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(missing.getBody()).containsEntry("request", "GET /missing");

        // Tomcat of the central server closes the connection after a 400
        HttpHeaders refused = forward(CENTRAL + "/clickbox/institution-register");
        refused.setContentType(MediaType.APPLICATION_JSON);
        // Relays to the central server's real register endpoint without an e-mail; the 400 status
        // and its error message must come back.
        ResponseEntity<Map> noEmail = rest.postForEntity("/central-request", new HttpEntity<>(Map.of("cgmnumber", "300300"), refused), Map.class);
        assertThat(noEmail.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(noEmail.getBody()).containsEntry("error", "Chybí e-mail instituce");
    }

    @Test
    void centralRequestFileForwardsTheUploadedFile() {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The named resource is sent as a file part, so the echoed multipart body carries filename
        // zprava.txt.
        form.add("uploadedFile", new ByteArrayResource("Dobrý den".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "zprava.txt";
            }
        });
        HttpHeaders headers = forward("/upload");
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        ResponseEntity<Map> upload = rest.postForEntity("/central-request-file", new HttpEntity<>(form, headers), Map.class);
        assertThat(upload.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(upload.getBody()).containsEntry("request", "POST /upload").containsEntry("authorization", "Bearer satellite");
        assertThat((String) upload.getBody().get("body")).contains("name=\"uploadedFile\"; filename=\"zprava.txt\"", "Dobrý den");

        // The same form, now aimed at /missing, checks that the file relay also passes a 404
        // through.
        headers.set("X-CGM-REQUEST", headers.getFirst("X-CGM-REQUEST").replace("/upload", "/missing"));
        assertThat(rest.postForEntity("/central-request-file", new HttpEntity<>(form, headers), Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
