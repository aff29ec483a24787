/*
 * Builds a sample instance of a named class and sends it down the flow as an XML or JSON payload.
 * The class name comes from resultClass, else a ';class=' parameter in contentType, else the
 * request's relative path. A '.json' or '.xml' suffix on that name is stripped, and it also picks
 * the format. examples(String) creates the object through its no-argument constructor, fills each
 * declared non-static field with fixed sample values, and recurses into nested classes and list
 * elements. A per-thread set of classes under construction stops that recursion from looping on
 * self-referencing types.
 */
package org.mule.interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.interceptor.Interceptor;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.processor.AbstractInterceptingMessageProcessor;

public class ExampleGenerator extends AbstractInterceptingMessageProcessor implements Interceptor {

	public static Logger log = Logger.getLogger(ExampleGenerator.class);
	
	private String resultClass = null;
	/**
	 * Besides choosing XML or JSON, this may carry ';class=' naming the class, and it is sent as
	 * the outbound Content-Type whenever it mentions either format.
	 */
	private String contentType = null;
	
	// The classes being built on this thread: a field back to one of them is left null
	private static final ThreadLocal<Set<String>> building = ThreadLocal.withInitial(HashSet::new);
	
	public ExampleGenerator() {
	}

	public String getResultClass() {
		return resultClass;
	}

