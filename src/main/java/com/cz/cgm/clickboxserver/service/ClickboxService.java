package com.cz.cgm.clickboxserver.service;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxserver.core.ServletLookup;

import java.net.URI;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Institution sessions, the mail queue, mailboxes, registration and configuration of the
 * institutions, for the controller, the scheduler and the services. A new instance is made for
 * each use; loggedUsers is the caller's shared map of sessions by institution UID.
 */
public class ClickboxService {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxService.class);

    private final ShellService shellService;
    private final boolean isTestServer;
    private final String proxy;
    private final String centralServer;
    private final Map<String, LoggedUserDto> loggedUsers;
    private final InstitutionService institutionService;
    private final LifeSdkService lifeSdkService;
    private final LifeSdkProperties lifeSdkProperties;
    private final ClickboxRestApiService clickboxRestApiService;

    public ClickboxService(ShellService shellService, boolean isTestServer, String proxy, String centralServer,
                           Map<String, LoggedUserDto> loggedUsers) {
        this.shellService = shellService;
        this.isTestServer = isTestServer;
        this.proxy = proxy;
        this.centralServer = centralServer;
        this.loggedUsers = loggedUsers;
        this.institutionService = new InstitutionService(shellService);
        this.lifeSdkService = new LifeSdkService(shellService);
        this.lifeSdkProperties = new LifeSdkProperties(isTestServer);
        this.clickboxRestApiService = new ClickboxRestApiService(shellService, isTestServer, centralServer, createRestTemplate(proxy));
    }

    /**
     * RestTemplate on Apache HttpClient with 10 s to connect and 15 s between packets, through the
     * proxy when one is given ("" = direct). The default error handler stays: 4xx and 5xx throw.
     */
    public static RestTemplate createRestTemplate(String proxy) {
        try {
            RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(15000);
            if (Objects.nonNull(proxy) && !proxy.isEmpty()) {
                URI uri = new URI(proxy);
                requestConfig.setProxy(new HttpHost(uri.getHost(), uri.getPort()));
            }
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setHttpClient(HttpClients.custom().setDefaultRequestConfig(requestConfig.build()).useSystemProperties().build());
            return new RestTemplate(requestFactory);
        } catch (Exception e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Data source of the AIS named by the request headers X-CGM-AISURL and X-CGM-AISTYPE.
     */
    public static DataSource getDataSource(HttpServletRequest request) {
        return getDataSource(request.getHeader("X-CGM-AISURL"), request.getHeader("X-CGM-AISTYPE"));
    }

    /**
     * Data source of the AIS; a missing value (null, "" or the text "null") means the AIS entry
     * without URL. Null when there is none.
     */
    public static DataSource getDataSource(String aisUrl, String aisType) {
        ServletLookup servletLookup = new ServletLookup();
        try {
            servletLookup.init();
            return servletLookup.getDataSourceFromUrlType(Objects.isNull(aisUrl) || aisUrl.equals("null") ? "" : aisUrl,
                    Objects.isNull(aisType) || aisType.equals("null") ? "" : aisType);
        } catch (SQLException e) {
            logger.error(e.getMessage());
            return null;
        } finally {
            servletLookup.destroy();
        }
    }
}
