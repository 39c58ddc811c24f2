/*
 * Drives a multi-instance flow element. It evaluates the loop iteration expression against the
 * workflow node, checks the result, lets a subclass run the iterations, and then runs the
 * component's own output script once over the collected results. Subclasses implement process and
 * use the protected helpers to reach the element's component, looping metadata and a cloned copy
 * of its services. While process runs, the node holds a map under the element's id as scratch
 * space for iteration inputs and outputs; executeLooping creates it if absent and removes it
 * afterwards.
 */
package com.wellato.workflow.looping.executor;

import com.wellato.component.Component;
import com.wellato.component.ComponentMapNode;
import com.wellato.component.ComponentNode;
import com.wellato.component.GlobalContext;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.component.factory.ComponentEngineFactory;
import com.wellato.component.factory.ComponentFactory;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.actions.Language;
import com.wellato.rules.exception.ScriptException;
import com.wellato.service.vo.Services;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ComponentMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.LoopingMeta;
import com.wellato.workflow.metadata.MultiInstanceMeta;
import com.wellato.workflow.util.WorkflowJAXBUtil;

import javax.xml.bind.JAXBException;

/*
 * LoopingExecutor class should either process the looping data in parallel or in sequential way. 
 * 
 * */

public abstract class LoopingExecutor {

	private static final Logger LOGGER = Logger.getLogger(
			LoopingExecutor.class);

	/**
	 * Receives a loopIterationObj that executeLooping has checked to be a non-negative Number or a
	 * JsonNodeList, and must return the iteration outputs as a list.
	 */
	public abstract NodeList process(GlobalContext globalContext, Node node,
			FlowElementMeta flowMeta, Object loopIterationObj)
					throws WorkflowException;

