/*
 * Turns an object into a JSON string with Jackson or an XML string with JAXB, each through a
 * StringWriter that a finally block closes quietly. Both methods are static and share only the
 * trace logger, so they need no setup or call order.
 */
package org.mule.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MarshalObjectInterceptor {

	public static Logger log = Logger.getLogger(MarshalObjectInterceptor.class);

	public static String doTransformJSON(Class iClass, Object obj) throws Exception {
		log.trace("transformJSON");

		StringWriter w = null;

		try {
			ObjectMapper mapper=new ObjectMapper();
			w = new StringWriter();
			mapper.writeValue( w, obj );

			return w.toString();
		} finally {
			if(w != null) {
				IOUtils.closeQuietly(w);
			}
		}
	}

	public static String doTransformXML(Class iClass, Object obj) throws JAXBException {
		log.trace("transformXML");

		StringWriter w = null;

		try {
			// A new JAXBContext bound to iClass is built on each call, and obj is marshalled
			// through that context's marshaller.
			JAXBContext context = JAXBContext.newInstance( iClass );

			Marshaller marshaller = context.createMarshaller();
			w = new StringWriter();
			marshaller.marshal( obj, w );

			return w.toString();

		} catch (JAXBException e) {
			// A JAXBException with no cause is rethrown as it is; otherwise a new one is thrown
			// whose message is the cause's toString, so callers see the underlying error text.
			if (e.getCause() == null) {
				throw e;
			}
			throw new JAXBException(e.getCause().toString());

		} finally {
			if(w != null) {
				IOUtils.closeQuietly(w);
			}
		}
	}

}
