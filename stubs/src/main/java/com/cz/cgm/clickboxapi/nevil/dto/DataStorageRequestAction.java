// Stand-in for the companion library's NCC DataStorageRequestAction.
package com.cz.cgm.clickboxapi.nevil.dto;

public enum DataStorageRequestAction {
    CREATE, UPDATE, DELETE
}
