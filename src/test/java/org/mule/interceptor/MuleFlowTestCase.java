package org.mule.interceptor;

import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transformer.TransformerException;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.processor.AbstractInterceptingMessageProcessor;

/** Joins a processor into a flow of a real MuleContext, the way a Mule config does. */
public abstract class MuleFlowTestCase {

	/**
	 * Class name of the sample Order, used as a path or as a class= parameter.
	 */
	protected static final String ORDER = "org.mule.interceptor.example.Order";

	protected static MuleContext context;
	protected static Flow flow;

	/** The event that the processor handed on to the next one. */
	protected MuleEvent received;

	@BeforeClass
	public static void startMule() throws Exception {
		// One context and flow are shared by every test in the class; events are built against
		// this flow.
		context = new DefaultMuleContextFactory().createMuleContext();
		flow = new Flow("test", context);
	}

	@AfterClass
	public static void stopMule() {
		context.dispose();
	}

	/** An event as Mule's HTTP transport makes it: the body, the method and header name/value pairs. */
	protected MuleEvent request(String method, String body, String... properties) {
		DefaultMuleMessage message = new DefaultMuleMessage(body, context);
		message.setInboundProperty("http.method", method);
		// properties are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			message.setInboundProperty(properties[i], properties[i + 1]);
		}
		return new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, flow);
	}

	protected <T extends AbstractInterceptingMessageProcessor> T handingOn(T processor) {
		// Records the event handed to the next processor. received stays null if nothing is ever
		// handed on.
		processor.setListener(event -> received = event);
		return processor;
	}

	/**
	 * Passes only on TransformerException. Any other exception propagates and fails the test.
	 */
	protected static void refused(MessageProcessor processor, MuleEvent event) throws Exception {
		try {
			processor.process(event);
			fail("no TransformerException");
		} catch (TransformerException e) {
		}
	}
}
