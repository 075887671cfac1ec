// Stand-in for the companion library's NCC StoredDataSnapshots: the stored data of a sapId and data type.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoredDataSnapshots {
    private List<StoredData> storedDataSnapshots;
}
