/*
 * Mutable holder, through Lombok getters and setters, for an id and four directory path strings.
 */
package com.cz.cgm.clickboxserver.common.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigDirectories {
    private String id;
    private String inbox;
    private String outbox;
    private String archive;
    private String error;
}
