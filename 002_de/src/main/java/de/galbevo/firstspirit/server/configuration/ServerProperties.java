package de.galbevo.firstspirit.server.configuration;

import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;

/**
 * Constants for special server properties used in the FirstSpirit server backend.
 */
public class ServerProperties
{
    /**
     * Default recipient e-mail address for warnings.
     */
    public static final ServerProperty<String> ADMIN_MAIL_ADDRESS = new ServerPropertyImpl<String>("mail.default-recipient", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Timeout in seconds for ajax data sync calls.
     */
    public static final ServerProperty<Duration> AJAX_DATA_SYNC_TIMEOUT = new ServerPropertyImpl<Duration>("AJAX_DATA_SYNC_TIMEOUT", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.DURATION_PROPERTY_EVALUATOR);

    /**
     * Timeout in seconds for ajax image reloads.
     */
    public static final ServerProperty<Duration> AJAX_IMAGE_RELOAD_TIMEOUT = new ServerPropertyImpl<Duration>("AJAX_IMAGE_RELOAD_TIMEOUT", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.DURATION_PROPERTY_EVALUATOR);

    /**
     * Warning limit for the harddrive usage.
     *
     * @see #HDD_SHUTDOWN_LIMIT
     */
    public static final ServerProperty<Integer> HDD_WARN_LIMIT = new ServerPropertyImpl<Integer>("hdd.limit", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);

    /**
     * Specifies if the harddrive warning limit is active.
     *
     * @see #HDD_SHUTDOWN_LIMIT
     */
    public static final ServerProperty<Boolean> HDD_WARN_LIMIT_ACTIVE = new ServerPropertyImpl<Boolean>("hdd.limit.active", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.BOOLEAN_PROPERTY_EVALUATOR);

    /**
     * Harddrive limit for the shutdown of this server.
     *
     * @see #HDD_SHUTDOWN_LIMIT_ACTIVE
     */
    public static final ServerProperty<Integer> HDD_SHUTDOWN_LIMIT = new ServerPropertyImpl<Integer>("hdd.shutdown", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);

    /**
     * Specifies if the shutdown limit is active.
     *
     * @see #HDD_SHUTDOWN_LIMIT
     */
    public static final ServerProperty<Boolean> HDD_SHUTDOWN_LIMIT_ACTIVE = new ServerPropertyImpl<Boolean>("hdd.shutdown.active", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.BOOLEAN_PROPERTY_EVALUATOR);

    /**
     * Specifies the directories whose free harddrive space is observed.
     */
    public static final ServerProperty<String> HDD_DIRECTORIES = new ServerPropertyImpl<String>("hdd.directories", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Memory limit for warnings.
     *
     * @see #MEMORY_WARN_ACTIVE
     * @see #OUT_OF_MEMORY_WARN_ACTIVE
     */
    public static final ServerProperty<Integer> MEMORY_LIMIT = new ServerPropertyImpl<Integer>("memory.limit", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);


    /**
     * Hour of day at which the collection of statistics data starts; empty if not set.
     */
    public static final ServerProperty<LocalTime> STATISTIC_START = new ServerPropertyImpl<LocalTime>("statistic.start", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.HOUR_OF_DAY_PROPERTY_EVALUATOR);

    /**
     * Specifies if memory warnings are sent.
     *
     * @see #MEMORY_LIMIT
     * @see #OUT_OF_MEMORY_WARN_ACTIVE
     */
    public static final ServerProperty<Boolean> MEMORY_WARN_ACTIVE = new ServerPropertyImpl<Boolean>("memory.warn", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.BOOLEAN_PROPERTY_EVALUATOR);


    /**
     * Specifies if warnings are sent on an "OutOfMemoryError".
     *
     * @see #MEMORY_LIMIT
     * @see #MEMORY_WARN_ACTIVE
     */
    public static final ServerProperty<Boolean> OUT_OF_MEMORY_WARN_ACTIVE = new ServerPropertyImpl<Boolean>("memory.outOfMemoryWarn", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.BOOLEAN_PROPERTY_EVALUATOR);

    /**
     * Specifies whether a "Message of the day" is displayed.
     */
    public static final ServerProperty<Boolean> MESSAGE_OF_THE_DAY_VISIBLE = new ServerPropertyImpl<Boolean>("motd.show", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.BOOLEAN_PROPERTY_EVALUATOR);

    /**
     * The port at which the server listens for socket connections.
     */
    public static final ServerProperty<Integer> SOCKET_PORT = new ServerPropertyImpl<Integer>("SOCKET_PORT", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);

    /**
     * The HTTP port of the server.
     */
    public static final ServerProperty<Integer> HTTP_PORT = new ServerPropertyImpl<Integer>("HTTP_PORT", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);

    /**
     * Root URL of the web applications.
     */
    public static final ServerProperty<String> WEBAPP_ROOT_URL = new ServerPropertyImpl<String>("WEBAPP_ROOT_URL", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Hostname of the FirstSpirit Server.
     */
    public static final ServerProperty<String> HOST = new ServerPropertyImpl<String>("HOST", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Base URL of the FirstSpirit Server.
     */
    public static final ServerProperty<URL> URL = new ServerPropertyImpl<URL>("URL", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.URL_PROPERTY_EVALUATOR);

    /**
     * Name of the FirstSpirit Slave
     */
    public static final ServerProperty<String> CLUSTER_SLAVE_NAME = new ServerPropertyImpl<String>("cluster.name", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Path of the FirstSpirit Slave.
     */
    public static final ServerProperty<Path> CLUSTER_SERVER_PATH = new ServerPropertyImpl<Path>("cluster.path", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.PATH_PROPERTY_EVALUATOR);

    /**
     * Host of the master server for this slave
     */
    public static final ServerProperty<String> CLUSTER_MASTER_HOST = new ServerPropertyImpl<String>("cluster.master.host", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);

    /**
     * Port of the master server for this slave
     */
    public static final ServerProperty<Integer> CLUSTER_MASTER_PORT = new ServerPropertyImpl<Integer>("cluster.master.port", ServerPropertyImpl.Permission.WRITEABLE, ServerPropertyEvaluator.INTEGER_PROPERTY_EVALUATOR);

    /**
     * Recipient e-mail address for backups. Read only.
     */
    public static final ServerProperty<String> BACKUP_MAIL = new ServerPropertyImpl<String>("mail.backup-recipient", ServerPropertyImpl.Permission.READ_ONLY, ServerPropertyEvaluator.STRING_PROPERTY_EVALUATOR);
}
