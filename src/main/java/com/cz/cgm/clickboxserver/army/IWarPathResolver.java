/*
 * Single-method contract that yields the war path as a string.
 */
package com.cz.cgm.clickboxserver.army;

public interface IWarPathResolver {
	String ResolveWarPath();
}
