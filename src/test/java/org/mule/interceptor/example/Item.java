package org.mule.interceptor.example;

/** Sample domain class: a line of an Order. */
public class Item {

	/**
	 * Public fields without accessors; Jackson and JAXB bind them by name.
	 */
	public String name;
	public int quantity;
}
