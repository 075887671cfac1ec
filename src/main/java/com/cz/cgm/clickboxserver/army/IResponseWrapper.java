/*
 * Joins both response contracts; their shared setters have identical signatures and merge into
 * one.
 */
package com.cz.cgm.clickboxserver.army;

public interface IResponseWrapper extends IErpResponseWrapper, IPxResponseWrapper {
}
