/*
 * Lazily builds one process-wide Quartz scheduler for services jobs and hands it out as a
 * MobileFabricJobScheduler. getSchedulerInstance uses double-checked locking on a volatile field,
 * so initializeScheduler runs again only while no start has succeeded. It fills Quartz properties
 * from ConfigUtility with defaults and points the JDBC job store's data source at the admin
 * database's JNDI name, then creates and starts the scheduler. That JNDI name gets a
 * java:comp/env/ prefix when the prefixed name resolves, and is used as configured otherwise.
 */
package com.wellato.workflow.schedule.timer.job;

import com.wellato.job.exception.MobileFabricJobException;
import com.wellato.job.service.MobileFabricJobScheduler;
import com.wellato.job.service.impl.QuartzJobSchedulerImpl;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.konylabs.middleware.utilities.ConfigUtility;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public final class FabricServicesJobSchedulerFactory {

    private static final Logger LOGGER = Logger.getLogger(FabricServicesJobSchedulerFactory.class);
    /**
     * Volatile so a thread that sees it non-null outside the lock also sees the fully started
     * scheduler; it stays null until a start succeeds.
     */
    private static volatile QuartzJobSchedulerImpl scheduler;
    /**
     * Fixed instance name that, unlike most other properties below, is not read from config.
     */
    private static final String SERVICES_SCHEDULER_NAME = "Fabric_Services_Scheduler";

    public static MobileFabricJobScheduler getSchedulerInstance() throws MobileFabricJobException {
        // The first check skips the lock once the scheduler exists; the second, inside the lock,
        // stops two racing threads from both creating one.
        if (scheduler == null) {
            synchronized (FabricServicesJobSchedulerFactory.class) {
                if (scheduler == null) {
                    LOGGER.D().debugLog(Logger.T, "Initializing Scheduler...");
                    scheduler = initializeScheduler();
                }

            }
        }
        return scheduler;
    }

    /**
     * Builds the Quartz properties and creates and starts the scheduler. Any failure is logged and
     * rethrown as MobileFabricJobException, and the next call tries again.
     */
    private static QuartzJobSchedulerImpl initializeScheduler() throws MobileFabricJobException {

        Properties props = new Properties();
        // Properties are built before the try, so a runtime failure here, such as from the
        // database manager lookup, is not wrapped in MobileFabricJobException.
        initializeQuartzProperties(props);
        QuartzJobSchedulerImpl startedScheduler;
        try {
            SchedulerFactory stdSchedulerFactory = new StdSchedulerFactory(props);
            // The static field is assigned by the caller only once start() has succeeded.
            startedScheduler = new QuartzJobSchedulerImpl(stdSchedulerFactory.getScheduler());
            startedScheduler.start();
        } catch (Exception exception) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while creating job Scheduler", exception);
            throw new MobileFabricJobException(exception.getMessage(), "Issue while creating the scheduler", exception);
        }

        return startedScheduler;
    }

    private static void initializeQuartzProperties(Properties props) {
        // Each setting reads the config key of the same name and falls back to the shown default,
        // for example 12 worker threads and a misfireThreshold of 60000 ms, one minute late before
        // Quartz treats a trigger as misfired.
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", ConfigUtility.getProperty("org.quartz.scheduler.skipUpdateCheck", "true"));
        props.setProperty("org.quartz.jobStore.dataSource", ConfigUtility.getProperty("org.quartz.jobStore.dataSource", "mobileFabricQuartzDS"));
        props.setProperty("org.quartz.scheduler.instanceId", ConfigUtility.getProperty("org.quartz.scheduler.instanceId", "AUTO"));
        props.setProperty("org.quartz.jobStore.acquireTriggersWithinLock", ConfigUtility.getProperty("org.quartz.jobStore.acquireTriggersWithinLock", "true"));
        props.setProperty("org.quartz.jobStore.driverDelegateClass", ConfigUtility.getProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate"));
        props.setProperty("org.quartz.scheduler.instanceName", SERVICES_SCHEDULER_NAME);
        // JobStoreTX with StdJDBCDelegate keeps jobs and triggers in database tables, here named
        // with the QRTZ_ prefix by default.
        props.setProperty("org.quartz.jobStore.class", ConfigUtility.getProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX"));
        props.setProperty("org.quartz.threadPool.class", ConfigUtility.getProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool"));
        props.setProperty("org.quartz.threadPool.threadPriority", ConfigUtility.getProperty("org.quartz.threadPool.threadPriority", "5"));
        props.setProperty("org.quartz.jobStore.isClustered", ConfigUtility.getProperty("org.quartz.jobStore.isClustered", "false"));
        props.setProperty("org.quartz.threadPool.threadCount", ConfigUtility.getProperty("org.quartz.threadPool.threadCount", "12"));
        props.setProperty("org.quartz.jobStore.useProperties", ConfigUtility.getProperty("org.quartz.jobStore.useProperties", "false"));
        props.setProperty("org.quartz.jobStore.tablePrefix", ConfigUtility.getProperty("org.quartz.jobStore.tablePrefix", "QRTZ_"));
        props.setProperty("org.quartz.jobStore.misfireThreshold", ConfigUtility.getProperty("org.quartz.jobStore.misfireThreshold", "60000"));
        // Read back from props so the key matches the data-source name chosen above; with the
        // default it becomes org.quartz.dataSource.mobileFabricQuartzDS.jndiURL.
        String quartzDataSource = props.getProperty("org.quartz.jobStore.dataSource");
        // The JNDI URL comes from the admin database's JNDI name, so Quartz uses that database's
        // connection.
        props.setProperty("org.quartz.dataSource." + quartzDataSource + ".jndiURL", getQuartzDatasourceJNDI(DatabaseManagerFactory.getDatabaseManager().getAdminJndiName()));
    }

    private static String getQuartzDatasourceJNDI(final String configJndiName) {
        /**
         * Converts the configured JNDI name to the local java:comp/env/ scheme when it has no
         * scheme of its own. If the converted name cannot be looked up, the configured name is kept.
         */

        String quartzJndiName = configJndiName;
        // Names that already have a scheme, such as "java:/x" with a colon, are left alone. Only
        // bare names like "jdbc/x" get the prefix.
        if (configJndiName != null && !configJndiName.startsWith("java:comp/env/") && configJndiName.indexOf(':') == -1) {
            // The configured JNDI name has neither a ':' nor the "java:comp/env/" prefix, so add the prefix.
            quartzJndiName = "java:comp/env/" + configJndiName;
            // The lookup only tests that the prefixed name resolves; its result is discarded.
            try {
                Context initCtx = new InitialContext();
                initCtx.lookup(quartzJndiName);
            } catch (NamingException ex) {
                LOGGER.D().debugLog(Logger.T, "Converted JNDI name {} not found, using original name {}.", quartzJndiName, configJndiName, ex);
                // For example, a configured "jdbc/adminDS" is tried as
                // "java:comp/env/jdbc/adminDS", and if that lookup throws NamingException,
                // "jdbc/adminDS" is returned unchanged.
                quartzJndiName = configJndiName;
            }
        }
        // A null configured name skips the check above and is returned as null.
        LOGGER.D().debugLog(Logger.T, "Located datasource with JNDI name {}", quartzJndiName);
        return quartzJndiName;
    }

    /**
     * Not instantiable; all access goes through getSchedulerInstance.
     */
    private FabricServicesJobSchedulerFactory() {
    }

}