	public void executeLooping(GlobalContext globalContext, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {

		MultiInstanceMeta multiInstanceMeta = (MultiInstanceMeta) flowMeta.getElementMeta();
		ComponentMeta componentMeta = multiInstanceMeta.getComponentMeta();

		Object loopIterationObj = getLoopIterationObject(node, flowMeta);

		if (!(loopIterationObj instanceof Number) && !(loopIterationObj instanceof JsonNodeList)) {
			throw new WorkflowException(
					String.format(
							"Evaluation of loop iteration expression must result in either a Number or a Collection for %s",
							flowMeta.getElementId()),
					WorkflowException.WORKFLOW_LOOP_ITERATION_EXPRESSION_INVALID);
		}

		// Only negative counts are rejected; zero passes and leads to no iterations.
		if ((loopIterationObj instanceof Number)
				&& ((Number) loopIterationObj).intValue() < 0) {
			throw new WorkflowException(
					"Evaluation of loop iteration expression must not evaluate to zero",
					WorkflowException.WORKFLOW_LOOP_ITERATION_EXPRESSION_INVALID);
		}

		// The output script is read before process runs, so this is the script as stored, ahead of
		// any rewriting that subclasses do.
		Services services = (Services) componentMeta.getComponentMetaData().getPreCompiledMetadata();
		String outputScript = services.getService().get(0).getOutput().getRuleScript();

		try {
			// An existing value under the element id is reused; otherwise a new map node is
			// created for the iterations to write into.
			if (node.getValue(flowMeta.getElementId())==null)
				node.setValue(flowMeta.getElementId(), new MWMapNodeImpl());
			NodeList outputNodeList = process(globalContext, node, flowMeta, loopIterationObj);

			// The outputs reach the output script as FABRIC_SERVICE.data inside the component
			// node's _local area.
			Node cNode = constructComponentNode(node, outputNodeList);
			// Executing output script
			executeOutputScript(cNode, flowMeta, outputScript);
		} finally {
			// Runs on both success and failure. It drops the whole scratch entry, including one
			// that existed before this call.
			node.remove(flowMeta.getElementId());
		}

	}

	protected Component getComponent(FlowElementMeta flowMeta) {

		// The factory is chosen by the component type recorded in the element's metadata.
		ComponentFactory factory = ComponentEngineFactory.get(
				getComponentMeta(flowMeta).getComponentMetaData().getType());
		return factory.getComponent();

	}

	protected LoopingMeta getLoopingMeta(FlowElementMeta flowMeta) {
		return ((MultiInstanceMeta) flowMeta.getElementMeta()).getLoopingMeta();
	}

	protected ComponentMeta getComponentMeta(FlowElementMeta flowMeta) {
		return ((MultiInstanceMeta) flowMeta.getElementMeta()).getComponentMeta();
	}

	protected Services getDeepClonedServices(FlowElementMeta flowMeta)
			throws WorkflowException {

		Services deepClonedServices;

		try {
			// Callers rewrite rule scripts on the returned Services. A JAXB failure during cloning
			// becomes a WorkflowException with the internal-error code.
			deepClonedServices = (Services) WorkflowJAXBUtil.getClonedObject(
					getComponentMeta(flowMeta).getComponentMetaData().getPreCompiledMetadata());
		} catch (JAXBException e) {
			throw new WorkflowException(
					String.format(
							"Exception occurred while deep cloning the services expression for %s",
							flowMeta.getElementId()),
					WorkflowException.WORKFLOW_LOOPING_INTERNAL_ERROR_OCCURRED);
		}

		return deepClonedServices;

	}

	private void executeOutputScript(Node node, FlowElementMeta flowMeta,
			String outputScript) throws WorkflowException {

		try {
			// The output script is run as MVEL, whatever language the loop expressions use.
			Language.MVEL.getExecutor(outputScript).execute(node);
		} catch (ScriptException e) {
			throw new WorkflowException(
					String.format(
							"Exception occurred while excuting the loop output script for %s",
							flowMeta.getElementId()),
					WorkflowException.WORKFLOW_OUTPUT_SCRIPT_EXECUTION_FAILED);
		}

	}

	private Node constructComponentNode(Node wfNode, NodeList outputNodeList) {
		LOGGER.D().debugLog(Logger.T, "Adding FABRIC_SERVICE node to component node");
		Node localNode = new ComponentMapNode();
		Node cNode = new ComponentNode(localNode, wfNode);
		// FABRIC_SERVICE is set on the node that the combined node returns for _local, not on the
		// workflow node itself.
		Node lNode = cNode.getValue("_local").getAsNode();
		
		MWMapNodeImpl fabricService = new MWMapNodeImpl();
		fabricService.setValue("data", outputNodeList);
		lNode.setValue("FABRIC_SERVICE", fabricService);

		return cNode;

	}

	private Object getLoopIterationObject(Node node, FlowElementMeta flowMeta)
			throws WorkflowException {

		MultiInstanceMeta multiInstanceMeta = (MultiInstanceMeta) flowMeta.getElementMeta();
		LoopingMeta loopingMeta = multiInstanceMeta.getLoopingMeta();

		GenericExpression loopIterationExpression = loopingMeta
				.getExpressionMeta().getExpression(WorkflowConstants.LOOP_ITERATION_EXPRESSION);
		// A missing loop iteration expression is an error, not a zero-iteration loop.
		if (loopIterationExpression != null) {
			Object loopIterationObj;
			try {
				// Evaluated in the expression's own language against the workflow node. A script
				// failure is logged and rethrown with the evaluation-failed code.
				loopIterationObj = loopIterationExpression.getLanguage()
						.getExecutor(loopIterationExpression.getExpression())
						.execute(node);
			} catch (ScriptException e) {
				LOGGER.E().errorLog(Logger.T, "Exception occurred while evaluating loop iteration expression.", e);
				throw new WorkflowException(
						String.format(
								"Exception occurred while evaluating loop iteration expression for %s",
								flowMeta.getElementId()),
						WorkflowException.WORKFLOW_LOOP_ITERATION_EXPRESSION_EVALUATION_FAILED);
			}

			return loopIterationObj;
		} else {
			throw new WorkflowException(
					"Workflow loop iteration expression not found", WorkflowException.WORKFLOW_LOOP_ITERATION_EXPRESSION_NOT_FOUND);
		}

	}

}
