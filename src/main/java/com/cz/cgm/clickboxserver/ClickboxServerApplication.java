package com.cz.cgm.clickboxserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Start class. Data sources come from core.ServletLookup, so Spring's own DataSource is left out;
 * scheduling is on so that ClickboxScheduler runs.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
public class ClickboxServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ClickboxServerApplication.class, args);
    }
}
