// Stand-in for the companion library's NCC DataResponses: the data responses of a sapId.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataResponses {
    private List<DataResponse> dataResponses;
}
