// Stand-in for the companion library's NCC FetchDataRequest: request for the stored data of a sapId and data type.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class FetchDataRequest {
    private String sapId;
    private String dataType;
}
