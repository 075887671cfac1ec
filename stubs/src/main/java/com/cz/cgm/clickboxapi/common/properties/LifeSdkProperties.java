// Stand-in for the companion library's LifeSdkProperties: the Life server URL of an environment
// (system properties stubs.lifeServer / stubs.lifeServer.test; the test URL contains "dev.").
package com.cz.cgm.clickboxapi.common.properties;

public class LifeSdkProperties {

    private final boolean test;

    public LifeSdkProperties(boolean isTestServer) {
        this.test = isTestServer;
    }

    public String getLifeServer() {
        return test ? System.getProperty("stubs.lifeServer.test", "https://life.dev.example/")
                : System.getProperty("stubs.lifeServer", "https://life.example/");
    }
}
