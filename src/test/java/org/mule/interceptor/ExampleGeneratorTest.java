/*
 * Checks that ExampleGenerator answers a GET with a filled-in sample instance of a named class,
 * written as XML or JSON. Each test builds a request event through MuleFlowTestCase, runs the
 * generator, and reads the event it handed on from received. The payload is parsed back with
 * UnMarshalObjectInterceptor's static helpers to check the sample values. The class and format
 * come from the relative path and its extension, the Accept header, setResultClass or
 * setContentType, and the tests pin down which of these wins.
 */
package org.mule.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Arrays;

import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.interceptor.example.Order;

public class ExampleGeneratorTest extends MuleFlowTestCase {

	/** A class with a serialization version id that refers to itself. */
	public static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public Node next;
	}

	/**
	 * Properties are header name/value pairs, and the answer is read from received, which only the
	 * listener set by handingOn fills, so the generator must have gone through handingOn first.
	 */
	private MuleMessage generate(ExampleGenerator generator, String... properties) throws Exception {
		generator.process(request("GET", "", properties));
		return received.getMessage();
	}

	@Test
	public void pathEndingInXmlIsAnsweredAsXmlExample() throws Exception {
		// The .xml suffix picks XML output, and the rest of the path names the class.
		MuleMessage answer = generate(handingOn(new ExampleGenerator()), "http.relative.path", ORDER + ".xml");

		assertEquals("application/xml", answer.getOutboundProperty("Content-Type"));
		Order order = (Order) UnMarshalObjectInterceptor.doTransformXML(Order.class, (String) answer.getPayload());
		// Expected sample values: each String field holds its own name between underscores, a long
		// is 999999, a Double 8888888.6, a boolean true, an int 10, and each list holds two copies
		// of one sample element.
		assertEquals("_customer_", order.customer);
		assertEquals(999999, order.number);
		assertEquals(8888888.6, order.total, 0);
		assertTrue(order.paid);
		assertNotNull(order.created);
		assertEquals(Arrays.asList("_notes_", "_notes_"), order.notes);
		assertEquals(2, order.items.size());
		assertEquals("_name_", order.items.get(1).name);
		assertEquals(10, order.items.get(1).quantity);
	}

	@Test
	public void pathEndingInJsonIsAnsweredAsJsonExample() throws Exception {
		// The extension is matched regardless of case, and it outranks an Accept header that asks
		// for XML.
		MuleMessage answer = generate(handingOn(new ExampleGenerator()), "http.relative.path", ORDER + ".JSON", "Accept", "application/xml");

		assertEquals("application/json", answer.getOutboundProperty("Content-Type"));
		Order order = (Order) UnMarshalObjectInterceptor.doTransformJSON(Order.class, (String) answer.getPayload());
		assertEquals("_customer_", order.customer);
		assertEquals(10, order.items.get(0).quantity);
		assertNotNull(order.created);
	}

	@Test
	public void acceptResultClassAndContentTypeChoose() throws Exception {
		// With no extension, an Accept that lists application/xml yields XML, and the whole header
		// value is echoed as the Content-Type.
		MuleMessage answer = generate(handingOn(new ExampleGenerator()), "http.relative.path", ORDER, "Accept", "text/html, application/xml");
		assertEquals("text/html, application/xml", answer.getOutboundProperty("Content-Type"));
		assertTrue(((String) answer.getPayload()).startsWith("<?xml"));

		// text/html alone does not select XML, so the answer falls back to JSON.
		answer = generate(handingOn(new ExampleGenerator()), "http.relative.path", ORDER, "Accept", "text/html");
		assertEquals("application/json", answer.getOutboundProperty("Content-Type"));

		ExampleGenerator generator = handingOn(new ExampleGenerator());
		// A configured result class wins over the path, and the path's .xml suffix is then ignored
		// too, so the output is JSON.
		generator.setResultClass(ORDER);
		answer = generate(generator, "http.relative.path", "ignored.xml");
		assertTrue(((String) answer.getPayload()).startsWith("{"));

		generator = handingOn(new ExampleGenerator());
		// A configured content type sets both the class, through its class= parameter, and the
		// format, and comes back unchanged as the Content-Type.
		generator.setContentType("application/xml;class=" + ORDER + ";charset=UTF-8");
		answer = generate(generator, "http.relative.path", "ignored.json");
		assertEquals(generator.getContentType(), answer.getOutboundProperty("Content-Type"));
		assertTrue(((String) answer.getPayload()).contains("<customer>_customer_</customer>"));
	}

	@Test
	public void staticFieldsAreLeftAndASelfReferenceEndsInNull() throws Exception {
		// Node's static serialVersionUID is left out, and its next field, of Node's own type,
		// comes out null instead of recursing.
		MuleMessage answer = generate(handingOn(new ExampleGenerator()), "http.relative.path", Node.class.getName());
		assertEquals("{\"name\":\"_name_\",\"next\":null}", answer.getPayload());
	}

	@Test
	public void missingOrUnknownClassIsRefused() throws Exception {
		ExampleGenerator generator = handingOn(new ExampleGenerator());
		// With no relative path no class is named, so the request is refused.
		refused(generator, request("GET", ""));

		// An unknown class is refused as well, with a message left in the ExampleGeneratorErrorMsg
		// outbound property of the request's own message.
		MuleEvent unknown = request("GET", "", "http.relative.path", "org.mule.interceptor.example.Nothing.json");
		refused(generator, unknown);
		assertNotNull(unknown.getMessage().getOutboundProperty("ExampleGeneratorErrorMsg"));
	}
}
