/*
 * Checks that UnMarshalObjectInterceptor turns a JSON or XML request body into an object of the
 * class named by a class= parameter of Content-Type or by setResultClass, then hands the new event
 * on. Requests are built and processed through MuleFlowTestCase, and each result is read from
 * received.
 */
package org.mule.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.mule.api.MuleEvent;
import org.mule.interceptor.example.Order;

public class UnMarshalObjectInterceptorTest extends MuleFlowTestCase {

	@Test
	public void jsonBodyBecomesObjectOfContentTypeClass() throws Exception {
		UnMarshalObjectInterceptor interceptor = handingOn(new UnMarshalObjectInterceptor());
		// Parameters after the media type are accepted with or without a space after the
		// semicolon.
		interceptor.process(request("POST", "{\"customer\":\"Ann\",\"number\":42,\"items\":[{\"name\":\"pen\",\"quantity\":3}]}",
				"Content-Type", "application/json;class=" + ORDER + "; charset=UTF-8"));

		Order order = (Order) received.getMessage().getPayload();
		assertEquals("Ann", order.customer);
		assertEquals(42, order.number);
		assertEquals("pen", order.items.get(0).name);
		assertEquals(3, order.items.get(0).quantity);
	}

	@Test
	public void xmlBodyBecomesObjectOfResultClass() throws Exception {
		UnMarshalObjectInterceptor interceptor = handingOn(new UnMarshalObjectInterceptor());
		// With no class= parameter in the Content-Type, the class comes from setResultClass.
		// Repeated notes elements fill one list.
		interceptor.setResultClass(ORDER);
		interceptor.process(request("PUT", "<order><customer>Bob</customer><notes>a</notes><notes>b</notes></order>",
				"Content-Type", "application/xml"));

		Order order = (Order) received.getMessage().getPayload();
		assertEquals("Bob", order.customer);
		assertEquals(2, order.notes.size());
	}

	@Test
	public void getUsesDefaultContentType() throws Exception {
		UnMarshalObjectInterceptor interceptor = handingOn(new UnMarshalObjectInterceptor());
		interceptor.setDefaultContentType("application/json;class=" + ORDER);
		// For a GET the default content type replaces the request's own, so the body is read as
		// JSON into Order rather than as XML into String.
		interceptor.process(request("GET", "{\"customer\":\"Cy\"}", "Content-Type", "application/xml;class=java.lang.String"));

		assertEquals("Cy", ((Order) received.getMessage().getPayload()).customer);
	}

	@Test
	public void otherContentTypeIsHandedOnUntouched() throws Exception {
		UnMarshalObjectInterceptor interceptor = handingOn(new UnMarshalObjectInterceptor());
		// A text/plain body is handed on unparsed, even though a class is named.
		interceptor.process(request("POST", "plain", "Content-Type", "text/plain;class=" + ORDER));

		assertEquals("plain", received.getMessage().getPayload());
	}

	@Test
	public void missingClassOrBadBodyIsRefused() throws Exception {
		UnMarshalObjectInterceptor interceptor = handingOn(new UnMarshalObjectInterceptor());
		// JSON with no class named anywhere is refused.
		refused(interceptor, request("POST", "{}", "Content-Type", "application/json"));

		MuleEvent badJson = request("POST", "{\"number\":", "Content-Type", "application/json;class=" + ORDER);
		refused(interceptor, badJson);
		// A truncated body is refused, and the parse error is left in the UnMarshalObjectErrorMsg
		// outbound property.
		assertNotNull(badJson.getMessage().getOutboundProperty("UnMarshalObjectErrorMsg"));

		// An XML body whose DOCTYPE declares an external entity is refused as well.
		refused(interceptor, request("POST", "<!DOCTYPE order [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><order><customer>&x;</customer></order>",
				"Content-Type", "application/xml;class=" + ORDER));
		// received stays null because none of the refused requests reached the listener.
		assertNull(received);
	}
}
