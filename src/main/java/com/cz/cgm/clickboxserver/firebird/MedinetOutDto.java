/*
 * Mutable holder for one MEDINETOUT row as read by getMedinetOut: ID, STAV and DATA_CB.
 */
package com.cz.cgm.clickboxserver.firebird;

public class MedinetOutDto {
    private long id;
    /**
     * Filled through getInt, so an SQL NULL status arrives as 0 rather than null.
     */
    private Integer stav;
    private String datacb;

    public long getId() {
        return id;
    }

    public Integer getStav() {
        return stav;
    }

    public String getDatacb() {
        return datacb;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setStav(final Integer stav) {
        this.stav = stav;
    }

    public void setDatacb(final String datacb) {
        this.datacb = datacb;
    }
}
