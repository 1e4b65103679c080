/*
 * Tests ScheduleConnector inside a container with a Follower service. Each test first wires both
 * services and builds a job message that republishes "tock" under "#tick". Schedule requests go
 * out as messages whose response carries any error. Fired jobs reach the Follower's ticks queue,
 * and listings reach its logged queue through LogInfo. Each test ends with destroy, which shuts
 * down the Quartz scheduler.
 */
package com.melsatix.mission.base.scheduler;

import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.interfaces.Message;
import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class ScheduleConnectorTest {
    /**
     * A Quartz cron with a seconds field, set to fire every second.
     */
    static final String EVERY_SECOND = "* * * * * ?";

    static class Builder extends MicroServiceBuilder<Builder> {
    }

    public static class Follower extends OwnedService {
        final BlockingQueue<IMessage> ticks = new LinkedBlockingQueue<>();
        final BlockingQueue<Serializable> logged = new LinkedBlockingQueue<>();

        @Override
        public void start() {
            subscribe("#tick", ticks::add);
            subscribe("LogInfo", message -> logged.add(message.getPayload()));
        }
    }

    ScheduleConnector connector = new ScheduleConnector();
    Follower follower = new Follower();
    IMessage job;

    @BeforeEach
    void start() throws Exception {
        new Builder().withService(connector).withService(follower).start();
        // The first argument, "Publish", together with the hashtag forms the job name
        // "Publish-#tick" that the listing shows.
        job = new Message("Publish", "#tick", follower, "tock");
    }

    @Test
    void publishesTheStoredMessageOnItsCronUntilUnscheduled() throws Exception {
        IMessage request = follower.publish(ScheduleConnector.SCHEDULE_QUARTZ_JOB, new ScheduleMessage(EVERY_SECOND, job));
        // A successful schedule request leaves the response null.
        assertNull(request.getResponse());
        assertEquals("tock", follower.ticks.poll(3, SECONDS).getPayload());
        assertEquals("#tick", follower.ticks.poll(3, SECONDS).getHashtag());

        follower.publish(ScheduleConnector.UN_SCHEDULE_QUARTZ_JOB, new ScheduleMessage(null, job));
        // Ticks that fired before unscheduling are dropped. After that, none may arrive within 2
        // seconds.
        follower.ticks.clear();
        assertNull(follower.ticks.poll(2, SECONDS));
        connector.destroy();
    }

    @Test
    void listsUpdatesAndRefusesATwinWithoutStoppingTheJob() throws Exception {
        follower.publish(ScheduleConnector.SCHEDULE_QUARTZ_JOB, new ScheduleMessage(EVERY_SECOND, job));
        follower.publish(ScheduleConnector.LIST_SCHEDULED_QUARTZ_JOBS, null);
        // LIST_SCHEDULED_QUARTZ_JOBS logs each job with its cron, its group "Message Jobs" and its
        // name.
        assertTrue(follower.logged.poll().toString().startsWith("Schedule - " + EVERY_SECOND + " Group - Message Jobs Name - Publish-#tick "));
        follower.ticks.clear();
        assertNotNull(follower.ticks.poll(3, SECONDS));

        IMessage twin = follower.publish(ScheduleConnector.SCHEDULE_QUARTZ_JOB, new ScheduleMessage(EVERY_SECOND, job));
        // Scheduling the same job again is refused: the SchedulerException comes back as the
        // response and is not thrown.
        assertInstanceOf(SchedulerException.class, twin.getResponse());

        // update swaps the cron of the job's trigger, found through triggerKeyFor, here to a
        // single time in 2099.
        connector.update(job, "0 0 0 1 1 ? 2099");
        assertEquals("0 0 0 1 1 ? 2099", ((CronTrigger) connector.scheduler.getTrigger(connector.triggerKeyFor(job))).getCronExpression());
        connector.destroy();
        assertTrue(connector.scheduler.isShutdown());
    }
}
