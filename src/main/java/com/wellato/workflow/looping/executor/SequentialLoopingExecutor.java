/*
 * Runs the iterations of a multi-instance loop one after another on the calling thread, invoking
 * the component directly each time. It clones the services once and rewrites the first service's
 * scripts to use a single unnumbered input slot and output slot under the element's entry in the
 * node, so every iteration reuses that copy and overwrites those slots. After each iteration, the
 * output is appended to the result list and an optional exit expression is checked, which can end
 * the loop early.
 */
package com.wellato.workflow.looping.executor;

import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.exception.ScriptException;
import com.wellato.service.vo.Services;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;

import java.util.UUID;

public final class SequentialLoopingExecutor extends LoopingExecutor{	
	
	private static final Logger LOGGER = Logger
			.getLogger(SequentialLoopingExecutor.class);

	public static final SequentialLoopingExecutor INSTANCE = new SequentialLoopingExecutor();

	private SequentialLoopingExecutor() {
	}

	@Override
	public NodeList process(GlobalContext globalContext, Node node,
			FlowElementMeta flowMeta, Object loopIterationObj)
			throws WorkflowException {

		Services deepClonedServices = getDeepClonedServices(flowMeta);
		ComponentMetadata componentMetadataCopy = new ComponentMetadata(getComponentMeta(flowMeta).getComponentMetaData().getType());
		componentMetadataCopy.setPreCompiledMetadata(deepClonedServices);
		// With no services, nothing is rewritten and the copy is used as cloned.
		if (!deepClonedServices.getService().isEmpty()) {
			LOGGER.D().debugLog(Logger.T,"Setting output rule script in the cloned services object");
			// For element id E the output script becomes E. + LOOP_OUTPUT_VAR =
			// FABRIC_SERVICE.data, with no index, so each iteration writes the same slot.
			deepClonedServices.getService().get(0).getOutput().setRuleScript(flowMeta.getElementId()
					+"."+ WorkflowConstants.LOOP_OUTPUT_VAR+" = "+"FABRIC_SERVICE"+"."+"data");
			String inputScript = deepClonedServices.getService().get(0).getInput()
					.getRuleScript();			
			// replaceAll treats LOOP_INPUT_VAR as a regular expression. Each match becomes E. +
			// LOOP_INPUT_VAR, the slot that processForCollection fills before each run.
			inputScript = inputScript.replaceAll(
							WorkflowConstants.LOOP_INPUT_VAR,
							flowMeta.getElementId()
									+ "."
									+ WorkflowConstants.LOOP_INPUT_VAR);			
			deepClonedServices.getService().get(0).getInput().setRuleScript(inputScript);
			LOGGER.D().debugLog(Logger.T,"Updated input script : {}",inputScript);
		}
		if (loopIterationObj instanceof Number) {
			return processForNumber(globalContext, node, flowMeta, componentMetadataCopy, ((Number) loopIterationObj).intValue());			
		} else {
			return processForCollection(globalContext, node, flowMeta, componentMetadataCopy, (JsonNodeList) loopIterationObj);
		}

	}

	private boolean evaluateLoopExitExpression(Node node, FlowElementMeta flowMeta)
			throws WorkflowException{

		try{
			GenericExpression loopExitExpression = getLoopingMeta(flowMeta)
					.getExpressionMeta().getExpression(
							WorkflowConstants.LOOP_EXIT_EXPRESSION);

			// With no exit expression, the loop runs to its full count or to the end of the
			// collection.
			if (loopExitExpression == null) {
				return false;
			}
			// Bare references to LOOP_OUTPUT_VAR get the element id as prefix, so the condition
			// reads the output the latest iteration just wrote.
			String exitExpression = loopExitExpression.getExpression().replaceAll(
							WorkflowConstants.LOOP_OUTPUT_VAR,
							flowMeta.getElementId()
									+ "."
									+ WorkflowConstants.LOOP_OUTPUT_VAR);
			return loopExitExpression.getLanguage().getExecutor(
					exitExpression).evaluateCondition(node);
		}catch(ScriptException e){
			throw new WorkflowException(
					String.format(
							"Exception occurred while excuting the loop output script for %s",
							flowMeta.getElementId()),
					WorkflowException.WORKFLOW_LOOP_EXIT_EXPRESSION_EVALUATION_FAILED);
		}
	}

	private NodeList processForNumber(GlobalContext globalContext, Node node,
			FlowElementMeta flowMeta,
			ComponentMetadata updatedComponentMetadata, int loopCount)
			throws WorkflowException {
		
		JsonNodeList outputNodeList = new JsonNodeList();		
		String loopID = UUID.randomUUID().toString();
		
		// Counts from 0 but logs i + 1. With loopCount 0 the list comes back empty.
		for (int i = 0; i < loopCount; i++) {
			LOGGER.I().infoLog(Logger.T, "Current loop iteration count : {} with loopID : {}", i + 1, loopID);
			processAndAddOutputToNodeList(globalContext, node, flowMeta,
					updatedComponentMetadata, outputNodeList);
			// The exit check comes after the output is appended, so the iteration that satisfies
			// it is kept. With loopCount 5 and the condition first true after the third run, three
			// outputs are returned.
			if (evaluateLoopExitExpression(node, flowMeta)) {
				LOGGER.I().infoLog(Logger.T, "Loop exit condition is satisfied.");
				break;
			}
		}
		
		return outputNodeList;

	}

	private NodeList processForCollection(GlobalContext globalContext,
			Node node, FlowElementMeta flowMeta,
			ComponentMetadata updatedComponentMetadata,
			JsonNodeList loopIterationObj) throws WorkflowException {

		JsonNodeList outputNodeList = new JsonNodeList();
		String loopID = UUID.randomUUID().toString();

		for (NodeElement element : loopIterationObj.getNodeElements()) {
			LOGGER.I().infoLog(Logger.T, "Processing looping task with loop ID {}", loopID);
			// Overwrites the single input slot with the current element before the component runs.
			node.getAsNode().getAsNodeElement(flowMeta.getElementId())
					.getAsNode().setValue(WorkflowConstants.LOOP_INPUT_VAR, element);
			processAndAddOutputToNodeList(globalContext, node, flowMeta,
					updatedComponentMetadata, outputNodeList);
			if (evaluateLoopExitExpression(node, flowMeta)) {
				LOGGER.I().infoLog(Logger.T, "Loop exit condition is satisfied.");
				break;
			}
		}

		return outputNodeList;

	}

	private void processAndAddOutputToNodeList(GlobalContext globalContext,
			Node node, FlowElementMeta flowMeta,
			ComponentMetadata updatedComponentMetadata,
			JsonNodeList outputNodeList) {

		// Runs synchronously; any exception from the component propagates out of the loop.
		getComponent(flowMeta).process(globalContext,
				updatedComponentMetadata, node);
		LOGGER.D().debugLog(Logger.T, "Retrieving the output from node and adding to list of outputs");

		// Reads the unnumbered output slot that the rewritten output script filled in this
		// iteration.
		Node outputNode = node.getAsNodeElement(flowMeta.getElementId())
				.getAsNodeElement(WorkflowConstants.LOOP_OUTPUT_VAR)
				.getAsNode();
		outputNodeList.addNodeElement(outputNode);

	}
	
}
