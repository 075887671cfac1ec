/*
 * Groups catalog entries under one catalog type. The setter stores the list reference as given, so
 * items stays null until it is set.
 */
package com.cz.cgm.clickboxserver.grinder.dto;

import java.util.List;

public class Catalogs {
    private String catalogType;
    private List<CatalogItems> items;

    public String getCatalogType() {
        return catalogType;
    }

    public List<CatalogItems> getItems() {
        return items;
    }

    public void setCatalogType(final String catalogType) {
        this.catalogType = catalogType;
    }

    public void setItems(final List<CatalogItems> items) {
        this.items = items;
    }
}
