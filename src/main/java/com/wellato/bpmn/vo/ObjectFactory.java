/*
 * Registers with JAXB each element name of the BPMN model namespace together with the Java type
 * bound to it, and builds the JAXBElement that pairs that name with a value. Three names,
 * rootElement, flowElement and eventDefinition, have no head and serve as heads. The others name
 * one of those three as their head, so a list field that refers to a head by @XmlElementRef takes,
 * for example, a startEvent or a serviceTask from the XML as a JAXBElement that keeps the name
 * that was written. Several names share one class, so the element name, not the class, tells those
 * kinds apart. TDefinitions pulls this registry into the JAXB context through @XmlSeeAlso.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The BPMN element names, and the substitution groups of root elements, flow elements and event
 * definitions.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    /**
     * Head of the group that TDefinitions.getRootElement collects; process is the only member
     * declared here.
     */
    @XmlElementDecl(namespace = NS, name = "rootElement")
    public JAXBElement<TRootElement> createRootElement(TRootElement value) {
        return new JAXBElement<>(new QName(NS, "rootElement"), TRootElement.class, value);
    }

    /**
     * Head of the group that TProcess.getFlowElement collects; the events, tasks, gateways and
     * sequence flow below all name it as their head.
     */
    @XmlElementDecl(namespace = NS, name = "flowElement")
    public JAXBElement<TFlowElement> createFlowElement(TFlowElement value) {
        return new JAXBElement<>(new QName(NS, "flowElement"), TFlowElement.class, value);
    }

    /**
     * Head of the group that TCatchEvent and TThrowEvent read; the signal and timer event
     * definitions below substitute for it.
     */
    @XmlElementDecl(namespace = NS, name = "eventDefinition")
    public JAXBElement<TEventDefinition> createEventDefinition(TEventDefinition value) {
        return new JAXBElement<>(new QName(NS, "eventDefinition"), TEventDefinition.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "process", substitutionHeadNamespace = NS, substitutionHeadName = "rootElement")
    public JAXBElement<TProcess> createProcess(TProcess value) {
        return new JAXBElement<>(new QName(NS, "process"), TProcess.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "startEvent", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TStartEvent> createStartEvent(TStartEvent value) {
        return new JAXBElement<>(new QName(NS, "startEvent"), TStartEvent.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "endEvent", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TEndEvent> createEndEvent(TEndEvent value) {
        return new JAXBElement<>(new QName(NS, "endEvent"), TEndEvent.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "intermediateCatchEvent", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TIntermediateCatchEvent> createIntermediateCatchEvent(TIntermediateCatchEvent value) {
        return new JAXBElement<>(new QName(NS, "intermediateCatchEvent"), TIntermediateCatchEvent.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "intermediateThrowEvent", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TIntermediateThrowEvent> createIntermediateThrowEvent(TIntermediateThrowEvent value) {
        return new JAXBElement<>(new QName(NS, "intermediateThrowEvent"), TIntermediateThrowEvent.class, value);
    }

    /**
     * The four task factories differ only in the QName and all bind TTask, so a reader must check
     * JAXBElement.getName to tell a serviceTask from a userTask; marshalling through
     * createSendTask writes a sendTask element.
     */
    @XmlElementDecl(namespace = NS, name = "serviceTask", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TTask> createServiceTask(TTask value) {
        return new JAXBElement<>(new QName(NS, "serviceTask"), TTask.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "sendTask", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TTask> createSendTask(TTask value) {
        return new JAXBElement<>(new QName(NS, "sendTask"), TTask.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "businessRuleTask", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TTask> createBusinessRuleTask(TTask value) {
        return new JAXBElement<>(new QName(NS, "businessRuleTask"), TTask.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "userTask", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TTask> createUserTask(TTask value) {
        return new JAXBElement<>(new QName(NS, "userTask"), TTask.class, value);
    }

    /**
     * Exclusive and parallel gateways share TGateway in the same way, and only the element name
     * separates them.
     */
    @XmlElementDecl(namespace = NS, name = "exclusiveGateway", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TGateway> createExclusiveGateway(TGateway value) {
        return new JAXBElement<>(new QName(NS, "exclusiveGateway"), TGateway.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "parallelGateway", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TGateway> createParallelGateway(TGateway value) {
        return new JAXBElement<>(new QName(NS, "parallelGateway"), TGateway.class, value);
    }

    /**
     * A sequenceFlow is in the same group as the flow nodes, so one process list holds nodes and
     * flows in the order they were read.
     */
    @XmlElementDecl(namespace = NS, name = "sequenceFlow", substitutionHeadNamespace = NS, substitutionHeadName = "flowElement")
    public JAXBElement<TSequenceFlow> createSequenceFlow(TSequenceFlow value) {
        return new JAXBElement<>(new QName(NS, "sequenceFlow"), TSequenceFlow.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "signalEventDefinition", substitutionHeadNamespace = NS, substitutionHeadName = "eventDefinition")
    public JAXBElement<TSignalEventDefinition> createSignalEventDefinition(TSignalEventDefinition value) {
        return new JAXBElement<>(new QName(NS, "signalEventDefinition"), TSignalEventDefinition.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "timerEventDefinition", substitutionHeadNamespace = NS, substitutionHeadName = "eventDefinition")
    public JAXBElement<TTimerEventDefinition> createTimerEventDefinition(TTimerEventDefinition value) {
        return new JAXBElement<>(new QName(NS, "timerEventDefinition"), TTimerEventDefinition.class, value);
    }

    /**
     * Declared with no head, so it can stand as the document's root element; unmarshalling a
     * definitions document yields a JAXBElement<TDefinitions> under this name.
     */
    @XmlElementDecl(namespace = NS, name = "definitions")
    public JAXBElement<TDefinitions> createDefinitions(TDefinitions value) {
        return new JAXBElement<>(new QName(NS, "definitions"), TDefinitions.class, value);
    }

    /**
     * Declared with no head; TExpression's mixed content refers to this name for its
     * extensionElements children.
     */
    @XmlElementDecl(namespace = NS, name = "extensionElements")
    public JAXBElement<TExtensionElements> createExtensionElements(TExtensionElements value) {
        return new JAXBElement<>(new QName(NS, "extensionElements"), TExtensionElements.class, value);
    }
}
