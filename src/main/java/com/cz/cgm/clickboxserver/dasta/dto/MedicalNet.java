/*
 * Receives the MedicalNet child of a participant as eight independent strings, none checked or
 * required.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Getter;

/**
 * Holds strings only, under capitalized field names, which are also the element names. There is
 * no equals or hashCode, so comparison is by identity. Unknown child elements are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MedicalNet {
    @Getter private String Alias;
    @Getter private String DisplayName;
    @Getter private String LastName;
    @Getter private String FirstName;
    @Getter private String Prefix;
    @Getter private String ZipCode;
    @Getter private String City;
    @Getter private String MailAddress;

    /**
     * The naming strategy turns the property name Jackson derives from this setter, alias, into
     * Alias, so <Alias> binds here; likewise setZipCode gives zipCode and then ZipCode. Without it
     * the names would start lower-case, and because unknown elements are ignored the capitalized
     * elements would be dropped silently, leaving each field null.
     */
    public void setAlias(final String Alias) {
        this.Alias = Alias;
    }

    public void setDisplayName(final String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public void setLastName(final String LastName) {
        this.LastName = LastName;
    }

    public void setFirstName(final String FirstName) {
        this.FirstName = FirstName;
    }

    public void setPrefix(final String Prefix) {
        this.Prefix = Prefix;
    }

    public void setZipCode(final String ZipCode) {
        this.ZipCode = ZipCode;
    }

    public void setCity(final String City) {
        this.City = City;
    }

    public void setMailAddress(final String MailAddress) {
        this.MailAddress = MailAddress;
    }
}
