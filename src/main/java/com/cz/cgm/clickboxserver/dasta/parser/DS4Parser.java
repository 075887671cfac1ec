/*
 * Reads a DaSta XML file, maps it with Jackson into a Dasta object, and validates the file against
 * the XSD named by the parsed schemaLocation. When the version string marks release 4, it
 * condenses the document into a Report. parseXML returns a map holding either "error" with a list
 * of messages or "report" with the Report, or neither when the version does not match. The helpers
 * work as in DS3Parser. The difference is that the sender here carries no ico, icp or icz and its
 * adresaDop takes only dop1.
 */
package com.cz.cgm.clickboxserver.dasta.parser;

import com.cz.cgm.clickboxserver.dasta.dto.Dasta;
import com.cz.cgm.clickboxserver.dasta.dto.Patient;
import com.cz.cgm.clickboxserver.dasta.dto.Receiver;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.dto.Sender;
import com.cz.cgm.clickboxserver.dasta.dto.Zadatel;
import com.cz.cgm.clickboxserver.dasta.validator.XSDValidator;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class DS4Parser {

    private static final Logger logger = LoggerFactory.getLogger(DS4Parser.class);


    /**
     * Labels returned by getReportType; TypeConversion matches their upper-cased forms by
     * substring, and "Unknown" falls to its generic name.
     */
    private static final String DS4_LABREQUEST = "DaSta4LabRequest";
    private static final String DS4_LABRESULT = "DaSta4LabResult";
    private static final String DS4_MEDICALREPORT = "DaSta4MedicalReport";
    private static final String DS4_TEXTREQUEST = "DaSta4TextRequest";
    private static final String DS4_UNKNOWN = "Unknown";


    public Map<String, Object> parseXML(Path localFile) {
        Map<String, Object> responseMap = new HashMap<>();

        // Try-with-resources closes this stream on every exit. This is the stream handed to the
        // XSD validator, while Jackson reads from a separate stream opened below.
        try (BufferedInputStream fileStream = new BufferedInputStream(Files.newInputStream(localFile))) {

            InputSource inputSource = new InputSource(fileStream);

            JacksonXmlModule xmlModule = new JacksonXmlModule();
            // With wrappers off, repeated XML elements bind directly to list fields such as is and
            // ip.
            xmlModule.setDefaultUseWrapper(false);

            // Map XML to DTO instance
            XmlMapper xmlMapper = new XmlMapper(xmlModule);
            // Mapping has to come before validation, because the schema location to validate
            // against is read from the parsed document.
            Dasta dasta =  xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(localFile)), Dasta.class);

            List<String> validationErrors = XSDValidator.validateWithXSD(inputSource, dasta.getSchemaLocation());

            // On any validation message the version check is skipped and no report is built.
            // Unlike DS3Parser, nothing is logged.
            if(validationErrors.size()>0){
                responseMap.put("error", validationErrors);
            } else {
                // check DaSta version
                if (String.valueOf(dasta.getVerze_ds().charAt(1)).equals("4")) {
                    responseMap.put("report", createReport(dasta));
                }
            }


        } catch (IOException e) {
            // Read and mapping failures are returned as a one-element list under "error".
            responseMap.put("error", Collections.singletonList(e.getMessage()));
        }

        return responseMap;
    }


    private Report createReport(Dasta dasta) {

        return
                Report
                        .builder()
                        .sender(getSenderData(dasta))
                        .receiver(getReceiverData(dasta))
                        .fileName(dasta.getOzn_soub())
                        .version(dasta.getVerze_ds())
                        .reportType(getReportType(dasta))
                        .priority(dasta.getUr())
                        .reportNumber(dasta.getId_soubor())
                        .patient(getPatientData(dasta))
                        .zadatel(getZadatelData(dasta))
                        .build();
    }

    /**
     * Looks only at the first patient of the first is element. A single lo, v, z or zon block
     * picks its type, and lo together with v also gives a lab result. Any other combination,
     * including none or lo with zon, gives Unknown.
     */
    private String getReportType(Dasta dasta) {
        boolean isLo = dasta.getIs().get(0).getIp().get(0).getLo() != null;
        boolean isV = dasta.getIs().get(0).getIp().get(0).getV() != null;
        boolean isZ = dasta.getIs().get(0).getIp().get(0).getZ() != null;
        boolean isZon = dasta.getIs().get(0).getIp().get(0).getZon() != null;

        if (isLo && !isV && !isZ && !isZon) {
            return DS4_LABREQUEST;
        } else if (!isLo && isV && !isZ && !isZon) {
            return DS4_LABRESULT;
        } else if (isLo && isV && !isZ && !isZon) {
            return DS4_LABRESULT;
        } else if (!isLo && !isV && isZ && !isZon) {
            return DS4_MEDICALREPORT;
        } else if (!isLo && !isV && !isZ && isZon) {
            return DS4_TEXTREQUEST;
        } else {
            return DS4_UNKNOWN;
        }
    }

    /**
     * Any count other than one gets just a placeholder surname marking several patients. An empty
     * list throws earlier, in getReportType. Missing dat_dn or p blocks leave the birth date or
     * patientISC null.
     */
    private Patient getPatientData(Dasta dasta) {
        boolean onePatient = dasta.getIs().get(0).getIp().size() == 1;

        if (!onePatient) {
            return Patient.builder().patientLastName("více pacientů...").build();
        } else {
            return
                    Patient
                            .builder()
                            .patientLastName(
                                    dasta.getIs().get(0).getIp().get(0).getPrijmeni()
                            )
                            .patientFirstName(
                                    dasta.getIs().get(0).getIp().get(0).getJmeno()
                            )
                            .patientPrefix(
                                    dasta.getIs().get(0).getIp().get(0).getTitul_pred()
                            )
                            .patientSuffix(
                                    dasta.getIs().get(0).getIp().get(0).getTitul_za()
                            )
                            .patientSex(dasta.getIs().get(0).getIp().get(0).getSex())
                            .patientSSN(dasta.getIs().get(0).getIp().get(0).getRodcis())
                            .patientDateOfBirth(
                                    Objects.nonNull(dasta.getIs().get(0).getIp().get(0).getDat_dn()) ? dasta.getIs().get(0).getIp().get(0).getDat_dn().getValue() : null
                            )
                            .patientISC(
                                    Objects.nonNull(dasta.getIs().get(0).getIp().get(0).getP()) ? dasta.getIs().get(0).getIp().get(0).getP().getKodpoj() : null
                            )
                            .build();
        }
    }

    /**
     * Only the internal number and the address of the first is element are copied. Each address
     * field is null when the a block is missing, and adresaDop holds dop1 alone.
     */
    private Sender getSenderData(Dasta dasta) {
        return
                Sender
                        .builder()
                        .cgmNumber(dasta.getIs().get(0).getAs().getVnitrni())
                        .jmeno(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getJmeno() : null)
                        .adresa(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getAdr() : null)
                        .adresaDop(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getDop1() : null)
                        .mesto(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getMesto() : null)
                        .psc(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getPsc() : null)
                        .build();
    }

    /**
     * Each receiver field falls back to null when the document has no pm block.
     */
    private Receiver getReceiverData(Dasta dasta) {
        return
                Receiver
                        .builder()
                        .cgmNumber(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getAs().getVnitrni() : null)
                        .ico(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIco() : null)
                        .icp(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIcp() : null)
                        .icz(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIcz() : null)
                        .build();
    }

    /**
     * Returns null instead of an empty Zadatel when the first patient has no a block.
     */
    private Zadatel getZadatelData(Dasta dasta) {
        if (Objects.isNull(dasta.getIs().get(0).getIp().get(0).getA())) {
            return null;
        }

        return
                Zadatel
                        .builder()
                        .jmeno(dasta.getIs().get(0).getIp().get(0).getA().getJmeno())
                        .adresa(dasta.getIs().get(0).getIp().get(0).getA().getAdr())
                        .adresaDop(dasta.getIs().get(0).getIp().get(0).getA().getDop1())
                        .mesto(dasta.getIs().get(0).getIp().get(0).getA().getMesto())
                        .psc(dasta.getIs().get(0).getIp().get(0).getA().getPsc())
                        .build();
    }

}
