/*
 * Names of the spool files written and read inside each request's type subdirectory.
 */
package com.cz.cgm.clickboxserver.async;

public enum FileTypes {
    HEADERS, REQUEST, RESPONSE, CONTRACT, STATUS
}
