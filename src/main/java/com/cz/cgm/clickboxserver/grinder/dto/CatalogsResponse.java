/*
 * Top-level wrapper around a list of catalog groups, each group carrying its own entries.
 */
package com.cz.cgm.clickboxserver.grinder.dto;

import java.util.List;

public class CatalogsResponse {
    private List<Catalogs> catalogs;

    public List<Catalogs> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(final List<Catalogs> catalogs) {
        this.catalogs = catalogs;
    }
}