	public void setResultClass(String resultClass) {
		this.resultClass = resultClass;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Sets the outbound Content-Type before serializing, then replaces the payload and calls the
	 * next processor; any failure in that step lands in the ExampleGeneratorErrorMsg outbound
	 * property and is rethrown as a TransformerException.
	 */
	public MuleEvent process(MuleEvent event) throws MuleException {
		MuleMessage message = event.getMessage();
			
		String outputClassName = null;
		String useContentType = contentType;
	
		if(resultClass != null) {
			outputClassName = resultClass;
		} else if(contentType != null) {
			int classIndex = contentType.lastIndexOf(";class=");
			// The index must be at least 5, so an absent parameter (-1) is ignored; e.g.
			// 'application/json;class=com.x.Foo;charset=UTF-8' has ';class=' at 16, the name
			// starts at 23, and cutting at the next ';' leaves 'com.x.Foo'.
			if (classIndex > 4) {
				outputClassName = contentType.substring(classIndex+7);
				int endOfClassName = outputClassName.indexOf(";");
				if (endOfClassName > 0) {
					outputClassName = outputClassName.substring(0, endOfClassName);
				}
				outputClassName = outputClassName.trim();
			}			
		}
		
		if(outputClassName == null) {
			outputClassName = (String) message.getInboundProperty("http.relative.path");
		}
		
		if(outputClassName == null || outputClassName.trim().length() <= 0) {
			throw new TransformerException(MessageFactory.createStaticMessage("No class name was specified in the request URL or in the resultClass property"));
		}

		// Case-insensitive: 'com.x.Foo.JSON' (length 14) loses 5 characters to become 'com.x.Foo'
		// and, unless contentType is configured, selects JSON.
		if(outputClassName.toLowerCase().endsWith(".json")) {
			outputClassName = outputClassName.substring(0, outputClassName.length()-5);
			if(useContentType == null) {
				useContentType = "application/json";
			}
		} else if(outputClassName.toLowerCase().endsWith(".xml")) {
			outputClassName = outputClassName.substring(0, outputClassName.length()-4);
			if(useContentType == null) {
				useContentType = "application/xml";
			}
		}
		
		if(useContentType == null) {
			useContentType = (String) message.getInboundProperty("Accept");
		}
		
		// Anything naming neither format, e.g. an Accept of 'text/html', falls back to JSON, so
		// the outbound Content-Type always names one of the two.
		if(useContentType == null || !(useContentType.contains("application/json") || useContentType.contains("application/xml"))) {
			useContentType = "application/json";
		}
		
		message.setOutboundProperty("Content-Type", useContentType);
		
		try {
			message.setPayload(examples(outputClassName, useContentType));
			return super.processNext(event);
		} catch (Exception e) {
			e.printStackTrace();
			message.setOutboundProperty("ExampleGeneratorErrorMsg", e.toString());
			throw new TransformerException(MessageFactory.createStaticMessage("Example Generator Exception: "+e.toString()));
		} 
	}	


	/**
	 * Picks a sample from the field's generic type string and stores it in obj. A
	 * 'java.util.List<T>' type gets a fresh ArrayList, set on the field first, then two copies of
	 * T's sample. Class.toString adds a 'class ' prefix, which is stripped, while primitives such
	 * as 'int' arrive bare. Unmatched types are built recursively through examples(String).
	 */
	private static void assignFieldValue(Object obj, String inputFieldClassName, Field field) throws Exception {
		
		ArrayList listObj = null;
		
		String fieldClassName = inputFieldClassName;
		
		if(inputFieldClassName.startsWith("java.util.List<")) {
			// Example: 'java.util.List<com.x.Item>' leaves 'com.x.Item', dropping the prefix and
			// the closing '>'.
			fieldClassName = inputFieldClassName.substring("java.util.List<".length(), inputFieldClassName.length()-1);
			listObj = new ArrayList();
			field.set(obj, listObj);
		} else if(inputFieldClassName.startsWith("class ")) {
			fieldClassName = inputFieldClassName.substring("class ".length(), inputFieldClassName.length());
		}
		
		if(fieldClassName.equals("java.lang.String")) {
			StringBuilder sb=new StringBuilder();
			// A String sample echoes the field name, e.g. field city gets '_city_'.
			sb.append("_").append(field.getName()).append("_");
			if(listObj != null) {
				listObj.add(sb.toString());
				listObj.add(sb.toString());
				listObj = null;
			} else {
				field.set(obj, sb.toString());
			}
		} else if(fieldClassName.equals("java.util.Date")) {
			// The current instant; the UTC calendar does not shift it, since a Date holds no zone.
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date d = now.getTime();
			if(listObj != null) {
				listObj.add(d);
				listObj.add(d);
				listObj = null;
			} else {
				field.set(obj, d);
			}
		} else if(fieldClassName.equals("java.lang.Boolean")) {
			if(listObj != null) {
				listObj.add(true);
				listObj.add(true);
				listObj = null;
			} else {
				field.set(obj, true);
			}
		} else if(fieldClassName.equals("java.lang.Short")) {
			if(listObj != null) {
				listObj.add(new Short((short) 7));
				listObj.add(new Short((short) 7));
				listObj = null;
			} else {
				field.set(obj, new Short((short) 7));
			}
		} else if(fieldClassName.equals("java.lang.Byte")) {
			if(listObj != null) {
				listObj.add(new Byte((byte)'B'));
				listObj.add(new Byte((byte)'B'));
				listObj = null;
			} else {
				field.set(obj, new Byte((byte)'B'));
			}
		} else if(fieldClassName.equals("java.lang.Integer")) {
			if(listObj != null) {
				listObj.add(new Integer(10));
				listObj.add(new Integer(10));
				listObj = null;
			} else {
				field.set(obj, new Integer(10));
			}
		} else if(fieldClassName.equals("java.lang.Long")) {
			if(listObj != null) {
				listObj.add(new Long(999999));
				listObj.add(new Long(999999));
				listObj = null;
			} else {
				field.set(obj, new Long(999999));
			}
		} else if(fieldClassName.equals("java.lang.Float")) {
			if(listObj != null) {
				listObj.add(new Float(34.80));
				listObj.add(new Float(34.80));
				listObj = null;
			} else {
				field.set(obj, new Float(34.80));
			}
		} else if(fieldClassName.equals("java.lang.Double")) {
			if(listObj != null) {
				listObj.add(new Double(8888888.6));
				listObj.add(new Double(8888888.6));
				listObj = null;
			} else {
				field.set(obj, new Double(8888888.6));
			}
		} else if(fieldClassName.equals("boolean")) {
			if(listObj != null) {
				listObj.add(true);
				listObj.add(true);
				listObj = null;
			} else {
				field.set(obj, true);
			}
		} else if(fieldClassName.equals("short")) {
			if(listObj != null) {
				listObj.add(7);
				listObj.add(7);
				listObj = null;
			} else {
				field.set(obj, (short) 7);
			}
		} else if(fieldClassName.equals("char")) {
			if(listObj != null) {
				listObj.add('B');
				listObj.add('B');
				listObj = null;
			} else {
				field.set(obj, 'B');
			}
		} else if(fieldClassName.equals("byte")) {
			if(listObj != null) {
				listObj.add((byte)'B');
				listObj.add((byte)'B');
				listObj = null;
			} else {
				field.set(obj, (byte)'B');
			}
		} else if(fieldClassName.equals("int")) {
			if(listObj != null) {
				listObj.add(10);
				listObj.add(10);
				listObj = null;
			} else {
				field.set(obj, 10);
			}
		} else if(fieldClassName.equals("long")) {
			if(listObj != null) {
				listObj.add(999999L);
				listObj.add(999999L);
				listObj = null;
			} else {
				field.set(obj, 999999L);
			}
		} else if(fieldClassName.equals("float")) {
			if(listObj != null) {
				listObj.add(34.80F);
				listObj.add(34.80F);
				listObj = null;
			} else {
				field.set(obj, 34.80F);
			}
		} else if(fieldClassName.equals("double")) {
			if(listObj != null) {
				listObj.add(8888888.6D);
				listObj.add(8888888.6D);
				listObj = null;
			} else {
				field.set(obj, 8888888.6D);
			}
		} else {
			// A class already being built on this thread yields null, so a self-referencing list
			// holds two nulls.
			if(listObj != null) {
				listObj.add(examples(fieldClassName));
				listObj.add(examples(fieldClassName));
				listObj = null;
			} else {
				field.set(obj, examples(fieldClassName));
			}
		} 	
	}
	
	/**
	 * Returns null when the class is already under construction on this thread. For example, if A
	 * has a field of type B that points back to A, then A.b is filled but A.b.a stays null. The
	 * finally block removes the name again, so a later sibling field of the same type is still
	 * built, and the set is empty after the outer call even on failure.
	 */
	public static Object examples(String outputClassName) throws Exception {
		if(!building.get().add(outputClassName)) {
			return null;
		}
		try {
			Class outputClass=Class.forName(outputClassName);
			Object exampleObj = outputClass.newInstance();
			
			// getDeclaredFields skips inherited fields, so superclass fields keep their
			// constructor values.
			Field[] fields = outputClass.getDeclaredFields();
			for (Field field : fields) {
				if(Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String fieldClassName = field.getGenericType().toString();
				field.setAccessible(true);
				assignFieldValue(exampleObj, fieldClassName, field);
			}
			
			return exampleObj;
		} finally {
			building.get().remove(outputClassName);
		}
	}
	
    /**
     * Passes the class and its sample to MarshalObjectInterceptor's XML method when the type
     * mentions application/xml, else to its JSON method.
     */
    public static String examples(String outputClassName, String contentType) throws Exception {
    	Class outputClass=Class.forName(outputClassName);
    	
    	Object exampleObj = examples(outputClassName);	
		if (contentType.contains("application/xml")) {
			return MarshalObjectInterceptor.doTransformXML(outputClass, exampleObj);
		} else {
			return MarshalObjectInterceptor.doTransformJSON(outputClass, exampleObj);
		}
    }
}
