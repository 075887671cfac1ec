/*
 * Joins both request contracts, so one object serves either view, certificate included.
 */
package com.cz.cgm.clickboxserver.army;

public interface IRequestWrapper extends IErpRequestWrapper, IPxRequestWrapper {
}
