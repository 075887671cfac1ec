/*
 * Contract for looking up a CN in a whitelist, reporting a missing whitelist apart from a missing
 * entry.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;

public interface ICertSubjectWhitelist {
	enum WhitelistLookupResult {
		MissingInWhitelist,
		ExistsInWhitelist,
		WhitelistNotExists
	}

	boolean isWhiteListEnabled();
	WhitelistLookupResult existsCnInWhitelist(String cn) throws IOException;
}
