package com.cz.cgm.clickboxserver.repository.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Class to hold list of Report records.
 *
 * @see com.cz.cgm.clickboxserver.repository.dto.Report
 */
@Builder
@Data
public class Reports {
    List<Report> Report;

}
