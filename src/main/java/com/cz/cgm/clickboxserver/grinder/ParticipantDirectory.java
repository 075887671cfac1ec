package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxserver.dasta.dto.Clickbox;
import com.cz.cgm.clickboxserver.dasta.dto.Participant;
import com.cz.cgm.clickboxserver.dasta.dto.Participants;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The participant directory (PD): the XML file <serverPath>/<[file] participants> of clickbox.config,
 * &lt;Participants&gt;&lt;Participant&gt;&lt;Clickbox|MedicalNet&gt;...
 */
public class ParticipantDirectory {

    private static final Logger logger = LoggerFactory.getLogger(ParticipantDirectory.class);

    /**
     * Elements of a Clickbox entry, each taken from the account property of the same name (ignoring
     * case); ico, icp and icz repeat, their properties hold lists written as "[a, b]".
     */
    private static final String[] ELEMENTS = {"cgmnumber", "email", "ico", "icp", "icz", "vxinstitutionuid", "zarizeni", "pracoviste", "tarif", "test"};
    private static final List<String> LISTS = Arrays.asList("ico", "icp", "icz");

    public static ResponseEntity<byte[]> getParticipantsFile() {
        try {
            Path participantsFile = GrinderConnector.participantsFile();
            if (!Files.exists(participantsFile)) {
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            return new ResponseEntity<>(Files.readAllBytes(participantsFile), HttpStatus.OK);
        } catch (Exception e) {
            logger.error("getParticipantsFile - " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds a new PD from the Clickbox accounts of clickboxRestApiService and sends it to Grinder
     * (the request adds nothing: every account comes from Clickbox).
     */
    public static ResponseEntity<String> refreshParticipantDirectory(ClickboxRestApiService clickboxRestApiService, HttpServletRequest httpServletRequest) {
        return new GrinderConnector().sendParticipantDirectory(clickboxRestApiService);
    }

    /**
     * The PD XML: one Clickbox entry per account with a cgm number (accounts sorted by it).
     */
    public static byte[] createParticipantDirectory(ClickboxRestApiService clickboxRestApiService) throws JsonProcessingException {
        Map<String, List<ClickboxPropertyDto>> accounts = Arrays.stream(clickboxRestApiService.getAllClickboxProperties())
                .filter(p -> Objects.nonNull(p.getCgmNumber()) && !p.getCgmNumber().isEmpty())
                .collect(Collectors.groupingBy(ClickboxPropertyDto::getCgmNumber, TreeMap::new, Collectors.toList()));
        List<Map<String, Object>> participants = new ArrayList<>();
        accounts.values().forEach(properties -> {
            Map<String, Object> clickbox = new LinkedHashMap<>();
            for (String element : ELEMENTS) {
                properties.stream().filter(p -> element.equalsIgnoreCase(p.getProperty()) && Objects.nonNull(p.getValue()) && !p.getValue().isEmpty())
                        .findFirst().ifPresent(p -> clickbox.put(element, LISTS.contains(element)
                                ? Arrays.asList(p.getValue().replaceAll("\\[", "").replaceAll("]", "").trim().split("\\s*(,\\s*)+"))
                                : p.getValue()));
            }
            participants.add(Collections.singletonMap("Clickbox", clickbox));
        });
        return new XmlMapper().configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true).writer().withRootName("Participants")
                .writeValueAsBytes(Collections.singletonMap("Participant", participants));
    }

    /**
     * The Clickbox entries of the PD file; null when there is no file.
     */
    static List<Clickbox> readClickboxEntries() {
        Path participantsFile = GrinderConnector.participantsFile();
        if (!Files.exists(participantsFile)) {
            return null;
        }
        try {
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.setDefaultUseWrapper(false);
            return xmlMapper.readValue(participantsFile.toFile(), Participants.class).getParticipant().stream()
                    .map(Participant::getClickbox).filter(Objects::nonNull).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("readClickboxEntries - " + e.getMessage());
            return null;
        }
    }
}
