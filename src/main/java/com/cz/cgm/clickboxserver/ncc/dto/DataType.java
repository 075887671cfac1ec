/*
 * Declares three data-type constants, with no fields or methods.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public enum DataType {
    CLICKBOX_CONTRACT,
    CLICKBOX_TARIF,
    CLICKBOX
}
