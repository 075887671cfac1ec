/*
 * A mutable data holder for one institution record: string identifiers, contact and address text,
 * eight boolean status flags (four paired with LocalDateTime timestamps), registration strings and
 * an error string. Values go in only through setters, called by Jackson during deserialization or
 * by other code, and come out through getters. Equality, hashing and the text form all read every
 * one of the 38 fields through those getters, so each must stay in step with the field list. No
 * call order is required and nothing checks that a flag agrees with its timestamp.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

/**
 * Jackson mapping target whose unknown JSON properties are skipped instead of failing the read, so
 * a payload with extra keys still binds; any field absent from the payload keeps its Java default
 * (null for references, false for booleans). There is no explicit constructor, so the implicit
 * no-argument one is what Jackson and callers use, and every field starts null or false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Institutions {
    /**
     * Identifier and contact strings are stored exactly as given: no trimming, case folding or
     * format check, so an empty string and null stay distinct values and compare unequal in
     * equals.
     */
    private String vxinstitutionuid;
    private String institutionkey;
    private String sapid;
    private String cgmnumber;
    private String email;
    private String language;
    private String tarif;
    private String internal;
    /**
     * The first four booleans form two flag and timestamp pairs (lifeRegistered with
     * lifeRegistrationDate, lifeActivated with lifeActivationDate); the class keeps them
     * independent, so a true flag with a null date, or a date with a false flag, is a state it
     * accepts.
     */
    private boolean lifeRegistered;
    private LocalDateTime lifeRegistrationDate;
    private boolean lifeActivated;
    private LocalDateTime lifeActivationDate;
    /**
     * Kept as a plain String and returned unchanged by its getter; it also appears in the toString
     * text like every other field.
     */
    private String superpin;
    /**
     * Two separate flags with no dates; setting one has no effect on the other or on superpin
     * itself.
     */
    private boolean superpinCreated;
    private boolean superpinActivated;
    /**
     * Another two flag and timestamp pairs follow the same rule as the ones above: each flag and
     * its LocalDateTime are set independently and nothing ties them together.
     */
    private boolean clickboxActivationLink;
    private LocalDateTime clickboxActivationLinkDate;
    private boolean clickboxActivated;
    private LocalDateTime clickboxActivationDate;
    /**
     * Both registration values are opaque strings here; any structure they carry is neither parsed
     * nor checked by this class.
     */
    private String registrationMetadata;
    private String registrationProtocol;
    /**
     * Primitive booleans, so they can never be null; a JSON document that omits them leaves them
     * false.
     */
    private boolean active;
    private boolean test;
    /**
     * Three more free-text strings with no validation, each compared, hashed and printed like the
     * others.
     */
    private String zarizeni;
    private String pracoviste;
    private String nazev;
    /**
     * Name and email strings kept apart from name and email above; the class never copies one into
     * the other, so each must be set on its own.
     */
    private String organisationName;
    private String communicationEmail;
    /**
     * Stored and printed verbatim; toString includes it in full.
     */
    private String activationKey;
    /**
     * Holds whatever text a caller or payload supplies; nothing here sets it on its own, and a
     * non-null value does not change how the other fields behave.
     */
    private String error;
    /**
     * Address and phone parts are separate strings with no combined form; housenumber and
     * postalcode stay strings, so leading zeros or letters survive unchanged.
     */
    private String name;
    private String countrycode;
    private String street;
    private String housenumber;
    private String city;
    private String postalcode;
    private String phoneoffice;
    private String phonemobile;

    /**
     * Getters return the field reference directly; String and LocalDateTime are immutable, so
     * callers cannot alter the stored value through what they get back, only replace it with a
     * setter.
     */
    public String getVxinstitutionuid() {
        return this.vxinstitutionuid;
    }

    public String getInstitutionkey() {
        return this.institutionkey;
    }

    public String getSapid() {
        return this.sapid;
    }

    public String getCgmnumber() {
        return this.cgmnumber;
    }

    public String getEmail() {
        return this.email;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getTarif() {
        return this.tarif;
    }

    public String getInternal() {
        return this.internal;
    }

    /**
     * Boolean getters use the is prefix, so bean-style tools such as Jackson name the property
     * lifeRegistered, not isLifeRegistered, and the same holds for the other seven flags.
     */
    public boolean isLifeRegistered() {
        return this.lifeRegistered;
    }

    public LocalDateTime getLifeRegistrationDate() {
        return this.lifeRegistrationDate;
    }

    public boolean isLifeActivated() {
        return this.lifeActivated;
    }

    public LocalDateTime getLifeActivationDate() {
        return this.lifeActivationDate;
    }

    public String getSuperpin() {
        return this.superpin;
    }

    public boolean isSuperpinCreated() {
        return this.superpinCreated;
    }

    public boolean isSuperpinActivated() {
        return this.superpinActivated;
    }

    public boolean isClickboxActivationLink() {
        return this.clickboxActivationLink;
    }

    public LocalDateTime getClickboxActivationLinkDate() {
        return this.clickboxActivationLinkDate;
    }

    public boolean isClickboxActivated() {
        return this.clickboxActivated;
    }

    public LocalDateTime getClickboxActivationDate() {
        return this.clickboxActivationDate;
    }

    public String getRegistrationMetadata() {
        return this.registrationMetadata;
    }

    public String getRegistrationProtocol() {
        return this.registrationProtocol;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isTest() {
        return this.test;
    }

    public String getZarizeni() {
        return this.zarizeni;
    }

    public String getPracoviste() {
        return this.pracoviste;
    }

    public String getNazev() {
        return this.nazev;
    }

    public String getOrganisationName() {
        return this.organisationName;
    }

    public String getCommunicationEmail() {
        return this.communicationEmail;
    }

    public String getActivationKey() {
        return this.activationKey;
    }

    public String getError() {
        return this.error;
    }

    public String getName() {
        return this.name;
    }

    public String getCountrycode() {
        return this.countrycode;
    }

    public String getStreet() {
        return this.street;
    }

    public String getHousenumber() {
        return this.housenumber;
    }

    public String getCity() {
        return this.city;
    }

    public String getPostalcode() {
        return this.postalcode;
    }

    public String getPhoneoffice() {
        return this.phoneoffice;
    }

    public String getPhonemobile() {
        return this.phonemobile;
    }

    /**
     * Setters assign without validation or copying; null is accepted for every reference field and
     * simply stored, replacing any earlier value.
     */
    public void setVxinstitutionuid(final String vxinstitutionuid) {
        this.vxinstitutionuid = vxinstitutionuid;
    }

    public void setInstitutionkey(final String institutionkey) {
        this.institutionkey = institutionkey;
    }

    public void setSapid(final String sapid) {
        this.sapid = sapid;
    }

    public void setCgmnumber(final String cgmnumber) {
        this.cgmnumber = cgmnumber;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setTarif(final String tarif) {
        this.tarif = tarif;
    }

    public void setInternal(final String internal) {
        this.internal = internal;
    }

    /**
     * Boolean setters take primitives, so passing a Boolean object that is null fails with a
     * NullPointerException during unboxing before the method body runs.
     */
    public void setLifeRegistered(final boolean lifeRegistered) {
        this.lifeRegistered = lifeRegistered;
    }

    /**
     * Timestamps are LocalDateTime, which carries no zone or offset, so whoever sets them decides
     * which clock they refer to.
     */
    public void setLifeRegistrationDate(final LocalDateTime lifeRegistrationDate) {
        this.lifeRegistrationDate = lifeRegistrationDate;
    }

    public void setLifeActivated(final boolean lifeActivated) {
        this.lifeActivated = lifeActivated;
    }

    public void setLifeActivationDate(final LocalDateTime lifeActivationDate) {
        this.lifeActivationDate = lifeActivationDate;
    }

    public void setSuperpin(final String superpin) {
        this.superpin = superpin;
    }

    public void setSuperpinCreated(final boolean superpinCreated) {
        this.superpinCreated = superpinCreated;
    }

    public void setSuperpinActivated(final boolean superpinActivated) {
        this.superpinActivated = superpinActivated;
    }

    public void setClickboxActivationLink(final boolean clickboxActivationLink) {
        this.clickboxActivationLink = clickboxActivationLink;
    }

    public void setClickboxActivationLinkDate(final LocalDateTime clickboxActivationLinkDate) {
        this.clickboxActivationLinkDate = clickboxActivationLinkDate;
    }

    public void setClickboxActivated(final boolean clickboxActivated) {
        this.clickboxActivated = clickboxActivated;
    }

    public void setClickboxActivationDate(final LocalDateTime clickboxActivationDate) {
        this.clickboxActivationDate = clickboxActivationDate;
    }

    public void setRegistrationMetadata(final String registrationMetadata) {
        this.registrationMetadata = registrationMetadata;
    }

    public void setRegistrationProtocol(final String registrationProtocol) {
        this.registrationProtocol = registrationProtocol;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setTest(final boolean test) {
        this.test = test;
    }

    public void setZarizeni(final String zarizeni) {
        this.zarizeni = zarizeni;
    }

    public void setPracoviste(final String pracoviste) {
        this.pracoviste = pracoviste;
    }

    public void setNazev(final String nazev) {
        this.nazev = nazev;
    }

    public void setOrganisationName(final String organisationName) {
        this.organisationName = organisationName;
    }

    public void setCommunicationEmail(final String communicationEmail) {
        this.communicationEmail = communicationEmail;
    }

    public void setActivationKey(final String activationKey) {
        this.activationKey = activationKey;
    }

    public void setError(final String error) {
        this.error = error;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCountrycode(final String countrycode) {
        this.countrycode = countrycode;
    }

    public void setStreet(final String street) {
        this.street = street;
    }

    public void setHousenumber(final String housenumber) {
        this.housenumber = housenumber;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setPostalcode(final String postalcode) {
        this.postalcode = postalcode;
    }

    public void setPhoneoffice(final String phoneoffice) {
        this.phoneoffice = phoneoffice;
    }

    public void setPhonemobile(final String phonemobile) {
        this.phonemobile = phonemobile;
    }

    /**
     * Value equality over all 38 fields, read through the getters; because the fields are mutable,
     * an instance changed by a setter after being put into a HashSet or used as a HashMap key will
     * no longer be found there.
     */
    @Override
    public boolean equals(final Object o) {
        // Same reference is equal at once, skipping every field comparison.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check.
        if (!(o instanceof Institutions)) return false;
        final Institutions other = (Institutions) o;
        // Asks the other object whether it accepts this one; a subclass that overrides canEqual to
        // require its own type then rejects a plain Institutions, keeping the result the same
        // whichever side equals is called on.
        if (!other.canEqual(this)) return false;
        // The eight primitive flags are compared first because they are cheap; the first mismatch
        // returns false before any object field is read.
        if (this.isLifeRegistered() != other.isLifeRegistered()) return false;
        if (this.isLifeActivated() != other.isLifeActivated()) return false;
        if (this.isSuperpinCreated() != other.isSuperpinCreated()) return false;
        if (this.isSuperpinActivated() != other.isSuperpinActivated()) return false;
        if (this.isClickboxActivationLink() != other.isClickboxActivationLink()) return false;
        if (this.isClickboxActivated() != other.isClickboxActivated()) return false;
        if (this.isActive() != other.isActive()) return false;
        if (this.isTest() != other.isTest()) return false;
        // Null-safe comparison used for every reference field: both null counts as equal, exactly
        // one null as unequal, otherwise the value's own equals decides; String.equals is
        // case-sensitive, so language values "en" and "EN" make two records unequal.
        final Object this$vxinstitutionuid = this.getVxinstitutionuid();
        final Object other$vxinstitutionuid = other.getVxinstitutionuid();
        if (this$vxinstitutionuid == null ? other$vxinstitutionuid != null : !this$vxinstitutionuid.equals(other$vxinstitutionuid)) return false;
        final Object this$institutionkey = this.getInstitutionkey();
        final Object other$institutionkey = other.getInstitutionkey();
        if (this$institutionkey == null ? other$institutionkey != null : !this$institutionkey.equals(other$institutionkey)) return false;
        final Object this$sapid = this.getSapid();
        final Object other$sapid = other.getSapid();
        if (this$sapid == null ? other$sapid != null : !this$sapid.equals(other$sapid)) return false;
        final Object this$cgmnumber = this.getCgmnumber();
        final Object other$cgmnumber = other.getCgmnumber();
        if (this$cgmnumber == null ? other$cgmnumber != null : !this$cgmnumber.equals(other$cgmnumber)) return false;
        final Object this$email = this.getEmail();
        final Object other$email = other.getEmail();
        if (this$email == null ? other$email != null : !this$email.equals(other$email)) return false;
        final Object this$language = this.getLanguage();
        final Object other$language = other.getLanguage();
        if (this$language == null ? other$language != null : !this$language.equals(other$language)) return false;
        final Object this$tarif = this.getTarif();
        final Object other$tarif = other.getTarif();
        if (this$tarif == null ? other$tarif != null : !this$tarif.equals(other$tarif)) return false;
        final Object this$internal = this.getInternal();
        final Object other$internal = other.getInternal();
        if (this$internal == null ? other$internal != null : !this$internal.equals(other$internal)) return false;
        // LocalDateTime equality compares the full date and time down to the nanosecond, so two
        // timestamps that differ only in fractional seconds make the records unequal.
        final Object this$lifeRegistrationDate = this.getLifeRegistrationDate();
        final Object other$lifeRegistrationDate = other.getLifeRegistrationDate();
        if (this$lifeRegistrationDate == null ? other$lifeRegistrationDate != null : !this$lifeRegistrationDate.equals(other$lifeRegistrationDate)) return false;
        final Object this$lifeActivationDate = this.getLifeActivationDate();
        final Object other$lifeActivationDate = other.getLifeActivationDate();
        if (this$lifeActivationDate == null ? other$lifeActivationDate != null : !this$lifeActivationDate.equals(other$lifeActivationDate)) return false;
        final Object this$superpin = this.getSuperpin();
        final Object other$superpin = other.getSuperpin();
        if (this$superpin == null ? other$superpin != null : !this$superpin.equals(other$superpin)) return false;
        final Object this$clickboxActivationLinkDate = this.getClickboxActivationLinkDate();
        final Object other$clickboxActivationLinkDate = other.getClickboxActivationLinkDate();
        if (this$clickboxActivationLinkDate == null ? other$clickboxActivationLinkDate != null : !this$clickboxActivationLinkDate.equals(other$clickboxActivationLinkDate)) return false;
        final Object this$clickboxActivationDate = this.getClickboxActivationDate();
        final Object other$clickboxActivationDate = other.getClickboxActivationDate();
        if (this$clickboxActivationDate == null ? other$clickboxActivationDate != null : !this$clickboxActivationDate.equals(other$clickboxActivationDate)) return false;
        final Object this$registrationMetadata = this.getRegistrationMetadata();
        final Object other$registrationMetadata = other.getRegistrationMetadata();
        if (this$registrationMetadata == null ? other$registrationMetadata != null : !this$registrationMetadata.equals(other$registrationMetadata)) return false;
        final Object this$registrationProtocol = this.getRegistrationProtocol();
        final Object other$registrationProtocol = other.getRegistrationProtocol();
        if (this$registrationProtocol == null ? other$registrationProtocol != null : !this$registrationProtocol.equals(other$registrationProtocol)) return false;
        final Object this$zarizeni = this.getZarizeni();
        final Object other$zarizeni = other.getZarizeni();
        if (this$zarizeni == null ? other$zarizeni != null : !this$zarizeni.equals(other$zarizeni)) return false;
        final Object this$pracoviste = this.getPracoviste();
        final Object other$pracoviste = other.getPracoviste();
        if (this$pracoviste == null ? other$pracoviste != null : !this$pracoviste.equals(other$pracoviste)) return false;
        final Object this$nazev = this.getNazev();
        final Object other$nazev = other.getNazev();
        if (this$nazev == null ? other$nazev != null : !this$nazev.equals(other$nazev)) return false;
        final Object this$organisationName = this.getOrganisationName();
        final Object other$organisationName = other.getOrganisationName();
        if (this$organisationName == null ? other$organisationName != null : !this$organisationName.equals(other$organisationName)) return false;
        final Object this$communicationEmail = this.getCommunicationEmail();
        final Object other$communicationEmail = other.getCommunicationEmail();
        if (this$communicationEmail == null ? other$communicationEmail != null : !this$communicationEmail.equals(other$communicationEmail)) return false;
        final Object this$activationKey = this.getActivationKey();
        final Object other$activationKey = other.getActivationKey();
        if (this$activationKey == null ? other$activationKey != null : !this$activationKey.equals(other$activationKey)) return false;
        final Object this$error = this.getError();
        final Object other$error = other.getError();
        if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$countrycode = this.getCountrycode();
        final Object other$countrycode = other.getCountrycode();
        if (this$countrycode == null ? other$countrycode != null : !this$countrycode.equals(other$countrycode)) return false;
        final Object this$street = this.getStreet();
        final Object other$street = other.getStreet();
        if (this$street == null ? other$street != null : !this$street.equals(other$street)) return false;
        final Object this$housenumber = this.getHousenumber();
        final Object other$housenumber = other.getHousenumber();
        if (this$housenumber == null ? other$housenumber != null : !this$housenumber.equals(other$housenumber)) return false;
        final Object this$city = this.getCity();
        final Object other$city = other.getCity();
        if (this$city == null ? other$city != null : !this$city.equals(other$city)) return false;
        final Object this$postalcode = this.getPostalcode();
        final Object other$postalcode = other.getPostalcode();
        if (this$postalcode == null ? other$postalcode != null : !this$postalcode.equals(other$postalcode)) return false;
        final Object this$phoneoffice = this.getPhoneoffice();
        final Object other$phoneoffice = other.getPhoneoffice();
        if (this$phoneoffice == null ? other$phoneoffice != null : !this$phoneoffice.equals(other$phoneoffice)) return false;
        final Object this$phonemobile = this.getPhonemobile();
        final Object other$phonemobile = other.getPhonemobile();
        if (this$phonemobile == null ? other$phonemobile != null : !this$phonemobile.equals(other$phonemobile)) return false;
        // Reached only when every flag and every reference field matched.
        return true;
    }

    /**
     * Hook consulted by equals; returning true for any Institutions, subclasses included, is what
     * lets two instances of this class compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Institutions;
    }

    @Override
    public int hashCode() {
        // Hash built by repeated multiply by 59 then add, one step per field in the same order as
        // equals, so equal objects always produce the same hash.
        final int PRIME = 59;
        int result = 1;
        // Each flag adds 79 when true and 97 when false; for a new instance with all flags false
        // the first two steps give 1*59+97=156, then 156*59+97=9301.
        result = result * PRIME + (this.isLifeRegistered() ? 79 : 97);
        result = result * PRIME + (this.isLifeActivated() ? 79 : 97);
        result = result * PRIME + (this.isSuperpinCreated() ? 79 : 97);
        result = result * PRIME + (this.isSuperpinActivated() ? 79 : 97);
        result = result * PRIME + (this.isClickboxActivationLink() ? 79 : 97);
        result = result * PRIME + (this.isClickboxActivated() ? 79 : 97);
        result = result * PRIME + (this.isActive() ? 79 : 97);
        result = result * PRIME + (this.isTest() ? 79 : 97);
        final Object $vxinstitutionuid = this.getVxinstitutionuid();
        // A null reference field contributes 43 instead of calling hashCode, so nulls never throw
        // here and still shift the result.
        result = result * PRIME + ($vxinstitutionuid == null ? 43 : $vxinstitutionuid.hashCode());
        final Object $institutionkey = this.getInstitutionkey();
        result = result * PRIME + ($institutionkey == null ? 43 : $institutionkey.hashCode());
        final Object $sapid = this.getSapid();
        result = result * PRIME + ($sapid == null ? 43 : $sapid.hashCode());
        final Object $cgmnumber = this.getCgmnumber();
        result = result * PRIME + ($cgmnumber == null ? 43 : $cgmnumber.hashCode());
        final Object $email = this.getEmail();
        result = result * PRIME + ($email == null ? 43 : $email.hashCode());
        final Object $language = this.getLanguage();
        result = result * PRIME + ($language == null ? 43 : $language.hashCode());
        final Object $tarif = this.getTarif();
        result = result * PRIME + ($tarif == null ? 43 : $tarif.hashCode());
        final Object $internal = this.getInternal();
        result = result * PRIME + ($internal == null ? 43 : $internal.hashCode());
        final Object $lifeRegistrationDate = this.getLifeRegistrationDate();
        result = result * PRIME + ($lifeRegistrationDate == null ? 43 : $lifeRegistrationDate.hashCode());
        final Object $lifeActivationDate = this.getLifeActivationDate();
        result = result * PRIME + ($lifeActivationDate == null ? 43 : $lifeActivationDate.hashCode());
        final Object $superpin = this.getSuperpin();
        result = result * PRIME + ($superpin == null ? 43 : $superpin.hashCode());
        final Object $clickboxActivationLinkDate = this.getClickboxActivationLinkDate();
        result = result * PRIME + ($clickboxActivationLinkDate == null ? 43 : $clickboxActivationLinkDate.hashCode());
        final Object $clickboxActivationDate = this.getClickboxActivationDate();
        result = result * PRIME + ($clickboxActivationDate == null ? 43 : $clickboxActivationDate.hashCode());
        final Object $registrationMetadata = this.getRegistrationMetadata();
        result = result * PRIME + ($registrationMetadata == null ? 43 : $registrationMetadata.hashCode());
        final Object $registrationProtocol = this.getRegistrationProtocol();
        result = result * PRIME + ($registrationProtocol == null ? 43 : $registrationProtocol.hashCode());
        final Object $zarizeni = this.getZarizeni();
        result = result * PRIME + ($zarizeni == null ? 43 : $zarizeni.hashCode());
        final Object $pracoviste = this.getPracoviste();
        result = result * PRIME + ($pracoviste == null ? 43 : $pracoviste.hashCode());
        final Object $nazev = this.getNazev();
        result = result * PRIME + ($nazev == null ? 43 : $nazev.hashCode());
        final Object $organisationName = this.getOrganisationName();
        result = result * PRIME + ($organisationName == null ? 43 : $organisationName.hashCode());
        final Object $communicationEmail = this.getCommunicationEmail();
        result = result * PRIME + ($communicationEmail == null ? 43 : $communicationEmail.hashCode());
        final Object $activationKey = this.getActivationKey();
        result = result * PRIME + ($activationKey == null ? 43 : $activationKey.hashCode());
        final Object $error = this.getError();
        result = result * PRIME + ($error == null ? 43 : $error.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $countrycode = this.getCountrycode();
        result = result * PRIME + ($countrycode == null ? 43 : $countrycode.hashCode());
        final Object $street = this.getStreet();
        result = result * PRIME + ($street == null ? 43 : $street.hashCode());
        final Object $housenumber = this.getHousenumber();
        result = result * PRIME + ($housenumber == null ? 43 : $housenumber.hashCode());
        final Object $city = this.getCity();
        result = result * PRIME + ($city == null ? 43 : $city.hashCode());
        final Object $postalcode = this.getPostalcode();
        result = result * PRIME + ($postalcode == null ? 43 : $postalcode.hashCode());
        final Object $phoneoffice = this.getPhoneoffice();
        result = result * PRIME + ($phoneoffice == null ? 43 : $phoneoffice.hashCode());
        final Object $phonemobile = this.getPhonemobile();
        result = result * PRIME + ($phonemobile == null ? 43 : $phonemobile.hashCode());
        // The running int overflows and wraps on most records; that is allowed for a hash, since
        // only agreement with equals matters and the value may be negative.
        return result;
    }

    @Override
    public String toString() {
        // Builds the text as the class name followed by name=value pairs for all 38 fields in
        // declaration order; null fields print as the word null, timestamps use the LocalDateTime
        // text form, and values such as superpin and activationKey appear in full wherever the
        // result is printed or logged.
        return "Institutions(vxinstitutionuid=" + this.getVxinstitutionuid() + ", institutionkey=" + this.getInstitutionkey() + ", sapid=" + this.getSapid() + ", cgmnumber=" + this.getCgmnumber() + ", email=" + this.getEmail() + ", language=" + this.getLanguage() + ", tarif=" + this.getTarif() + ", internal=" + this.getInternal() + ", lifeRegistered=" + this.isLifeRegistered() + ", lifeRegistrationDate=" + this.getLifeRegistrationDate() + ", lifeActivated=" + this.isLifeActivated() + ", lifeActivationDate=" + this.getLifeActivationDate() + ", superpin=" + this.getSuperpin() + ", superpinCreated=" + this.isSuperpinCreated() + ", superpinActivated=" + this.isSuperpinActivated() + ", clickboxActivationLink=" + this.isClickboxActivationLink() + ", clickboxActivationLinkDate=" + this.getClickboxActivationLinkDate() + ", clickboxActivated=" + this.isClickboxActivated() + ", clickboxActivationDate=" + this.getClickboxActivationDate() + ", registrationMetadata=" + this.getRegistrationMetadata() + ", registrationProtocol=" + this.getRegistrationProtocol() + ", active=" + this.isActive() + ", test=" + this.isTest() + ", zarizeni=" + this.getZarizeni() + ", pracoviste=" + this.getPracoviste() + ", nazev=" + this.getNazev() + ", organisationName=" + this.getOrganisationName() + ", communicationEmail=" + this.getCommunicationEmail() + ", activationKey=" + this.getActivationKey() + ", error=" + this.getError() + ", name=" + this.getName() + ", countrycode=" + this.getCountrycode() + ", street=" + this.getStreet() + ", housenumber=" + this.getHousenumber() + ", city=" + this.getCity() + ", postalcode=" + this.getPostalcode() + ", phoneoffice=" + this.getPhoneoffice() + ", phonemobile=" + this.getPhonemobile() + ")";
    }
}
