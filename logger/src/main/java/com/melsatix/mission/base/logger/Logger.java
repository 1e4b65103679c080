package com.melsatix.mission.base.logger;

import com.melsatix.mission.base.relatedobjects.OwnedService;

import java.io.Serializable;

import org.slf4j.LoggerFactory;

/**
 * Простейший логгер. Поддерживает подписание на сообщения:<br>
 * LogDebug<br>
 * LogInfo<br>
 * LogWarn<br>
 * LogError<br>
 * LogErrorEx<br>
 * при вызове создаёт соответствующие записи в логе.<br>
 * Оформление записей настраивается в соответствующем конфигурационном файле.
 */
public class Logger extends OwnedService{
    private static final long serialVersionUID = 1L;
    // Taken in start(), after a constructor has named the configuration file, so that Log4j reads it.
    private transient org.slf4j.Logger log;

    public Logger(){
    }

    /**
     * задаёт файл конфигурации
     */
    public Logger(String conf_filename){
        // This sets a process-wide system property, replacing any earlier value for every Log4j
        // user in the JVM.
        System.setProperty("log4j.configurationFile", conf_filename);
    }

    @Override
    public void start() {
        log = LoggerFactory.getLogger(Logger.class);
        subscribe("LogDebug", message -> {
            // Each handler calls toString on the payload, so a null payload throws
            // NullPointerException.
            log.debug(message.getPayload().toString());
        });

        subscribe("LogInfo", message -> {
            log.info(message.getPayload().toString());
        });

        subscribe("LogWarn", message -> {
            log.warn(message.getPayload().toString());
        });

        subscribe("LogError", message -> {
            log.error(message.getPayload().toString());
        });

        subscribe("LogErrorEx", message -> {
            // The payload must be a Serializable array of at least two elements. The first is the
            // message text, and the second is passed as the extra SLF4J argument.
            log.error(((Serializable[])message.getPayload())[0].toString(), ((Serializable[])message.getPayload())[1]);
        });
    }

    @Override
    public boolean isLogger() {
        return true;
    }
}
