/*
 * Describes one parameter by its type's simple name, its name and its value, and is built through
 * the Lombok builder. valueAsString turns the value into text: JSON through the given ObjectMapper
 * for SerializableParameter or Appointment values, and toString for anything else. The two
 * toTypeAndValueString methods format signatures as text, and the static one joins many of them
 * into one line.
 */
package com.cz.cgm.clickboxserver.common.dto;

import com.cgm.life.client.data.appointment.Appointment;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class ParameterSignature {
    private String typeSimpleName;
    private String name;
    private Object value;

    /**
     * Get parameter value as JSON string
     *
     * @param objectMapper Custom object mapper
     * @param prettyPrint Whether the JSON output is pretty printed
     * @return Parameter value parsed to json as string, or its toString for other values
     */
    public String valueAsString(ObjectMapper objectMapper, boolean prettyPrint) {
        try {

            // A null value returns null, not the text "null", so callers must handle an absent
            // value.
            if (value == null) {
                return null;
            } else if (value instanceof SerializableParameter || value instanceof Appointment) {
                // Jackson failures are rethrown as the unchecked ClickboxException, so callers
                // handle no checked exception.
                return prettyPrint ?
                        objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) :
                        objectMapper.writeValueAsString(value);
            } else {
                return value.toString();
            }
        } catch (JsonProcessingException e) {
            throw new ClickboxException("Error during parsing parameter signature value", e);
        }
    }

    public String toTypeAndValueString() {
        // Despite the name, this joins only the type name and the parameter name, e.g. "String
        // id"; the value is left out.
        return String.join(" ", typeSimpleName, name);
    }

    public static String toTypeAndValueString(Collection<ParameterSignature> parameterSignatures) {
        // Joins the signatures with ", ", e.g. "String id, int count"; an empty collection yields
        // an empty string.
        return parameterSignatures.stream().map(ParameterSignature::toTypeAndValueString)
                .collect(Collectors.joining(", "));
    }
}
