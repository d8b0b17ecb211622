/*
 * Holds a single alias string, written only through setAlias.
 */
package com.tellaza.app;

/**
 * A saved beneficiary's account alias, as AddBank lists it.
 */
public class BeneficiaryAlias {

	private String alias;

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
