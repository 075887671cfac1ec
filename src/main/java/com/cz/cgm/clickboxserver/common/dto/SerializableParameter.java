/*
 * Marker type: ParameterSignature.valueAsString JSON-serializes values that implement it instead
 * of calling toString.
 */
package com.cz.cgm.clickboxserver.common.dto;

public interface SerializableParameter {
}
