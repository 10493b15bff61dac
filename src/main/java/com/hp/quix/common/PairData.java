package com.hp.quix.common;

/**
 * A name and value pair, sent to the QuIX services as an RPC bean (name, value).
 */
public class PairData {
	private String name = null;
	private String value = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
