package com.melsatix.mission.base.scheduler;

import com.melsatix.mission.base.interfaces.IMessage;

import java.io.Serializable;

/**
 * A object wrapper for payloads of messages asking
 * the scheduler service to schedule an IMessage
 * according to a given cron expression.
 */
public class ScheduleMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Quartz cron expression, read only when scheduling. Unscheduling uses only jobMessage, whose
     * type and hashtag form the job key.
     */
    protected final String schedule;
    protected final IMessage jobMessage;

    public ScheduleMessage(String schedule, IMessage jobMessage) {
        this.schedule = schedule;
        this.jobMessage = jobMessage;
    }

    public String getSchedule() {
        return schedule;
    }

    public IMessage getJobMessage() {
        return jobMessage;
    }
}
