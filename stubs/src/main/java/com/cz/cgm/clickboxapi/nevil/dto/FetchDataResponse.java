// Stand-in for the companion library's NCC FetchDataResponse: the guid of the data response.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FetchDataResponse {
    private String guid;
}
