package com.melsatix.mission.base.scheduler;

import com.melsatix.mission.base.interfaces.IMessage;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The JobSender sends or publishes the stored job message
 * when the cron expression fulfills.
 */
public class JobSender implements Job {
    /**
     * Quartz builds this only through MessageJobFactory, because there is no no-arg constructor to
     * pass the connector otherwise.
     */
    private static final long serialVersionUID = 1L;
    protected ScheduleConnector scheduleConnector;

    public JobSender(ScheduleConnector connector) {
        this.scheduleConnector = connector;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();

        // Read the identifier and the message stored with the job
        data.getString("identifier");
        // This cast relies on jobFor having stored an IMessage under "message". Without that
        // entry, msg is null and isSend() throws.
        IMessage msg = (IMessage) data.get("message");

        // Send or publish the stored message
        if (msg.isSend()) {
            scheduleConnector.send(msg);
        } else {
            scheduleConnector.publish(msg);
        }
    }
}
