/*
 * Holds one JAXBContext for the workflow's bound value classes and hands out fresh marshallers and
 * unmarshallers from it. Bound objects are deep-copied by marshalling them to XML text and
 * unmarshalling that text.
 */
package com.wellato.workflow.util;

import com.wellato.bpmn.vo.TDefinitions;
import com.wellato.component.vo.ComponentVo;
import com.wellato.email.vo.EmailData;
import com.wellato.events.vo.EventMetaVo;
import com.wellato.looping.vo.LoopingConfigVo;
import com.wellato.rules.vo.Condition;
import com.wellato.rules.vo.Expression;
import com.wellato.rules.vo.RulesConfig;
import com.wellato.service.vo.Services;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public final class WorkflowJAXBUtil {

	private static JAXBContext context = setJAXBContext();

    private static JAXBContext setJAXBContext() {
        try {
            // add any of the JAXB bindings here to support that JAXB class to marshal to xml or vice-versa
	        context = JAXBContext.newInstance(TDefinitions.class, ComponentVo.class, Services.class,
	                RulesConfig.class, EmailData.class, Expression.class, Condition.class, EventMetaVo.class, LoopingConfigVo.class);
        } catch (JAXBException e) {
            // Because this runs from the static field initializer, the failure surfaces as
            // ExceptionInInitializerError and the class cannot be used.
            throw new RuntimeException(e);
        }
        return context;
    }

	/**
	 * A new instance is made on each call: JAXBContext is thread-safe, but marshallers and
	 * unmarshallers are not.
	 */
	public static Unmarshaller getUnmarshaller() throws JAXBException, NullPointerException {
		return context.createUnmarshaller();
	}

	public static Marshaller getMarshaller() throws JAXBException, NullPointerException {
		return context.createMarshaller();
	}

	/**
	 * The copy shares no references with the source. It works only for classes known to the
	 * context, and because the cast is unchecked, a mismatched result fails where the caller
	 * assigns it.
	 */
	public static <T> T getClonedObject(T object) throws JAXBException {

		Marshaller marshaller = getMarshaller();
		Unmarshaller unmarshaller = getUnmarshaller();

		StringWriter stringWriter = new StringWriter();
		marshaller.marshal(object, stringWriter);

		StringReader reader = new StringReader(stringWriter.toString());
		return (T) unmarshaller.unmarshal(reader);
	}

	private WorkflowJAXBUtil() {

	}
}
