// Stand-in for the companion library's mailbox page (answer of getMailsFromBox).
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecureMailPage {
    private List<SecureMailModel> secureMailModels;
}
