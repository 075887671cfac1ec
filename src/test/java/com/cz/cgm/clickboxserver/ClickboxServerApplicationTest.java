/*
 * Boots the full Spring context on the shared test server root and checks that app.version
 * resolved to a non-blank value with no '@' left in it.
 */
package com.cz.cgm.clickboxserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ClickboxServerApplicationTest {

    static final Path ROOT = TestRoot.ROOT;

    @Value("${app.version}")
    private String version;

    @Test
    void startsWithItsOwnConfiguration() {
        assertThat(version).isNotBlank().doesNotContain("@");
    }
}
