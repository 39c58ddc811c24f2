/*
 * Checks how deployed BPMN definitions become workflow metadata. all-elements.bpmn is loaded plain
 * and compressed through WorkflowMetadataManagerImpl, and through an LRU manager that loads on a
 * miss. Its element types, connections, expressions, loop settings and topics are compared with
 * fixed values. Error codes are checked for an unknown name, malformed XML and a start event
 * holding a timer definition. Only setUpHost runs before these tests, whereas the engine tests
 * call startEngine.
 */
package com.wellato.workflow.metadata;

import static com.wellato.workflow.EngineTestSupport.assertErrorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.konylabs.middleware.example.ExampleHost;
import com.wellato.service.vo.Services;
import com.wellato.workflow.EngineTestSupport;
import com.wellato.workflow.metadata.event.SignalEventMeta;
import com.wellato.workflow.metadata.event.ThrowSignalEventMeta;
import com.wellato.workflow.metadata.event.TimerEventMeta;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkflowMetadataLoadTest {

    @BeforeClass
    public static void setUp() throws Exception {
        EngineTestSupport.setUpHost();
    }

    @Test
    public void loadsDeployedDefinitionPlainAndCompressed() throws Exception {
        // Each pass deploys under the name deploy returns; the flag chooses whether the stored
        // bytes are compressed.
        for (boolean compressed : new boolean[] { false, true }) {
            String name = EngineTestSupport.deploy("all-elements.bpmn", compressed);
            // A fresh manager per pass, so each definition is loaded and looked up by its own
            // manager.
            WorkflowMetadataManagerImpl manager = new WorkflowMetadataManagerImpl();
            manager.getService().loadWorkflowMetadata(name);
            assertAllElements(manager.getWorkflowMetadataByName(name));
        }
    }

    @Test
    public void lruManagerLoadsOnMissAndReturnsNullForUnknownName() throws Exception {
        String name = EngineTestSupport.deploy("all-elements.bpmn", false);
        // Capacity 2. The first lookup is a miss that loads the definition, the second returns the
        // identical object (checked with ==), and an unknown name gives null rather than an error.
        LRUWorkflowMetadataManager manager = new LRUWorkflowMetadataManager(2);
        WorkFlowMetadata metadata = manager.getWorkflowMetadataByName(name);
        assertAllElements(metadata);
        assertTrue(metadata == manager.getWorkflowMetadataByName(name));
        assertNull(manager.getWorkflowMetadataByName("no-such-workflow"));
    }

    @Test
    public void unknownNameMalformedDocumentAndTimerStartGiveTheirErrorCodes() throws Exception {
        WorkflowMetadataService service = new WorkflowMetadataManagerImpl().getService();
        // The service reports 700002 for an unknown name, unlike the LRU manager, which returns
        // null.
        assertErrorCode("700002", () -> service.loadWorkflowMetadata("no-such-workflow"));
        String name = "malformed-" + System.nanoTime();
        // An unclosed element makes the document unparsable, giving 700000.
        ExampleHost.deploy(name, "<bpmn:definitions xmlns:bpmn=\"x\"><unclosed>".getBytes(StandardCharsets.UTF_8),
                false);
        assertErrorCode("700000", () -> service.loadWorkflowMetadata(name));
        String timerStart = "timer-start-" + System.nanoTime();
        // A well-formed definition in the standard BPMN model namespace whose start event holds a
        // timer definition is rejected with 700001.
        ExampleHost.deploy(timerStart, ("<bpmn:definitions xmlns:bpmn=\"http://www.omg.org/spec/BPMN/20100524/MODEL\">"
                + "<bpmn:process id=\"p\"><bpmn:startEvent id=\"s\"><bpmn:timerEventDefinition/></bpmn:startEvent>"
                + "</bpmn:process></bpmn:definitions>").getBytes(StandardCharsets.UTF_8), false);
        assertErrorCode("700001", () -> service.loadWorkflowMetadata(timerStart));
    }

    private static void assertAllElements(WorkFlowMetadata metadata) {
        // The definition is expected to parse as an EVENT workflow in ASYNC mode with a parallel
        // gateway present.
        assertEquals(WorkflowType.EVENT, metadata.getWorkflowType());
        assertEquals(WorkflowMode.ASYNC, metadata.getWorkflowMode());
        assertTrue(metadata.isParallelGatewayExists());
        assertEquals("start", metadata.getStartTaskMeta().getElementId());
        assertType(metadata, "start", FlowElementType.START_EVENT);
        assertType(metadata, "signalStart", FlowElementType.SIGNAL_START_EVENT);
        assertType(metadata, "lookup", FlowElementType.SERVICE_TASK);
        assertType(metadata, "notify", FlowElementType.SEND_TASK);
        assertType(metadata, "score", FlowElementType.BUSINESS_RULE_TASK);
        assertType(metadata, "decide", FlowElementType.EXCLUSIVE_GATEWAY);
        assertType(metadata, "approve", FlowElementType.USER_TASK);
        assertType(metadata, "wait", FlowElementType.TIMER_EVENT);
        assertType(metadata, "paid", FlowElementType.SIGNAL_CATCH_EVENT);
        assertType(metadata, "tell", FlowElementType.SIGNAL_THROW_EVENT);
        assertType(metadata, "join", FlowElementType.PARALLEL_GATEWAY);
        assertType(metadata, "end", FlowElementType.END_EVENT);

        ConnectionMeta f5 = metadata.getConnectionMeta("f5");
        assertEquals("decide", f5.getSourceElementId());
        assertEquals("approve", f5.getTargetElementId());
        // f5 runs from decide to approve under a condition; f6, the other outgoing flow of decide,
        // has no condition.
        assertEquals("FABRIC_WORKFLOW_CONTEXT.score > 5", f5.getConditionExpression().getExpression());
        assertNull(metadata.getConnectionMeta("f6").getConditionExpression());
        // Incoming and outgoing connection ids are kept in the order the definition lists them.
        assertEquals(List.of("f9", "f10"), metadata.getFlowElementMeta("join").getIncomingConnections());
        assertEquals(List.of("f5", "f6"), metadata.getFlowElementMeta("decide").getOutgoingConnections());

        // lookup parses as a MultiInstanceMeta whose precompiled Services name the lookup
        // operation. It loops SEQUENTIAL over the FABRIC_WORKFLOW_CONTEXT.ids expression, while
        // score has no looping metadata.
        MultiInstanceMeta lookup = (MultiInstanceMeta) metadata.getFlowElementMeta("lookup").getElementMeta();
        Services services = (Services) lookup.getComponentMeta().getComponentMetaData().getPreCompiledMetadata();
        assertEquals("lookup", services.getService().get(0).getConfig().getOperationName());
        assertEquals("SEQUENTIAL", lookup.getLoopingMeta().getLoopType().name());
        assertEquals("FABRIC_WORKFLOW_CONTEXT.ids",
                lookup.getLoopingMeta().getExpressionMeta().getExpression("loopIterationExpression").getExpression());
        assertNull(((MultiInstanceMeta) metadata.getFlowElementMeta("score").getElementMeta()).getLoopingMeta());
        assertNotNull(((ComponentMeta) metadata.getFlowElementMeta("notify").getElementMeta()).getComponentMetaData());

        UserTaskMeta approve = (UserTaskMeta) metadata.getFlowElementMeta("approve").getElementMeta();
        assertEquals("DEVICE_REQUEST.action == 'approve'", approve.getConditionExpression().getExpression());
        assertEquals("FABRIC_WORKFLOW_CONTEXT.approved = true", approve.getOutputParamsExpression().getExpression());
        assertEquals("FABRIC_WORKFLOW_CONTEXT.done = true",
                ((ExpressionMeta) metadata.getFlowElementMeta("end").getElementMeta()).getExpression("outputParam")
                        .getExpression());
        assertEquals("FABRIC_WORKFLOW_CONTEXT.delay", ((TimerEventMeta) metadata.getFlowElementMeta("wait")
                .getElementMeta()).getTimerDurationExpression().getExpression());

        // tell is a client throw event on orders/status with an outputParam expression, while paid
        // listens on orders/paid.
        ThrowSignalEventMeta tell = (ThrowSignalEventMeta) metadata.getFlowElementMeta("tell").getElementMeta();
        assertEquals("client", tell.getEventType());
        assertEquals(List.of("orders/status"), tell.getTopicNames());
        assertNotNull(tell.getExpression("outputParam"));
        assertEquals(List.of("orders/paid"),
                ((SignalEventMeta) metadata.getFlowElementMeta("paid").getElementMeta()).getTopicNames());
        // Exactly two subscriber topics, orders/start and orders/paid; the throw event's
        // orders/status is not among them.
        assertTrue(metadata.getSubscriberTopicNames().containsAll(List.of("orders/start", "orders/paid")));
        assertEquals(2, metadata.getSubscriberTopicNames().size());
    }

    private static void assertType(WorkFlowMetadata metadata, String id, FlowElementType type) {
        // The element id is the assertion message, so a failed check names the element.
        assertEquals(id, type, metadata.getFlowElementMeta(id).getElementType());
    }
}
