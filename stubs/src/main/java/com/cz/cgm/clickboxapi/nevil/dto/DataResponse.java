// Stand-in for the companion library's NCC DataResponse: a fulfilled data request (Gson-safe date fields).
package com.cz.cgm.clickboxapi.nevil.dto;

import com.cz.cgm.clickboxapi.nevil.util.LocalDateTimeAdapter;
import com.google.gson.annotations.JsonAdapter;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Data
public class DataResponse {
    private String guid;
    private String sapId;
    @JsonAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime requestedAt;
    @JsonAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime obtainedAt;
    private List<StoredData> storedData = new ArrayList<>();
}
