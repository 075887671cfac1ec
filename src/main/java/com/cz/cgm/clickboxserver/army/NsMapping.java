/*
 * Pairs a namespace prefix with its URI. The fields and getters are package-private, so only this
 * package reads them.
 */
package com.cz.cgm.clickboxserver.army;

public class NsMapping {
	String prefix;
	String nsUri;

	public NsMapping(String prefix, String nsUri) {
		this.nsUri = nsUri;
		this.prefix = prefix;
	}

	String getPrefix(){
		return this.prefix;
	}

	String getNsUri(){
		return this.nsUri;
	}
}
