package com.cz.cgm.clickboxserver.repository.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.cz.cgm.clickboxserver.TestRoot;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Path;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs on the database of the test root's AIS entry (clickbox, which .ci/run prepares); every row
 * carries a fresh UUID. The mail tests reach the other queries through the endpoints.
 */
class RepositoryBaseTest {

    static final Path ROOT = TestRoot.ROOT;

    /** The data source of the AIS entry of the host file, as the program gets it. */
    private final DataSource dataSource = ClickboxService.getDataSource("", "");
    private final RepositoryBase repositoryBase = new RepositoryBase(dataSource);
    private final String ref = UUID.randomUUID().toString();

    @Test
    void nullTestFlagIsSettledAsTestAndOtherFlagsStay() {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.update("INSERT INTO clickbox.institutions (vxinstitutionuid) VALUES (?)", ref);
        Institutions production = new Institutions();
        production.setVxinstitutionuid(ref + "-production");
        repositoryBase.addToInstitutions(production);

        repositoryBase.updateInstitutionsNullTest();
        String sql = "SELECT test FROM clickbox.institutions WHERE vxinstitutionuid = ?";
        assertThat(jdbcTemplate.queryForObject(sql, Boolean.class, ref)).isTrue();
        assertThat(jdbcTemplate.queryForObject(sql, Boolean.class, ref + "-production")).isFalse();
    }
}
