package com.cz.cgm.clickboxserver.scheduler;

/**
 * Enum for ClickboxService, NCC or Grinder
 */
public enum ServiceTypes {

    CLICKBOX,
    NCC,
    GRINDER

}
