// Stand-in for the companion library's ClickboxPropertyDto: one property of a mail account.
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ClickboxPropertyDto {
    private int id;
    private String cgmNumber;
    private String property;
    private String value;
}
