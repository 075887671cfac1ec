// Stand-in for the AIS eRepository (127.0.0.1:12377/erepository/erepository-1/WA): the SOAP service
// (PrepareMetadataForAdd, LoadFileMetadata, DeleteFile) and the REST service (PUT and GET /file) that
// erepository.service.SoapService and RestService call. Files are kept in the stand-in store
// (system property stubs.store) as erepository/files/<repository>/<file id>.<extension>.
package stubs;

import static java.net.HttpURLConnection.HTTP_BAD_METHOD;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class ERepositoryStandIn {

    private static final String BASE = "/erepository/erepository-1/WA";
    private static final String NAMESPACE = "http://cz.cgm.com/eRepository/contract";

    public static void register(HttpServer server) {
        server.createContext(BASE + "/soap", ERepositoryStandIn::soap);
        server.createContext(BASE + "/rest/file", ERepositoryStandIn::file);
    }

    private static void soap(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String operation = action.substring(action.lastIndexOf('/') + 1);
        String result;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            switch (operation) {
                case "PrepareMetadataForAdd":
                    result = prepareMetadataForAdd(text(request, "repository"), text(request, "FileExtension"));
                    break;
                case "LoadFileMetadata":
                    result = loadFileMetadata(text(request, "Repository"), text(request, "FileID"));
                    break;
                case "DeleteFile":
                    result = deleteFile(text(request, "Repository"), text(request, "FileID"));
                    break;
                default:
                    throw new IllegalArgumentException("unknown SOAPAction " + action);
            }
        } catch (Exception e) {
            answer(exchange, HTTP_INTERNAL_ERROR, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>"
                    + escape(e.getMessage()) + "</faultstring></s:Fault>"));
            return;
        }
        answer(exchange, HTTP_OK, "text/xml; charset=utf-8", envelope("<" + operation + "Response xmlns=\"" + NAMESPACE + "\">" + result
                + "</" + operation + "Response>"));
    }

    /** A new file id whose upload will land in this repository with this extension; the id is the metadata of the upload. */
    private static String prepareMetadataForAdd(String repository, String extension) throws IOException {
        if (repository == null || repository.isEmpty()) {
            throw new IllegalArgumentException("repository missing");
        }
        String fileId = UUID.randomUUID().toString();
        // what the upload naming this id stores: repository and extension, one a line
        Files.writeString(Files.createDirectories(folder("prepared")).resolve(fileId), repository + "\n" + (extension == null ? "" : extension));
        return "<PrepareMetadataForAddResult>" + fileId + "</PrepareMetadataForAddResult>";
    }

    private static String loadFileMetadata(String repository, String fileId) throws IOException {
        Path file = find(repository, fileId);
        if (file == null) {
            return "<LoadFileMetadataResult xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\"/>";
        }
        return "<LoadFileMetadataResult><FileID>" + escape(fileId) + "</FileID><FilePath>" + escape(file.toString())
                + "</FilePath><Repository>" + escape(repository) + "</Repository></LoadFileMetadataResult>";
    }

    private static String deleteFile(String repository, String fileId) throws IOException {
        Path file = find(repository, fileId);
        return "<DeleteFileResult>" + (file != null && Files.deleteIfExists(file)) + "</DeleteFileResult>";
    }

    /** PUT ?metadata=&lt;prepared file id&gt; stores the body; GET ?repo=&amp;file= answers the stored bytes. */
    private static void file(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("PUT".equals(exchange.getRequestMethod())) {
            String fileId = query.get("metadata");
            Path prepared = folder("prepared").resolve(String.valueOf(fileId));
            if (fileId == null || fileId.isEmpty() || !Files.isRegularFile(prepared)) {
                answer(exchange, HTTP_BAD_REQUEST, "text/plain", "no metadata prepared for " + fileId);
                return;
            }
            String[] repositoryAndExtension = Files.readString(prepared).split("\n", -1);
            Path file = Files.createDirectories(folder("files", repositoryAndExtension[0])).resolve(fileId + "." + repositoryAndExtension[1]);
            Files.write(file, body);
            Files.delete(prepared);
            answer(exchange, HTTP_OK, "application/xml", "<FileIdentifier><Repository>" + escape(repositoryAndExtension[0])
                    + "</Repository><FileID>" + fileId + "</FileID><FilePath>" + escape(file.toString()) + "</FilePath></FileIdentifier>");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            Path file = find(query.get("repo"), query.get("file"));
            if (file == null) {
                answer(exchange, HTTP_NOT_FOUND, "text/plain", "file " + query.get("file") + " not found");
                return;
            }
            byte[] content = Files.readAllBytes(file);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(HTTP_OK, content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } else {
            answer(exchange, HTTP_BAD_METHOD, "text/plain", exchange.getRequestMethod() + " not allowed");
        }
    }

    /** The stored file &lt;file id&gt;.&lt;extension&gt; of a repository, or null. */
    private static Path find(String repository, String fileId) throws IOException {
        if (repository == null || fileId == null || repository.isEmpty() || fileId.isEmpty() || !Files.isDirectory(folder("files", repository))) {
            return null;
        }
        try (Stream<Path> files = Files.list(folder("files", repository))) {
            return files.filter(file -> file.getFileName().toString().startsWith(fileId + ".")).findFirst().orElse(null);
        }
    }

    /** A folder of the eRepository in the stand-in store (system property stubs.store). */
    private static Path folder(String... parts) {
        return Paths.get(System.getProperty("stubs.store", Paths.get(System.getProperty("java.io.tmpdir"), "clickbox-stubs-store").toString()),
                "erepository").resolve(String.join("/", parts));
    }

    private static String text(Document document, String localName) {
        Node node = document.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
