/*
 * Forwards an incoming request to a remote server through RestTemplate and hands back the remote
 * answer. exchange and exchangeFile take the target URI from the X-CGM-REQUEST header and send
 * X-CGM-AUTHORIZATION on as Authorization. exchange sends JSON with a chosen set of headers, and
 * exchangeFile copies all headers and can add the uploaded file as a multipart part.
 * callCentralController replays the same path and query against a given base URL. Every successful
 * answer, and each caught 4xx or 5xx answer, passes through relay, and each call builds its own
 * RestTemplate from the proxy value read by this instance.
 */
package com.cz.cgm.clickboxserver.army;

import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Třída pro komunikaci se serverem Central.
 */
public class CentralServerExchange {

  /**
   * Read once when the instance is created, then passed to createRestTemplate on every call, so a
   * changed setting only reaches new instances.
   */
  private final String proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");

  private static final Logger logger = LoggerFactory.getLogger(CentralServerExchange.class);

  /**
   * Metoda provádí komunikaci se serverem Central.
   * @param headers HTTP hlavička přijatého požadavku.
   * @param body Tělo přijatého požadavku.
   * @param httpServletRequest HTTP metoda přijatého požadavku.
   * @param forcePut Zda je nastavena PUT metoda.
   * @return ResponseEntity
   */
  @SuppressWarnings("unchecked")
  public ResponseEntity exchange(HttpHeaders headers, Object body, HttpServletRequest httpServletRequest, boolean forcePut) {
    // Headers are built fresh here rather than copied, so only content type, app id,
    // authorization, language and cookies reach the remote server.
    HttpHeaders newheaders = new HttpHeaders();

    // The outgoing Content-Type is always JSON, whatever the incoming request declared.
    newheaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
    if (Objects.nonNull(headers.getFirst("clickbox-app-id")))
      newheaders.set("clickbox-app-id", headers.getFirst("clickbox-app-id"));

    // The caller's own Authorization header is not forwarded; only the value of
    // X-CGM-AUTHORIZATION is sent under that name.
    if (Objects.nonNull(headers.getFirst("X-CGM-AUTHORIZATION")))
      newheaders.set(HttpHeaders.AUTHORIZATION, headers.getFirst("X-CGM-AUTHORIZATION"));
    if (Objects.nonNull(headers.getFirst(HttpHeaders.ACCEPT_LANGUAGE)))
      newheaders.set(HttpHeaders.ACCEPT_LANGUAGE, headers.getFirst(HttpHeaders.ACCEPT_LANGUAGE));

    // get returns every value of the header and addAll keeps them all, so several Cookie lines
    // stay separate.
    List<String> cookie = headers.get(HttpHeaders.COOKIE);
    if (Objects.nonNull(cookie)) {
      newheaders.addAll(HttpHeaders.COOKIE, cookie);
    }

    List<String> cookieSet = headers.get(HttpHeaders.SET_COOKIE);
    if (Objects.nonNull(cookieSet)) {
      newheaders.addAll(HttpHeaders.SET_COOKIE, cookieSet);
    }

    // forcePut overrides the incoming method. requireNonNull throws NullPointerException when the
    // method name is unknown to HttpMethod or X-CGM-REQUEST is absent, and in both cases no
    // request is sent.
    @SuppressWarnings("rawtypes")
    RequestEntity<Object> requestEntity = new RequestEntity(body, newheaders,
            forcePut ? HttpMethod.PUT : Objects.requireNonNull(HttpMethod.resolve(httpServletRequest.getMethod())),
            URI.create(Objects.requireNonNull(headers.getFirst("X-CGM-REQUEST"))));

    RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);

    // The header names a Java class. "java.lang.String" keeps the body as raw text. Any other
    // loadable class reads it as Object through the message converters. An unknown name gives 500
    // before anything is sent.
    String x_cgm_response_type_header = headers.getFirst("X-CGM-RESPONSE-TYPE");

    try {
      if (Objects.isNull(x_cgm_response_type_header))
          return relay(restTemplate.exchange(requestEntity, Object.class));
      else {
        try {
          if (Class.forName(x_cgm_response_type_header).equals(String.class)) {
            return relay(restTemplate.exchange(requestEntity, String.class));
          }
          else
              return relay(restTemplate.exchange(requestEntity, Object.class));
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
          return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
      }
    }
    //Odchytává chybové odpovědi vzdáleného serveru.
    catch (HttpClientErrorException | HttpServerErrorException e) {
      // Remote 4xx and 5xx answers come back with their status, headers and body text instead of
      // an exception. Other failures, such as a refused connection, still propagate.
      return relay(new ResponseEntity(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode()));
    }
  }

  /**
   * Metoda provádí komunikaci se serverem Central s přílohou.
   * @param headers HTTP hlavička přijatého požadavku.
   * @param body Tělo přijatého požadavku.
   * @param httpServletRequest HTTP metoda přijatého požadavku.
   * @param file Soubor (příloha).
   * @param forcePut Zda je nastavena PUT metoda.
   * @return ResponseEntity
   */
  public ResponseEntity exchangeFile(HttpHeaders headers, Object body, HttpServletRequest httpServletRequest, MultipartFile file, boolean forcePut) {
    HttpHeaders newheaders = new HttpHeaders();
    // All incoming headers are copied. Host and Authorization are then removed so that the client
    // sets the target host and only X-CGM-AUTHORIZATION becomes Authorization.
    newheaders.putAll(headers);
    newheaders.remove(HttpHeaders.HOST);
    newheaders.remove(HttpHeaders.AUTHORIZATION);
    if (Objects.nonNull(headers.getFirst("X-CGM-AUTHORIZATION")))
      newheaders.add(HttpHeaders.AUTHORIZATION, headers.getFirst("X-CGM-AUTHORIZATION"));
    if (Objects.nonNull(headers.getFirst("clickbox-app-id")))
      newheaders.set("clickbox-app-id", headers.getFirst("clickbox-app-id"));

    RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);

