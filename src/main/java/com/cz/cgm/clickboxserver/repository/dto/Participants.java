/*
 * Mutable participant record; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Participants {
    private long id;
    private String cgmnumber;
    private String email;
    private String zarizeni;
    private String pracoviste;
    private boolean test;
}
