// Stand-in for the companion library's NCC CustomerDataResponse: tenants with the tariffs of their Life institutions.
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
public class CustomerDataResponse {
    private List<Tenant> tenants = new ArrayList<>();

    @Data
    public static class Tenant {
        private List<LifeInstitution> lifeInstitutions = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LifeInstitution {
        private String uid;
        private Tarif tarif;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Tarif {
        private String value;
    }
}
