/*
 * Runs one command-line request through one of two flows registered in a fresh MuleContext. The
 * orders flow unmarshals the stdin body and prints the resulting class name and its JSON, and the
 * examples flow serves generated sample objects. A path argument that starts with examples/ picks
 * the examples flow, and the optional third argument becomes its Accept header or else the
 * Content-Type header. A failure prints the error message and any error property, then exits with
 * status 1.
 */
package org.mule.interceptor.example;

import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.interceptor.ExampleGenerator;
import org.mule.interceptor.MarshalObjectInterceptor;
import org.mule.interceptor.UnMarshalObjectInterceptor;

/**
 * Plays the host's part: two flows as a Mule config would make them, fed one request
 * as Mule's HTTP transport would. Usage: ExampleFlows METHOD PATH [HEADER]
 */
public class ExampleFlows {

	public static void main(String[] args) throws Exception {
		MuleContext context = new DefaultMuleContextFactory().createMuleContext();
		// This processor stands in for the rest of the flow: it prints what the unmarshaller
		// produced, turned back into JSON, and returns the event unchanged.
		Flow orders = flow("orders", context, new UnMarshalObjectInterceptor(), event -> {
			Object payload = event.getMessage().getPayload();
			System.out.println(payload.getClass().getName());
			try {
				System.out.println(MarshalObjectInterceptor.doTransformJSON(payload.getClass(), payload));
			} catch (Exception e) {
				throw new DefaultMuleException(e);
			}
			return event;
		});
		Flow examples = flow("examples", context, new ExampleGenerator());
		context.start();

		// A GET carries an empty body, and any other method reads stdin as UTF-8 up to its end.
		DefaultMuleMessage message = new DefaultMuleMessage(args[0].equalsIgnoreCase("get") ? "" : IOUtils.toString(System.in, "UTF-8"), context);
		message.setInboundProperty("http.method", args[0]);
		Flow flow = orders;
		String header = "Content-Type";
		if (args[1].startsWith("examples/")) {
			flow = examples;
			header = "Accept";
			// The generator sees the path without its examples/ prefix, so
			// examples/org.mule.interceptor.example.Order.xml becomes
			// org.mule.interceptor.example.Order.xml.
			message.setInboundProperty("http.relative.path", args[1].substring("examples/".length()));
		}
		if (args.length > 2) {
			message.setInboundProperty(header, args[2]);
		}

		int status = 0;
		try {
			MuleMessage answer = flow.process(new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, flow)).getMessage();
			if (flow == examples) {
				System.out.println((String) answer.getOutboundProperty("Content-Type"));
				System.out.println(answer.getPayload());
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			// UnMarshalObjectErrorMsg is checked first, with ExampleGeneratorErrorMsg as its
			// default.
			String error = message.getOutboundProperty("UnMarshalObjectErrorMsg", message.getOutboundProperty("ExampleGeneratorErrorMsg"));
			if (error != null) {
				System.err.println(error);
			}
			status = 1;
		}
		// The context is disposed on both paths, before System.exit, which runs only for a nonzero
		// status.
		context.dispose();
		if (status != 0) {
			System.exit(status);
		}
	}

	private static Flow flow(String name, MuleContext context, MessageProcessor... processors) throws Exception {
		Flow flow = new Flow(name, context);
		flow.setMessageProcessors(Arrays.asList(processors));
		context.getRegistry().registerFlowConstruct(flow);
		return flow;
	}
}
