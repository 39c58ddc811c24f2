/*
 * Tests the timer event of timer.bpmn, whose duration comes from the input's delay field. The
 * cases are a short delay that the engine resumes on its own, a longer delay whose Quartz job is
 * inspected and fired by hand, two scheduling failures, a zero delay and a missing delay. While
 * waiting, the instance stays RUNNING with the wait task SCHEDULED. Resuming adds a second wait
 * row marked DONE before the end task. Failures are read from the workflowEngineException property
 * of the global context.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.awaitStatus;
import static com.wellato.workflow.EngineTestSupport.awaitTasks;
import static com.wellato.workflow.EngineTestSupport.column;
import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.component.GlobalContext;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;

public class TimerEventTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
    }

    @Test
    public void delayedEventResumesTheFlowAfterTheDelay() throws Exception {
        String guid = UUID.randomUUID().toString();
        GlobalContext globalContext = run("{\"id\":\"t1\",\"delay\":1}", guid);

        // timerScheduled is true while the instance waits and reads false after the timer has
        // resumed it.
        assertEquals(true, globalContext.getAdditionalProperty("timerScheduled"));
        assertEquals(List.of("DONE", "SCHEDULED"), column(awaitTasks(guid, 2), "current_status"));
        assertEquals("RUNNING", instanceRow(guid).get("status"));
        // Polls once a second for up to 75 seconds. The next test shows delay 6 gives a trigger 6
        // × 60000 ms later, so delay 1 needs about 60 seconds plus margin.
        for (int second = 0; second < 75 && !"COMPLETED".equals(instanceRow(guid).get("status")); second++) {
            Thread.sleep(1000);
        }
        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        assertEquals(false, globalContext.getAdditionalProperty("timerScheduled"));
        List<Map<String, Object>> tasks = awaitTasks(guid, 4);
        assertEquals(List.of("start", "wait", "wait", "end"), column(tasks, "task_id"));
        assertEquals(List.of("DONE", "SCHEDULED", "DONE", "DONE"), column(tasks, "current_status"));
    }

    @Test
    public void scheduledJobResumesTheFlowWhenQuartzRunsIt() throws Exception {
        // An unknown job store class makes scheduling fail with 700017. The property is cleared in
        // finally so the later runs use the real store.
        System.setProperty("org.quartz.jobStore.class", "no.such.JobStore");
        try {
            GlobalContext unscheduled = run("{\"id\":\"t2\",\"delay\":6}", UUID.randomUUID().toString());
            assertEquals("700017", failure(unscheduled).getErrorCode());
        } finally {
            System.clearProperty("org.quartz.jobStore.class");
        }
        try (Connection connection = ExampleHost.createDatabase().getConnection();
                Statement statement = connection.createStatement()) {
            // Renaming the Quartz triggers table makes scheduling fail with 700017 as well; the
            // table is renamed back in finally so the run at the end of the test can schedule.
            statement.execute("ALTER TABLE QRTZ_TRIGGERS RENAME TO QRTZ_TRIGGERS_AWAY");
            try {
                GlobalContext notStarted = run("{\"id\":\"t6\",\"delay\":6}", UUID.randomUUID().toString());
                assertEquals("700017", failure(notStarted).getErrorCode());
            } finally {
                statement.execute("ALTER TABLE QRTZ_TRIGGERS_AWAY RENAME TO QRTZ_TRIGGERS");
            }
        }

        String guid = UUID.randomUUID().toString();
        // Taken before the run so the trigger's start time minus this value measures the scheduled
        // delay.
        long before = System.currentTimeMillis();
        GlobalContext globalContext = run("{\"id\":\"t3\",\"delay\":6}", guid);
        WorkflowInstanceInfo instance = globalContext.getAdditionalProperty("INSTANCE");
        Map<String, Object> scheduled = awaitTasks(guid, 2).get(1);
        assertEquals("SCHEDULED", scheduled.get("current_status"));
        // The waiting task keeps its node_context and the instance keeps its workflow_context, and
        // resuming starts from these.
        assertNotNull(scheduled.get("node_context"));
        assertEquals("RUNNING", instanceRow(guid).get("status"));
        assertNotNull(instanceRow(guid).get("workflow_context"));

        Scheduler quartz = SchedulerRepository.getInstance().lookup("Fabric_Services_Scheduler");
        // The job key is the instance id followed by "-wait", the timer's element id; the job data
        // carries both ids.
        JobKey job = JobKey.jobKey(instance.getId() + "-wait");
        JobDataMap jobData = quartz.getJobDetail(job).getJobDataMap();
        assertEquals("wait", jobData.get("nodeElementId"));
        assertEquals(instance.getId(), jobData.get("instanceId"));
        Trigger trigger = quartz.getTriggersOfJob(job).get(0);
        long delay = trigger.getStartTime().getTime() - before;
        // With delay 6 the expected offset is 360000 ms, and up to 10 seconds is allowed for the
        // time between before and scheduling, so the window is [360000, 370000).
        assertTrue(delay >= 6 * 60000 && delay < 6 * 60000 + 10000);

        // Fires the job now instead of waiting six minutes.
        quartz.triggerJob(job);

        assertEquals("COMPLETED", awaitStatus(guid, "COMPLETED").get("status"));
        // reminded = "t3" shows the steps after the timer ran on the context saved when the
        // instance went to wait.
        assertEquals("t3", EngineTestSupport.savedContext(guid).get("reminded").getAsString());
        assertEquals(List.of("DONE", "SCHEDULED", "DONE", "DONE"), column(awaitTasks(guid, 4), "current_status"));
    }

    @Test
    public void noDelayContinuesAtOnceAndFailingDurationGives700021() throws Exception {
        String guid = UUID.randomUUID().toString();
        // Delay 0 schedules nothing: the instance completes at once with three DONE rows and no
        // SCHEDULED row.
        run("{\"id\":\"t4\",\"delay\":0}", guid);
        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        assertEquals(List.of("DONE", "DONE", "DONE"), column(awaitTasks(guid, 3), "current_status"));

        // An input without a delay field makes the duration expression fail with 700021.
        GlobalContext missingDelay = run("{\"id\":\"t5\"}", UUID.randomUUID().toString());
        assertEquals("700021", failure(missingDelay).getErrorCode());
    }

    private static WorkflowException failure(GlobalContext globalContext) {
        return globalContext.getAdditionalProperty("workflowEngineException");
    }

    /**
     * Deploys and loads timer.bpmn on every call and runs it under the given guid; the global
     * context is returned so its properties can be checked.
     */
    private static GlobalContext run(String order, String guid) throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("timer.bpmn");
        JsonObject input = json(order);
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(input), null, guid);
        return globalContext;
    }
}
