/*
 * Turns a BPMN workflow definition stream into a JAXB process object and fills workflow metadata
 * from it. buildWorkflow reads the stream through a StAX reader with DTDs and external entities
 * disabled and unmarshals it to TDefinitions. It then copies the type and mode attributes of the
 * definitions element into the metadata and returns the first root element. parseWorkflowProcess
 * walks the process's flow elements and hands each one to a handler, picked by its XML local name
 * from a static map, with a general flow element handler as the fallback. All members are static
 * and the class cannot be instantiated.
 */
package com.wellato.workflow.xsd;

import com.wellato.bpmn.vo.TDefinitions;
import com.wellato.bpmn.vo.TFlowElement;
import com.wellato.bpmn.vo.TProcess;
import com.wellato.bpmn.vo.TRootElement;
import com.wellato.workflow.element.handler.WorkflowElementHandler;
import com.wellato.workflow.element.handler.impl.ConnectionElementHandler;
import com.wellato.workflow.element.handler.impl.EventDefinitionHandler;
import com.wellato.workflow.element.handler.impl.FlowElementHandler;
import com.wellato.workflow.element.handler.impl.UserTaskHandler;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMode;
import com.wellato.workflow.metadata.WorkflowType;
import com.wellato.workflow.util.WorkflowJAXBUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class WorkflowXsdHelper {

	/**
	 * Map keys sit alongside FlowElementType values and are matched against the element's local
	 * name only, so they must equal the definition's element names exactly.
	 */
	private static final String SEQUENCE_FLOW = "sequenceFlow";
	private static final String INTERMEDIATE_CATCH_EVENT = "intermediateCatchEvent";
	private static final String INTERMEDIATE_THROW_EVENT = "intermediateThrowEvent";

	/**
	 * Built without a namespace, so only unprefixed type and mode attributes on the definitions
	 * element are matched.
	 */
	private static final QName WORKFLOW_TYPE_QUALIFIED_NAME = new QName("type");
	private static final QName WORKFLOW_MODE_QUALIFIED_NAME = new QName("mode");

	private static final WorkflowElementHandler FLOW_METADATA_HANDLER = new FlowElementHandler();
	/**
	 * Handlers are created once when the class loads, so any state a handler keeps is shared
	 * across every workflow parsed.
	 */
	private static final Map<String, WorkflowElementHandler> METADATA_HANDLERS = initAllMetadataHandlers();

	/**
	 * Parses the given BPMN workflow definition, sets the workflow type and
	 * mode in the workflow metadata and returns the process root element.
	 * 
	 * @param workflowStream
	 *            - stream of the workflow definition
	 * @param workFlowMetadata
	 *            - metadata that receives the workflow type and mode
	 * @return the first root element as process
	 * @throws WorkflowException
	 */
	public static TProcess buildWorkflow(InputStream workflowStream, WorkFlowMetadata workFlowMetadata)
			throws WorkflowException {

		// Every failure is wrapped in a WorkflowException with the service-definition loading
		// code. This includes an empty root element list and a first root element that is not a
		// process.
		try {
			final XMLStreamReader xmlStreamReader = getXMLStreamReader(workflowStream);
			final Unmarshaller um = WorkflowJAXBUtil.getUnmarshaller();

			final JAXBElement<TDefinitions> definitions = um.unmarshal(xmlStreamReader, TDefinitions.class);

			final Map<QName, String> workflowDefOtherAttributesMap = definitions.getValue().getOtherAttributes();
			setWorkFlowTypeAndModeInWorkflowMetaData(workflowDefOtherAttributesMap, workFlowMetadata);

			List<JAXBElement<? extends TRootElement>> rootElement = definitions.getValue().getRootElement();

			return (TProcess) rootElement.get(0).getValue(); // The process is
																// the first
																// root element
		} catch (Exception e) {
			throw new WorkflowException("Error occurred while loading workflow", WorkflowException.WORKFLOW_ERROR_LOADING_SERVICE_DEF, e);
		}
	}

	/**
	 * Parses the definition the same way but only returns the definitions element's extra
	 * attributes. Unlike buildWorkflow, it touches no metadata and lets stream and JAXB errors
	 * propagate unwrapped.
	 */
	public static Map<QName, String> getWorkflowDefOtherAttributesMap(InputStream workflowStream)
			throws XMLStreamException, JAXBException {
		final XMLStreamReader xmlStreamReader = getXMLStreamReader(workflowStream);
		final Unmarshaller um = WorkflowJAXBUtil.getUnmarshaller();
		final JAXBElement<TDefinitions> definitions = um.unmarshal(xmlStreamReader, TDefinitions.class);

		return definitions.getValue().getOtherAttributes();
	}

	/**
	 * Traverses the flow elements of the workflow process and parses each one
	 * with the handler registered for its element type (like
	 * UserTask,EventDefinition,ConnectionElement) into the workflow metadata.
	 * 
	 * @param workflowProcess
	 * @param workflowMetadata
	 * @throws WorkflowException
	 */
	public static void parseWorkflowProcess(TProcess workflowProcess, WorkFlowMetadata workflowMetadata)
			throws WorkflowException {
		final List<JAXBElement<? extends TFlowElement>> jaxbFlowElements = workflowProcess.getFlowElement();

		for (JAXBElement<? extends TFlowElement> jaxbFlowElement : jaxbFlowElements) {
			String flowElementType = jaxbFlowElement.getName().getLocalPart();
			TFlowElement flowElement = jaxbFlowElement.getValue();

			// Any local name not among the six registered keys goes to the shared
			// FlowElementHandler.
			WorkflowElementHandler metadataHandler = METADATA_HANDLERS.getOrDefault(flowElementType,
					FLOW_METADATA_HANDLER);
			// The local name is passed along with the element, so one handler class can serve
			// several element kinds, as the event definition handler does.
			metadataHandler.parseWorkflowElement(flowElementType, flowElement, workflowMetadata);
		}
	}

	private static Map<String, WorkflowElementHandler> initAllMetadataHandlers() {
		Map<String, WorkflowElementHandler> metadataHandlers = new HashMap<>();

		metadataHandlers.put(SEQUENCE_FLOW, new ConnectionElementHandler());
		metadataHandlers.put(FlowElementType.USER_TASK.getType(), new UserTaskHandler());
		// Four keys map to EventDefinitionHandler, each with its own instance.
		metadataHandlers.put(FlowElementType.START_EVENT.getType(), new EventDefinitionHandler());
		metadataHandlers.put(INTERMEDIATE_CATCH_EVENT, new EventDefinitionHandler());
		metadataHandlers.put(INTERMEDIATE_THROW_EVENT, new EventDefinitionHandler());
		metadataHandlers.put(FlowElementType.END_EVENT.getType(), new EventDefinitionHandler());

		return metadataHandlers;
	}

	private static void setWorkFlowTypeAndModeInWorkflowMetaData(Map<QName, String> workflowDefOtherAttributesMap,
			WorkFlowMetadata workFlowMetadata) throws WorkflowException {
		// With no extra attributes at all, the type defaults to OBJECT and the mode is left
		// untouched. When attributes exist but lack a non-blank type, no type is set here.
		if (MapUtils.isNotEmpty(workflowDefOtherAttributesMap)) {
			if (workflowDefOtherAttributesMap.containsKey(WORKFLOW_TYPE_QUALIFIED_NAME)) {
				String workflowType = workflowDefOtherAttributesMap.get(WORKFLOW_TYPE_QUALIFIED_NAME);
				if (StringUtils.isNotBlank(workflowType)) {
					// Alias resolution belongs to WorkflowType; what an unknown alias yields is
					// decided there.
					workFlowMetadata.setWorkflowType(WorkflowType.getWorkflowTypeByAlias(workflowType));
				}
			}
			if (workflowDefOtherAttributesMap.containsKey(WORKFLOW_MODE_QUALIFIED_NAME)) {
				String mode = workflowDefOtherAttributesMap.get(WORKFLOW_MODE_QUALIFIED_NAME);
				if (StringUtils.isNotBlank(mode)) {
					workFlowMetadata.setWorkflowMode(WorkflowMode.getWorkflowModeByAlias(mode));
				}
			}
		} else {
			workFlowMetadata.setWorkflowType(WorkflowType.OBJECT);
		}
	}

	private static XMLStreamReader getXMLStreamReader(InputStream workflowStream) throws XMLStreamException {
		final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Both properties are set before the reader is created, so entity and DTD processing are
		// off for the whole parse.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This
																			// disables
																			// DTDs
																			// entirely
																			// for
																			// that
																			// factory
		return xmlInputFactory.createXMLStreamReader(workflowStream);
	}

	/**
	 * Private and empty, so the class serves only as a holder of static helpers.
	 */
	private WorkflowXsdHelper() {
	}
}
