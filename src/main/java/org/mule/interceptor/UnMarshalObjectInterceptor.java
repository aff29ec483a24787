/*
 * Turns the request body into an instance of a named Java class before the rest of the flow sees
 * it. The media type is the inbound Content-Type, except on GET, else defaultContentType. The
 * class is resultClass, else the ';class=' parameter of that type. JSON is parsed with Jackson and
 * XML with JAXB; any other type leaves the payload as it is. Failures set the
 * UnMarshalObjectErrorMsg outbound property and surface as a TransformerException.
 */
package org.mule.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.interceptor.Interceptor;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.processor.AbstractInterceptingMessageProcessor;

public class UnMarshalObjectInterceptor extends AbstractInterceptingMessageProcessor implements Interceptor {

	public static Logger log = Logger.getLogger(UnMarshalObjectInterceptor.class);
	
	private String resultClass = null;
	/**
	 * Used when the request is a GET or carries no Content-Type; with a ';class=' suffix it can
	 * also name the target class.
	 */
	private String defaultContentType = "application/json";
	
	public UnMarshalObjectInterceptor() {
	}

	public String getResultClass() {
		return resultClass;
	}

	public void setResultClass(String resultClass) {
		this.resultClass = resultClass;
	}

	public String getDefaultContentType() {
		return defaultContentType;
	}

	public void setDefaultContentType(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}

	public MuleEvent process(MuleEvent event) throws MuleException {
		MuleMessage message = event.getMessage();
		log.trace("message.getInboundProperty.Content-Type:"+message.getInboundProperty("Content-Type"));
		
		String contentType = null;
		String outputClassName = null;
		
		if(!((String) message.getInboundProperty("http.method")).equalsIgnoreCase("get")) {
			contentType = (String) message.getInboundProperty("Content-Type");
		}
		
		if(contentType == null) {
			contentType = defaultContentType;
		}
		
		if(resultClass != null) {
			outputClassName = resultClass;
		} else {
			int classIndex = contentType.lastIndexOf(";class=");
			// A missing or too-early ';class=' (index -1 to 4) is an error when resultClass is
			// unset; e.g. the bare default 'application/json' fails here.
			if (classIndex < 5) {
				throw new TransformerException(MessageFactory.createStaticMessage("Missing ';class=<java.classname>' at the end of the Content-Type"));
			}
			outputClassName = contentType.substring(classIndex+7);
			int endOfClassName = outputClassName.indexOf(";");
			if (endOfClassName > 0) {
				outputClassName = outputClassName.substring(0, endOfClassName);
			}
			outputClassName = outputClassName.trim();
		}

		try {
			// JSON is tested first, so a type naming both formats is parsed as JSON.
			if (contentType.contains("application/json")) {
				message.setPayload(transformJSON(message, outputClassName));
				return super.processNext(event);
			} else if (contentType.contains("application/xml")) {
				message.setPayload(transformXML(message, outputClassName));
				return super.processNext(event);
			} else {
				return super.processNext(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.setOutboundProperty("UnMarshalObjectErrorMsg", e.toString());
			throw new TransformerException(MessageFactory.createStaticMessage("UnMarshal Exception: "+e.toString()));
		} 
	}
	
	private Object transformJSON(MuleMessage message, String outputClassName) throws Exception {
		Class outputClass=Class.forName(outputClassName);
		return doTransformJSON(outputClass, message.getPayloadAsString());
	}	
	
	/**
	 * A new ObjectMapper per call reads the whole payload as iClass, and the reader is closed
	 * quietly either way.
	 */
	public static Object doTransformJSON(Class iClass, String payload) throws Exception {
		log.trace("transformJSON");
		
		StringReader r = null;
		
		try {
			ObjectMapper mapper=new ObjectMapper();
			r = new StringReader( payload );
			return mapper.readValue( r, iClass);
		} finally {
			if(r != null) {
				IOUtils.closeQuietly(r);
			}
		}
	}

	private Object transformXML(MuleMessage message, String outputClassName) throws Exception {
		Class outputClass=Class.forName(outputClassName);
		return doTransformXML(outputClass, message.getPayloadAsString());
	}
			
	/**
	 * Parses through a StAX reader built with the settings below rather than giving the string to
	 * the unmarshaller directly. A JAXBException with a cause is replaced by a new one carrying
	 * only the cause's text. A stream-setup failure is wrapped without a cause, so it is rethrown
	 * unchanged.
	 */
	public static Object doTransformXML(Class iClass, String payload) throws JAXBException {
        log.trace("transformXML");

        StringReader r = null;
        
        try {
	    	   
	    	// A fresh context per call, bound to iClass alone.
	    	JAXBContext context = JAXBContext.newInstance( iClass );
	    	
	    	Unmarshaller unmarshaller = context.createUnmarshaller();
	    	r = new StringReader( payload );

	    	// The payload is untrusted: no DTDs or external entities
	    	XMLInputFactory xif = XMLInputFactory.newFactory();
	    	xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	    	xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    	XMLStreamReader xsr;
	    	try {
	    		xsr = xif.createXMLStreamReader( r );
	    	} catch (XMLStreamException xse) {
	    		throw new JAXBException(xse.toString());
	    	}
	    	return unmarshaller.unmarshal( xsr );
	    	
        } catch (JAXBException e) {
        	if (e.getCause() == null) {
        		throw e;
        	}
    		throw new JAXBException(e.getCause().toString());

    	} finally {
			if(r != null) {
				IOUtils.closeQuietly(r);
			}
		}
    }

}
