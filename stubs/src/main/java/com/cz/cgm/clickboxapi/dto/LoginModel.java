// Stand-in for the companion library's LoginModel: body of the mail API login.
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginModel {
    private String x509Certificate;
}
