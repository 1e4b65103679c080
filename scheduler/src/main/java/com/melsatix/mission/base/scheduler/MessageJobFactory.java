/*
 * Supplies Quartz with a job instance each time a trigger fires: the bundle and scheduler
 * arguments are not read, and each call builds a new JobSender around the one ScheduleConnector
 * given at construction, so the fired job sends or publishes through that connector.
 */
package com.melsatix.mission.base.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The MessageJobFactory creates a JobSender for each fired job.
 */
public class MessageJobFactory implements JobFactory {
    private static final long serialVersionUID = 1L;
    protected final ScheduleConnector scheduleConnector;

    public MessageJobFactory(ScheduleConnector connector) {
        this.scheduleConnector = connector;
    }

    @Override
    public Job newJob(TriggerFiredBundle triggerFiredBundle, Scheduler scheduler) throws
            SchedulerException {
        JobSender jobSender;
        try {
            jobSender = new JobSender(scheduleConnector);
        } catch (Exception e) {
            e.printStackTrace();
            // If construction throws, the stack trace is printed and this StubJob is returned, so
            // the firing completes without sending anything.
            return new StubJob();
        }
        return jobSender;
    }

    class StubJob implements Job {
        public void execute(JobExecutionContext context) throws JobExecutionException {
        }
    }
}
