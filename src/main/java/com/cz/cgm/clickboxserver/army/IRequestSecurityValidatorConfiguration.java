/*
 * Supplies, as text, the whitelist path used for request security validation.
 */
package com.cz.cgm.clickboxserver.army;

public interface IRequestSecurityValidatorConfiguration {
	String getWhitelistPath();
}
