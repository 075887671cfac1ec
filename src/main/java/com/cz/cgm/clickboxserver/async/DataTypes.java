/*
 * Lists the request kinds; each name becomes the subdirectory inside a request's uid directory.
 */
package com.cz.cgm.clickboxserver.async;

public enum DataTypes {
    REGISTRATION, CONTRACT, PROPERTIES, PARTICIPANTS
}
