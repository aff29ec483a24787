package org.mule.interceptor.example;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/** Sample domain class for the tests and ExampleFlows. */
@XmlRootElement
public class Order {

	/**
	 * The root element is order, from XmlRootElement's default; total may be null.
	 */
	public String customer;
	public long number;
	public Double total;
	public boolean paid;
	public Date created;
	public List<String> notes;
	public List<Item> items;
}
