package com.melsatix.mission.base.logger;

import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.IOwnedService;

import java.util.List;

/**
 * Поддержка логгера в сборщике сервиса. Логгер добавляется при запуске системы
 * следующим образом:
 * {@code builder.withLocalLogger();}
 *
 * @param <TYPE> - необходим только для удобной возврат в виде сборщика
 */
public interface ILoggerSupport<TYPE extends MicroServiceBuilder<?>>{

    /**
     * Создаёт логгер с указанием имени файла
     *
     * @param conf_filename - имя файла конфигурации
     * @return - сборщик сервиса
     */
    default TYPE withLocalLogger(String conf_filename){
        // Index 0 puts the logger ahead of every service added earlier.
        getServices().add(0, new Logger(conf_filename));
        // This unchecked cast holds only when the implementing builder is itself of type TYPE.
        return (TYPE) this;
    }

    /**
     * Создаёт логгер с использованием конфигурационного файла по умолчанию
     *
     * @return - сборщик сервиса
     */
    default TYPE withLocalLogger(){
        getServices().add(0, new Logger());
        return (TYPE) this;
    }

    /**
     * создание простейшего логгера, который поддерживает только проверку интервала
     * вземени выаолнения блока
     *
     * @return - сборщик сервиса
     */
    default TYPE withSimpleProfiler() {
        // Unlike the logger, the profiler goes through withService rather than being inserted at
        // the front.
        return withService(new SimpleProfiler());
    }

    TYPE withService(IOwnedService service);

    List<IOwnedService> getServices();

}
