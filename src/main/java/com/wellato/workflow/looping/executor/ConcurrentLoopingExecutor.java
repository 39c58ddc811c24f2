/*
 * Runs every iteration of a multi-instance loop at once by publishing one event per iteration to
 * the looping controller topic and blocking until all their futures complete. For each iteration
 * it deep-clones the component's services and rewrites the first service's input and output rule
 * scripts, so iteration i reads its input from, and writes its output to, slots suffixed with i
 * under the element's entry in the shared node. All events carry the same node and one loop ID
 * drawn per loop. After the wait, the numbered output slots are gathered in order 1 to n into the
 * list that the base class passes to the original output script.
 */
package com.wellato.workflow.looping.executor;

import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.service.vo.Services;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.looping.event.ConcurrentLoopingEventData;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class ConcurrentLoopingExecutor extends LoopingExecutor {

    private static final Logger LOGGER = Logger
            .getLogger(ConcurrentLoopingExecutor.class);

    /**
     * Single shared instance. The class has no per-loop fields, so all loop state lives in locals
     * and in the node passed in.
     */
    public static final ConcurrentLoopingExecutor INSTANCE = new ConcurrentLoopingExecutor();

    private ConcurrentLoopingExecutor() {
    }

    @Override
    public NodeList process(GlobalContext globalContext, Node node,
            FlowElementMeta flowMeta, Object loopIterationObj)
            throws WorkflowException {

        // executeLooping has already rejected anything that is neither a Number nor a
        // JsonNodeList, so the cast in the else branch holds when called from there. A fractional
        // Number is truncated by intValue; for example, 2.7 runs 2 iterations.
        if (loopIterationObj instanceof Number) {
            return processForNumber(globalContext, node, flowMeta,
                    ((Number) loopIterationObj).intValue());
        } else {
            return processForCollection(globalContext, node, flowMeta,
                    (JsonNodeList) loopIterationObj);
        }

    }

    private NodeList processForNumber(GlobalContext globalContext, Node node,
            FlowElementMeta flowMeta, int loopCount)
            throws WorkflowException {

        List<CompletableFuture<Void>> listOfFutures = new ArrayList<>();
        // One loopID tags every event and log line of this loop.
        String loopID = UUID.randomUUID().toString();

        LOGGER.I()
                .infoLog(
                        Logger.T,
                        "Executing {} with loop count {} and loopID as {}",
                        flowMeta.getElementId(), loopCount,
                                loopID);

        // Iterations are numbered from 1, matching the suffixes that getOutputNodeList reads back.
        // With loopCount 0, nothing is published and an empty list is returned.
        for (int i = 1; i <= loopCount; i++) {
            ComponentMetadata componentMetadataCopy = cloneServicesAndUpdateRuleScripts(
                    flowMeta, i);
            // The future goes into the event uncompleted. It is added to the list before
            // publishing so that the wait below covers it.
            CompletableFuture<Void> future = new CompletableFuture<>();
            listOfFutures.add(future);
            prepareEventDataAndPublishEvent(globalContext, node, flowMeta,
                    componentMetadataCopy, future, loopID);
        }

        // Blocks the calling thread until the future of every published iteration completes.
        // Outputs are read only after that, because each iteration writes its own numbered slot.
        executeAllFuturesAndWaitForCompletion(listOfFutures);

        return getOutputNodeList(flowMeta, node, loopCount);

    }

    private NodeList processForCollection(GlobalContext globalContext,
            Node node, FlowElementMeta flowMeta, JsonNodeList loopIterationObj)
            throws WorkflowException {

        List<CompletableFuture<Void>> listOfFutures = new ArrayList<>();
        int index = 0;
        String loopID = UUID.randomUUID().toString();

        LOGGER.I()
                .infoLog(
                        Logger.T,
                        "Executing {} with collection of size {} as loop iteration object and loopID as {}",
                        flowMeta.getElementId(),
                                loopIterationObj.getJsonElement().getAsJsonArray().size(),
                                loopID);

        // index is raised before use, so the first element gets suffix 1. After the loop, index
        // equals the element count, which sizes the output list.
        for (NodeElement element : loopIterationObj) {

            index++;
            ComponentMetadata componentMetadataCopy = cloneServicesAndUpdateRuleScripts(
                    flowMeta, index);
            // The element is stored in its numbered input slot before the event is published, so
            // the rewritten input script of that iteration finds it. For example, the third
            // element lands in LOOP_INPUT_VAR + 3 under the element's map, which executeLooping
            // creates.
            node.getAsNode().getAsNodeElement(flowMeta.getElementId())
                    .getAsNode().setValue(WorkflowConstants.LOOP_INPUT_VAR + index, element);
            CompletableFuture<Void> future = new CompletableFuture<>();
            listOfFutures.add(future);
            prepareEventDataAndPublishEvent(globalContext, node, flowMeta,
                    componentMetadataCopy, future, loopID);
        }

        executeAllFuturesAndWaitForCompletion(listOfFutures);

        return getOutputNodeList(flowMeta, node, index);

    }

    private void executeAllFuturesAndWaitForCompletion(
            List<CompletableFuture<Void>> listOfFutures)
            throws WorkflowException {

        try {
            CompletableFuture<Void> combinedFuture = CompletableFuture
                    .allOf(listOfFutures
                            .toArray(new CompletableFuture[listOfFutures.size()]));
            LOGGER.D().debugLog(Logger.T, "Awaiting completion of all futures");
            // get() throws ExecutionException if any future completed exceptionally. allOf over an
            // empty array completes at once.
            combinedFuture.get();
            LOGGER.D().debugLog(Logger.T, "Execution of all futuures complete");
        } catch (ExecutionException e) {
            LOGGER.E().errorLog(Logger.T,
                    "Error occurred while excuting task ", e.getCause());
            throw new WorkflowException("Error occurred in completing task.",
                    WorkflowException.WORKFLOW_CONCURRENT_LOOP_COMPLETION_EXCEPTION);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T,
                    "Error occurred while excuting task ", e);
            throw new WorkflowException("Error occurred while running task",
                    WorkflowException.WORKFLOW_LOOPING_INTERNAL_ERROR_OCCURRED);
        }

    }

    private void prepareEventDataAndPublishEvent(GlobalContext globalContext,
            Node node, FlowElementMeta flowMeta,
            ComponentMetadata componentMetadataCopy,
            CompletableFuture<Void> future, String loopID) {

        LOGGER.D().debugLog(Logger.T,
                "Preparing eventData for concurrent looping event.");
        ConcurrentLoopingEventData concurrentLoopingEventData = new ConcurrentLoopingEventData(
                getComponent(flowMeta), globalContext, componentMetadataCopy,
                node, future, loopID);

        EventData eventData = new EventData(
                WorkflowConstants.WORKFLOW_LOOPING_CONTROLLER_TOPIC,
                concurrentLoopingEventData);
        // Nothing in this class completes the future, so the wait in
        // executeAllFuturesAndWaitForCompletion returns only once the receiver of this event does
        // so.
        EventController.getInstance().getEventNotifier().notify(eventData);

    }

    private ComponentMetadata cloneServicesAndUpdateRuleScripts(
            FlowElementMeta flowMeta, Integer index)
            throws WorkflowException {

        // Cloned for each iteration because each copy gets index-specific scripts and all copies
        // are in flight at the same time.
        Services deepClonedServices = getDeepClonedServices(flowMeta);
        ComponentMetadata componentMetadataCopy = new ComponentMetadata(
                getComponentMeta(flowMeta).getComponentMetaData().getType());

        // Only the first service's scripts are rewritten. An empty service list makes get(0)
        // throw.
        String inputScript = deepClonedServices.getService().get(0).getInput()
                .getRuleScript();
        // replaceAll treats LOOP_INPUT_VAR as a regular expression. For element id E and index 2,
        // each match becomes E. + LOOP_INPUT_VAR + 2, the slot that processForCollection fills.
        inputScript = inputScript
                .replaceAll(
                        WorkflowConstants.LOOP_INPUT_VAR,
                        flowMeta.getElementId()
                                + "."
                                + WorkflowConstants.LOOP_INPUT_VAR
                                + index);
        deepClonedServices.getService().get(0).getInput()
                .setRuleScript(inputScript);
        LOGGER.D().debugLog(Logger.T, "Updated input script : {}", inputScript);

        // The output script is replaced outright rather than edited. For index 2 it becomes E. +
        // LOOP_OUTPUT_VAR + 2 = FABRIC_SERVICE.data, copying the service result into the numbered
        // output slot.
        deepClonedServices.getService().get(0).getOutput()
                .setRuleScript(
                        flowMeta.getElementId()
                                + "."
                                + WorkflowConstants.LOOP_OUTPUT_VAR + index
                                + " = "
                                + "FABRIC_SERVICE"
                                + "." + "data");

        componentMetadataCopy.setPreCompiledMetadata(deepClonedServices);

        return componentMetadataCopy;

    }

    private NodeList getOutputNodeList(FlowElementMeta flowMeta, Node node,
            int size) {

        JsonNodeList outputNodeList = new JsonNodeList();

        // Reads slots 1 through size in order, so the list follows iteration order, not completion
        // order.
        for (int i = 1; i <= size; i++) {
            Node outputNode = node.getAsNodeElement(flowMeta.getElementId())
                    .getAsNodeElement(WorkflowConstants.LOOP_OUTPUT_VAR + i)
                    .getAsNode();
            outputNodeList.addNodeElement(outputNode);
        }

        return outputNodeList;

    }

}
