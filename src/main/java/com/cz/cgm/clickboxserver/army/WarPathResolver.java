/*
 * Keeps a war path given through the constructor or the setter and returns it unchanged from
 * ResolveWarPath. A debug entry is logged before and after each assignment.
 */
package com.cz.cgm.clickboxserver.army;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarPathResolver implements IWarPathResolver {
	private static final Logger log = LoggerFactory.getLogger(WarPathResolver.class);

	private String warPath;

	/**
	 * The no-argument form leaves the path null until setWarPath is called.
	 */
	public WarPathResolver() {

	}

	public WarPathResolver(String warPath) {
		setWarPath(warPath);
	}

	public void setWarPath(String warPath) {
		log.debug(String.format("+setWarPath:%s", warPath));
		this.warPath = warPath;
		log.debug(String.format("-setWarPath:%s", warPath));
	}

	@Override
	public String ResolveWarPath() {
		return warPath;
	}
}
