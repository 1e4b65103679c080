/*
 * Runs a Quartz scheduler as a message service. start() builds the scheduler from a classpath
 * properties file, installs a MessageJobFactory so each fired job becomes a JobSender bound to
 * this connector, and subscribes to three request types that schedule, unschedule or log jobs.
 * Each job and trigger is keyed by the message's type and hashtag inside one group, so a given
 * type and hashtag maps to a single job key. start() must run first, because every other method
 * uses the scheduler it creates.
 */
package com.melsatix.mission.base.scheduler;

import com.melsatix.mission.base.interfaces.IFollow;
import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.relatedobjects.OwnedService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class ScheduleConnector extends OwnedService implements IFollow {
    private static final long serialVersionUID = 1;
    public static final String SCHEDULE_QUARTZ_JOB = "ScheduleQuartzJob";
    public static final String UN_SCHEDULE_QUARTZ_JOB = "UnscheduleQuartzJob";
    public static final String LIST_SCHEDULED_QUARTZ_JOBS = "ListScheduledQuartzJobs";

    /**
     * Stays null until start() obtains a scheduler; the scheduling, listing and destroy methods
     * all dereference it.
     */
    protected Scheduler scheduler;
    protected final String propertiesFileName;
    /**
     * Every job key and trigger key created here uses this group, so keys differ only by their
     * type-and-hashtag name.
     */
    protected final String GROUP = "Message Jobs";
    protected static final String DEFAULT_PROP_FILE = "default-quartz.properties";

    public ScheduleConnector() {
        this(DEFAULT_PROP_FILE);
    }

    public ScheduleConnector(String propertiesFileName) {
        this.propertiesFileName = propertiesFileName;
    }

    @Override
    public void start() {
        try {
            StdSchedulerFactory factory = new StdSchedulerFactory();
            // load the properties file from the current thread's classpath
            InputStream propFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                    this.propertiesFileName);
            // Replace the factory defaults with the properties found in the given property file.
            factory.initialize(propFileStream);
            this.scheduler = factory.getScheduler();
            // set a factory which creates JobSenders for the fired jobs
            this.scheduler.setJobFactory(new MessageJobFactory(this));
            // start the scheduler
            this.scheduler.start();
        } catch (SchedulerException e) {
            // Failures are only printed; the subscriptions below are still registered.
            e.printStackTrace();
        }

        // Subscriptions for this service itself
        subscribe(SCHEDULE_QUARTZ_JOB, (message) -> {
            // The payload is cast to ScheduleMessage; any other payload type throws
            // ClassCastException.
            ScheduleMessage msg = (ScheduleMessage) message.getPayload();
            try {
                schedule(msg.getSchedule(), msg.getJobMessage());
            } catch (SchedulerException e) {
                // Only a SchedulerException, such as a key that already exists, is sent back to
                // the requester; a successful schedule sends no response.
                message.respondWith(e);
            }
        });

        subscribe(UN_SCHEDULE_QUARTZ_JOB, (message) -> {
            ScheduleMessage msg = (ScheduleMessage) message.getPayload();
            try {
                // Only the job message is read here; the key is rebuilt from its type and hashtag,
                // so the cron string in the request is ignored.
                unschedule(msg.getJobMessage());
            } catch (SchedulerException e) {
                message.respondWith(e);
            }
        });

        subscribe(LIST_SCHEDULED_QUARTZ_JOBS, (message) -> {
            // The listing goes to the log only; nothing is returned to the requester.
            listAllJobs();
        });

    }

    @Override
    public void destroy() {
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public JobDetail jobFor(IMessage jobMessage) throws SchedulerException {
        // Add parameter to JobDataMap
        JobDataMap data = new JobDataMap();
        // For a message of type "Report" with hashtag "daily", this gives "Report-daily", the same
        // name jobKeyFor uses.
        data.put("identifier", jobMessage.getType() + "-" + jobMessage.getHashtag());
        data.put("message", jobMessage);
        // Quartz creates the JobSender through the MessageJobFactory set in start(), which
        // supplies the connector that JobSender needs.
        return JobBuilder.newJob(JobSender.class).withIdentity(jobKeyFor(jobMessage))
                .usingJobData(data).build();
    }

    public Trigger triggerFor(String schedule, IMessage job) throws SchedulerException {
        return TriggerBuilder.newTrigger()
                .withIdentity(triggerKeyFor(job))
                .withSchedule(CronScheduleBuilder.cronSchedule(schedule))
                .build();
    }

    public TriggerKey triggerKeyFor(IMessage job) throws SchedulerException {
        return TriggerKey.triggerKey("trigger-" + job.getType() + "-" + job.getHashtag(), GROUP);
    }

    public JobKey jobKeyFor(IMessage job) throws SchedulerException {
        return new JobKey(job.getType() + "-" + job.getHashtag(), GROUP);
    }

    /**
     * The stored job is replaced with the new message, then its existing trigger is swapped for
     * one with the new cron. getTrigger returns null when no trigger exists under that key, so
     * this needs a job that was already scheduled.
     */
    public void update(IMessage jobMessage, String schedule) throws SchedulerException {
        JobDetail job = jobFor(jobMessage);
        scheduler.addJob(job, true, true);
        Trigger oldTrigger = scheduler.getTrigger(triggerKeyFor(jobMessage));
        scheduler.rescheduleJob(oldTrigger.getKey(), triggerFor(schedule, jobMessage));
    }

    public void schedule(String schedule, IMessage jobMessage) throws SchedulerException {
        JobDetail job = jobFor(jobMessage);
        // The job and its trigger are stored together; Quartz rejects a job key that already
        // exists.
        scheduler.scheduleJob(job, triggerFor(schedule, jobMessage));
    }

    public void unschedule(IMessage jobMessage) throws SchedulerException {
        // Deleting the job in Quartz also removes its triggers.
        scheduler.deleteJob(jobKeyFor(jobMessage));
    }

    public void listAllJobs() {
        try {
            // Every job group in the scheduler is walked, not only GROUP.
            for (String groupName : scheduler.getJobGroupNames()) {
                for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {

                    String jobName = jobKey.getName();
                    String jobGroup = jobKey.getGroup();

                    //get job's trigger
                    JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                    List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);

                    //get properties
                    HashMap<String, String> properties = new HashMap<>();
                    for (Map.Entry<String, Object> entity : jobDetail.getJobDataMap().entrySet()) {
                        // "identifier" is left out because it repeats the job name; the stored
                        // message is shown through its toString.
                        if (!entity.getKey().equals("identifier")) {
                            properties.put(entity.getKey(), entity.getValue().toString());
                        }
                    }

                    for (Trigger trigger : triggers) {
                        // Each trigger is cast to CronTrigger. Any other trigger type throws here,
                        // which ends the whole listing through the catch below.
                        logInfo("Schedule - " + ((CronTrigger) trigger)
                                .getCronExpression() + " Group - "
                                + jobGroup + " Name - " + jobName
                                + " Properties - " + properties);
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, and no later jobs are listed.
            logError(e.getMessage());
        }
    }
}
