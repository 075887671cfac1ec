// Stand-in for the companion library's NCC StoredData: one stored deposit (Gson-safe date field).
package com.cz.cgm.clickboxapi.nevil.dto;

import com.cz.cgm.clickboxapi.nevil.util.LocalDateTimeAdapter;
import com.google.gson.annotations.JsonAdapter;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class StoredData {
    private String id;
    private String sapId;
    @JsonAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime createdAt;
    private String metadata;
    private StoredDataDetails attachment;
}
