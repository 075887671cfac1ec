// Stand-in for the companion library's RestApiOperation: the description of one REST call.
package com.cz.cgm.clickboxapi.restapi.util;

import lombok.Getter;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.Collections;
import java.util.Map;

public class RestApiOperation<R> {

    @Getter
    private final HttpMethod httpMethod;
    @Getter
    private final String url;
    @Getter
    private final Class<R> responseType;
    private final Map<String, String> requestParams;
    /**
     * In this stub pathVariables is always the empty map, and the builder has no way to set it.
     */
    @Getter
    private final Map<String, ?> pathVariables = Collections.emptyMap();

    private RestApiOperation(Builder<R> builder) {
        this.httpMethod = builder.httpMethod;
        this.url = builder.url;
        this.responseType = builder.responseType;
        this.requestParams = builder.requestParams;
    }

    public static Builder<Object> builder() {
        return new Builder<>();
    }

    /** The request parameters as query parameters (values not encoded). */
    public MultiValueMap<String, String> requestParamsAsMultiValueMap() {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (requestParams != null) requestParams.forEach(params::add);
        return params;
    }

    /** responseType(Class&lt;T&gt;) turns the builder into a Builder&lt;T&gt;. */
    public static class Builder<R> {
        private HttpMethod httpMethod;
        private String url;
        private Class<R> responseType;
        private Map<String, String> requestParams;

        public Builder<R> httpMethod(HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder<R> url(String url) {
            this.url = url;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> Builder<T> responseType(Class<T> responseType) {
            Builder<T> builder = (Builder<T>) this;
            builder.responseType = responseType;
            return builder;
        }

        public Builder<R> requestParams(Map<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        public RestApiOperation<R> build() {
            return new RestApiOperation<>(this);
        }
    }
}