    // Without a file, the body goes out as is and the answer is read as a Resource. forcePut is
    // ignored on this path.
    if (Objects.isNull(file)) {
      @SuppressWarnings("rawtypes")
      RequestEntity requestEntity = new RequestEntity(body, newheaders, HttpMethod.resolve(httpServletRequest.getMethod()),
          URI.create(Objects.requireNonNull(headers.getFirst("X-CGM-REQUEST"))));
      try {
        return relay(restTemplate.exchange(requestEntity, Resource.class));
      }
      //Odchytává chybové odpovědi vzdáleného serveru.
      catch (HttpClientErrorException | HttpServerErrorException e) {
        return relay(new ResponseEntity(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode()));
      }
    }

    // The part name follows the body: with body null the part is "uploadedFile", otherwise "file".
    // requireNonNull throws when the upload has no original filename.
    final MultiValueMap<String, String> fileHeaders = new LinkedMultiValueMap<>();
    final ContentDisposition contentDisposition = ContentDisposition
        .builder("form-data")
        .name(Objects.isNull(body) ? "uploadedFile" : "file")
        .filename(Objects.requireNonNull(file.getOriginalFilename()))
        .build();

    fileHeaders.add(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString());

    HttpEntity<byte[]> fileEntity = null;
    // If the upload's bytes cannot be read, the caller gets 500 and nothing is sent.
    try {
      fileEntity = new HttpEntity<>(file.getBytes(), fileHeaders);
    } catch (IOException e) {
      e.printStackTrace();
      return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    // Example: body null gives one part, uploadedFile. A body object gives two parts, file and
    // request, the second carrying the body.
    MultiValueMap<String, Object> reqBody = new LinkedMultiValueMap<>();
    if (Objects.isNull(body))
      reqBody.add("uploadedFile", fileEntity);
    else {
      reqBody.add("file", fileEntity);
      reqBody.add("request", body);
    }

    HttpEntity<MultiValueMap<String, Object>> requestEntityFile = new HttpEntity<MultiValueMap<String, Object>>(reqBody, newheaders);
    try {
      // Unlike the path without a file, this answer is read as text and forcePut is honoured.
      return relay(restTemplate.exchange(URI.create(Objects.requireNonNull(headers.getFirst("X-CGM-REQUEST"))),
              forcePut ? HttpMethod.PUT : Objects.requireNonNull(HttpMethod.resolve(httpServletRequest.getMethod())),
              requestEntityFile, String.class));
    }
    //Odchytává chybové odpovědi vzdáleného serveru.
    catch (HttpClientErrorException | HttpServerErrorException e) {
      return relay(new ResponseEntity(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode()));
    }
  }

  /**
   * Metoda volá controller ze serveru Central.
   * @param headers HTTP hlavička přijatého požadavku.
   * @param body Tělo přijatého požadavku.
   * @param httpServletRequest HTTP metoda přijatého požadavku.
   * @param centralServer URL adresa serveru Central.
   * @return ResponseEntity
   */
  public ResponseEntity<Object> callCentralController(HttpHeaders headers, Object body, HttpServletRequest httpServletRequest, String centralServer) {
    // All incoming headers go on unchanged except Host, which becomes the host of centralServer
    // without its port.
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.addAll(headers);
    httpHeaders.set(HttpHeaders.HOST, URI.create(centralServer).getHost());

    // Example: request URI /api/x with query a=1 becomes centralServer + "/api/x?a=1". normalize
    // then removes "." and ".." segments.
    String requestParams = Objects.nonNull(httpServletRequest.getQueryString()) ? "?" + httpServletRequest.getQueryString() : "";

    // This method has no catch, so a remote 4xx or 5xx reaches the caller as
    // HttpClientErrorException or HttpServerErrorException.
    @SuppressWarnings("rawtypes")
    RequestEntity requestEntity = new RequestEntity(body, httpHeaders,
            HttpMethod.resolve(httpServletRequest.getMethod()),
            URI.create(centralServer + httpServletRequest.getRequestURI() + requestParams).normalize());

    RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
    // an XML answer (/ares-xml) goes on as the central server's text
    Set<MediaType> produces = (Set<MediaType>) httpServletRequest.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
    // The attribute holds the produces types of the matched handler. When it is absent or lacks
    // text/xml, the answer is read as Object.
    Class<?> responseType = Objects.nonNull(produces) && produces.contains(MediaType.TEXT_XML) ? String.class : Object.class;
    return relay(restTemplate.exchange(requestEntity, responseType));
  }

  /**
   * The remote answer as this server passes it on, without the headers of the remote connection
   * (Content-Length, Transfer-Encoding, Connection): this server writes the body anew with its own.
   */
  private static ResponseEntity relay(ResponseEntity<?> response) {
    // Removal works on a copy, so the received response's headers are left as they were.
    HttpHeaders headers = new HttpHeaders();
    headers.putAll(response.getHeaders());
    headers.remove(HttpHeaders.CONTENT_LENGTH);
    headers.remove(HttpHeaders.TRANSFER_ENCODING);
    headers.remove(HttpHeaders.CONNECTION);
    // Status and body pass through unchanged; only the three headers are dropped.
    return new ResponseEntity(response.getBody(), headers, response.getStatusCode());
  }
}
