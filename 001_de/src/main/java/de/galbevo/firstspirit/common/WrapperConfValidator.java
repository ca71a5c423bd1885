/*
 * Checks the text of a service wrapper configuration file and either returns true or throws a
 * WrapperConfNotValidException whose message names the first problem found. The static validate
 * method splits the text into lines and accepts only blank lines, lines starting with '#', and
 * key=value lines. Each key must be unique and must fully match one of the regular expressions in
 * VALID_EXPRESSIONS. While scanning, it records the wrapper.ignore_sequence_gaps flag and every
 * wrapper.java.additional.N key, and after the scan it checks that those N values form an unbroken
 * run. The class holds no mutable state, so calls are independent of each other.
 */
package de.galbevo.firstspirit.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Validation of a given wrapper conf file content.
 */
public class WrapperConfValidator {

    /**
     * Regular expressions that a key must match in full, because String.matches anchors at both
     * ends; the trailing comments show a sample line for each. A \d+ segment accepts any run of
     * ASCII digits as an index, and a \w+ segment accepts one run of letters, digits or
     * underscores. For example, set.MY_VAR matches "set\\.\\w+", but set.a.b matches no entry,
     * because \w cannot cross a dot. Order only affects which pattern is tried first and never
     * changes the result. Arrays.asList gives a fixed-size list, so entries can only be changed
     * here in the source.
     */
    private static final List<String> VALID_EXPRESSIONS = Arrays.asList(
            "set\\.\\w+", // set.TEMP=C:\tmp
            "set\\.default\\.\\w+", // set.default.JAVA_HOME=C:/programme/javas/jdk1.7.0_51
            "wrapper\\.adviser", // wrapper.adviser=TRUE
            "wrapper\\.anchor\\.poll_interval", // wrapper.anchor.poll_interval=30
            "wrapper\\.anchorfile", // wrapper.anchorfile=anchor
            "wrapper\\.anchorfile\\.poll_interval", // wrapper.anchorfile.poll_interval=1
            "wrapper\\.anchorfile\\.group", // wrapper.anchorfile.group=service,myappdaemon
            "wrapper\\.anchorfile\\.umask", // wrapper.anchorfile.umask=077
            "wrapper\\.app\\.parameter\\.\\d+", // wrapper.app.parameter.1=run
            "wrapper\\.app\\.parameter\\.\\d+\\.stripquotes", // wrapper.app.parameter.1.stripquotes=true
            "wrapper\\.app\\.parameter\\.default\\.stripquotes", // wrapper.app.parameter.default.stripquotes=true
            "wrapper\\.app\\.parameter_file", // wrapper.app.parameter_file=C:/param.properties
            "wrapper\\.app\\.parameter_file\\.required", // wrapper.app.parameter_file.required=false
            "wrapper\\.app\\.parameter_file\\.stripquotes", // wrapper.app.parameter_file.stripquotes=true
            "wrapper\\.backend\\.type", // wrapper.backend.type=registry
            "wrapper\\.check\\.deadlock", // wrapper.check.deadlock=TRUE
            "wrapper\\.check\\.deadlock\\.action", // wrapper.check.deadlock.action=DUMP
            "wrapper\\.check\\.deadlock\\.interval", // wrapper.check.deadlock.interval=30
            "wrapper\\.check\\.deadlock\\.output", // wrapper.check.deadlock.output=UPDATE
            "wrapper\\.child\\.status\\.loglevel", // wrapper.child.status.loglevel=ADVISORY
            "wrapper\\.command\\.poll_interval", // wrapper.command.poll_interval=30
            "wrapper\\.commandfile", // wrapper.commandfile=command
            "wrapper\\.commandfile\\.enable_tests", // wrapper.commandfile.enable_tests=false
            "wrapper\\.commandfile\\.poll_interval", // wrapper.commandfile.poll_interval=1
            "wrapper\\.console\\.direct", // wrapper.console.direct=false
            "wrapper\\.console\\.error_to_stderr", // wrapper.console.error_to_stderr=TRUE
            "wrapper\\.console\\.fatal_to_stderr", // wrapper.console.fatal_to_stderr=TRUE
            "wrapper\\.console\\.flush", // wrapper.console.flush=TRUE
            "wrapper\\.console\\.format", // wrapper.console.format=LPDTM
            "wrapper\\.console\\.loglevel", // wrapper.console.loglevel=INFO
            "wrapper\\.console\\.quickedit", // wrapper.console.quickedit=FALSE
            "wrapper\\.console\\.quickedit\\.loglevel", // wrapper.console.quickedit.loglevel=INFO
            "wrapper\\.console\\.title", // wrapper.console.title="My FirstSpirit Wrapper"
            "wrapper\\.console\\.title\\.\\w+", // wrapper.console.title.MyInstance="My FirstSpirit Wrapper"
            "wrapper\\.console\\.warn_to_stderr", // wrapper.console.warn_to_stderr=TRUE
            "wrapper\\.cpu_affinity\\.set", // wrapper.cpu_affinity.set="0.1.2-7"
            "wrapper\\.cpu_affinity\\.default", // wrapper.cpu_affinity.default=-1
            "wrapper\\.cpu_affinity\\.\\d+", // wrapper.cpu_affinity.7=16
            "wrapper\\.cpu_affinity\\.strict", // wrapper.cpu_affinity.strict=FALSE
            "wrapper\\.cpu\\.timeout", // wrapper.cpu.timeout=10
            "wrapper\\.daemonize", // wrapper.daemonize=TRUE
            "wrapper\\.debug", // wrapper.debug=FALSE
            "wrapper\\.description", // wrapper.description="FirstSpirit-Server"
            "wrapper\\.disable_console_input", // wrapper.disable_console_input=TRUE
            "wrapper\\.disable_forced_shutdown", // wrapper.disable_forced_shutdown=TRUE
            "wrapper\\.forced_shutdown\\.delay", // wrapper.forced_shutdown.delay=10
            "wrapper\\.disable_restarts", // wrapper.disable_restarts=TRUE
            "wrapper\\.disable_restarts\\.automatic", // wrapper.disable_restarts.automatic=TRUE
            "wrapper\\.disable_shutdown_hook", // wrapper.disable_shutdown_hook=FALSE
            "wrapper\\.disable_tests", // wrapper.disable_tests=FALSE
            "wrapper\\.displayname", // wrapper.displayname="My FirstSpirit Wrapper"
            "wrapper\\.environment\\.dump", // wrapper.environment.dump=FALSE
            "wrapper\\.environment\\.dump\\.loglevel", // wrapper.environment.dump.loglevel=ADVISORY
            "wrapper\\.event\\.\\w+\\.command\\.argv\\.\\d+", // wrapper.event.default.command.argv.0=/path/to/command
            "wrapper\\.event\\.\\w+\\.command\\.block", // wrapper.event.default.command.block=ADVISORY
            "wrapper\\.event\\.\\w+\\.command\\.block\\.action", // wrapper.event.default.command.block.action=REUSEONFAIL
            "wrapper\\.event\\.\\w+\\.command\\.block\\.timeout", // wrapper.event.default.command.block.timeout=10
            "wrapper\\.event\\.\\w+\\.command\\.loglevel", // wrapper.event.default.command.loglevel=INFO
            "wrapper\\.event\\.\\w+\\.command\\.on_exit\\.\\d+", // wrapper.event.default.command.on_exit.0=0
            "wrapper\\.event\\.\\w+\\.command\\.on_exit\\.default", // wrapper.event.default.command.on_exit.default=RETURN
            "wrapper\\.event\\.\\w+\\.email", // wrapper.event.default.email=RESTART
            "wrapper\\.event\\.\\w+\\.email\\.attach_log", // wrapper.event.default.email.attach_log=TRUE
            "wrapper\\.event\\.\\w+\\.email\\.maillog", // wrapper.event.default.email.maillog=MAIL
            "wrapper\\.event\\.default\\.email\\.maillog\\.lines", // wrapper.event.default.email.maillog.lines=300
            "wrapper\\.event\\.default\\.email\\.maillog\\.format", // wrapper.event.default.email.maillog.format=LPD
            "wrapper\\.event\\.default\\.email\\.maillog\\.loglevel", // wrapper.event.default.email.maillog.loglevel=INFO
            "wrapper\\.event\\.\\w+\\.email\\.body", // wrapper.event.default.email.body="The product is alive!"
            "wrapper\\.event\\.\\w+\\.email\\.client\\.host", // wrapper.event.default.email.client.host=<client host>
            "wrapper\\.event\\.\\w+\\.email\\.debug", // wrapper.event.default.email.debug=FALSE
            "wrapper\\.event\\.\\w+\\.email\\.receive\\.timeout", // wrapper.event.default.email.receive.timeout=120
            "wrapper\\.event\\.\\w+\\.email\\.send\\.timeout", // wrapper.event.default.email.send.timeout=60
            "wrapper\\.event\\.\\w+\\.email\\.sender", // wrapper.event.default.email.sender=<sender address>
            "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.userid", // wrapper.event.stop.email.smtp.auth.userid=<user id>
            "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.type", // wrapper.event.stop.email.smtp.auth.type=LOGIN
            "wrapper\\.event\\.\\w+\\.email\\.smtp\\.auth\\.password", // wrapper.event.default.email.smtp.auth.password=<password>
            "wrapper\\.event\\.\\w+\\.email\\.smtp\\.host", // wrapper.event.default.email.smtp.host=<smtp host>
            "wrapper\\.event\\.\\w+\\.email\\.smtp\\.port", // wrapper.event.default.email.smtp.port=25
            "wrapper\\.event\\.\\w+\\.email\\.subject", // wrapper.event.restart.email.subject="The product is alive! (%HOST%)"
            "wrapper\\.event\\.\\w+\\.email\\.recipient", // wrapper.event.default.email.recipient=<recipient address>
            "wrapper\\.event\\.\\w+\\.loglevel", // wrapper.event.default.loglevel=ADVISORY
            "wrapper\\.event\\.\\w+\\.message", // wrapper.event.default.message="Wrapper "%NAME%"%EVENT%.%EXPLAIN%""
            "wrapper\\.event\\.\\w+\\.set_environment", // wrapper.event.stop.set_environment.MY_VAR=value
            "wrapper\\.exit_code\\.error", // wrapper.exit_code.error=FALSE
            "wrapper\\.filter\\.action\\.\\d+", // wrapper.filter.action.1=NONE
            "wrapper\\.filter\\.allow_wildcards\\.\\d+", // wrapper.filter.allow_wildcards.1=TRUE
            "wrapper\\.filter\\.message\\.\\d+", // wrapper.filter.message.1="Error: %1% crashed"
            "wrapper\\.filter\\.trigger\\.\\d+", // wrapper.filter.trigger.1="*"
            "wrapper\\.ignore_sequence_gaps", // wrapper.ignore_sequence_gaps=TRUE
            "wrapper\\.ignore_signals", // wrapper.ignore_signals=TRUE
            "wrapper\\.ignore_user_logoffs", // wrapper.ignore_user_logoffs=TRUE
            "wrapper\\.java\\.additional\\.auto_bits", // wrapper.java.additional.auto_bits=FALSE
            "wrapper\\.java\\.additional\\.auto_bits\\.\\w+", // wrapper.java.additional.auto_bits.MyFsInstance=FALSE
            "wrapper\\.java\\.additional\\.\\d+", // wrapper.java.additional.14=-Xss512k
            "wrapper\\.java\\.additional\\.\\d+\\.java_version\\.max", // wrapper.java.additional.4.java_version.max=2.0
            "wrapper\\.java\\.additional\\.\\d+\\.java_version\\.min", // wrapper.java.additional.4.java_version.min=11.2.2.0
            "wrapper\\.java\\.additional\\.\\d+\\.stripquotes", // wrapper.java.additional.87.stripquotes=false
            "wrapper\\.java\\.additional\\.default\\.stripquotes", // wrapper.java.additional.default.stripquotes=false
            "wrapper\\.java\\.additional_file", // wrapper.java.additional_file=C:/init.properties
            "wrapper\\.java\\.additional_file\\.required", // wrapper.java.additional_file.required=false
            "wrapper\\.java\\.additional_file\\.stripquotes", // wrapper.java.additional_file.stripquotes=true
            "wrapper\\.java\\.classpath\\.\\d+", // wrapper.java.classpath.6="../bin/wrapper.jar"
            "wrapper\\.java\\.classpath\\.missing\\.loglevel", // wrapper.java.classpath.missing.loglevel=ERROR
            "wrapper\\.java\\.classpath\\.use_environment", // wrapper.java.classpath.use_environment=FALSE
            "wrapper\\.java\\.command", // wrapper.java.command=java
            "wrapper\\.java\\.command\\.resolve", // wrapper.java.command.resolve=FALSE
            "wrapper\\.java\\.command\\.loglevel", // wrapper.java.command.loglevel=INFO
            "wrapper\\.java\\.detect_debug_jvm", // wrapper.java.detect_debug_jvm=TRUE
            "wrapper\\.java\\.errfile", // wrapper.java.errfile=./jvm_err.log
            "wrapper\\.java\\.idfile", // wrapper.java.idfile=./fs_wrapper_java_pid.jvm
            "wrapper\\.java\\.idfile\\.group", // wrapper.java.idfile.group=myappdaemon
            "wrapper\\.java\\.idfile\\.umask", // wrapper.java.idfile.umask=022
            "wrapper\\.java\\.initmemory", // wrapper.java.initmemory=256
            "wrapper\\.java\\.initmemory\\.percent", // wrapper.java.initmemory.percent=10
            "wrapper\\.java\\.library\\.path\\.\\d+", // wrapper.java.library.path.1=../native/common
            "wrapper\\.java\\.library\\.path\\.append_system_path", // wrapper.java.library.path.append_system_path=TRUE
            "wrapper\\.java\\.mainclass", // wrapper.java.mainclass=de.galbevo.firstspirit.server.standalone.MinimalStandalone
            "wrapper\\.java\\.maxmemory", // wrapper.java.maxmemory=512
            "wrapper\\.java\\.maxmemory\\.percent", // wrapper.java.maxmemory.percent=20
            "wrapper\\.java\\.monitor_exit", // wrapper.java.monitor_exit=FALSE
            "wrapper\\.java\\.outfile", // wrapper.java.outfile=./jvm_out.log
            "wrapper\\.java\\.pid\\.loglevel", // wrapper.java.pid.loglevel=DEBUG
            "wrapper\\.java\\.pidfile", // wrapper.java.pidfile=./fs_wrapper_java_pid.jvm
            "wrapper\\.java\\.pidfile\\.group", // wrapper.java.pidfile.group=myappdaemon
            "wrapper\\.java\\.pidfile\\.umask", // wrapper.java.pidfile.umask=022
            "wrapper\\.java\\.cpu_affinity\\.set", // wrapper.java.cpu_affinity.set="0.1.2-7"
            "wrapper\\.java\\.cpu_affinity\\.default", // wrapper.java.cpu_affinity.default=-1
            "wrapper\\.java\\.cpu_affinity\\.\\d+", // wrapper.java.cpu_affinity.7=16
            "wrapper\\.java\\.cpu_affinity\\.strict", // wrapper.java.cpu_affinity.strict=FALSE
            "wrapper\\.java\\.statusfile", // wrapper.java.statusfile=./fs_wrapper_java_pid.jvm
            "wrapper\\.java\\.statusfile\\.group", // wrapper.java.statusfile.group=myappdaemon
            "wrapper\\.java\\.statusfile\\.umask", // wrapper.java.statusfile.umask=022
            "wrapper\\.java\\.tmpdir\\.required", // wrapper.java.tmpdir.required=FALSE
            "wrapper\\.java\\.tmpdir\\.warn_silently", // wrapper.java.tmpdir.warn_silently=TRUE
            "wrapper\\.java\\.umask", // wrapper.java.umask=022
            "wrapper\\.java\\.version\\.fallback", // wrapper.java.version.fallback=2
            "wrapper\\.java\\.version\\.max", // wrapper.java.version.max=1.6
            "wrapper\\.java\\.version\\.min", // wrapper.java.version.min=1.6
            "wrapper\\.java\\.version\\.output", // wrapper.java.version.output=ONSUCCESS
            "wrapper\\.java\\.version\\.timeout", // wrapper.java.version.timeout=10
            "wrapper\\.javaio\\.buffer_size", // wrapper.javaio.buffer_size=256
            "wrapper\\.javaio\\.use_thread", // wrapper.javaio.use_thread=TRUE
            "wrapper\\.jvm_cleanup\\.timeout", // wrapper.jvm_cleanup.timeout=30
            "wrapper\\.jvm_detach_started", // wrapper.jvm_detach_started=FALSE
            "wrapper\\.jvm_exit\\.timeout", // wrapper.jvm_exit.timeout=10
            "wrapper\\.jvm_kill\\.delay", // wrapper.jvm_kill.delay=5
            "wrapper\\.jvm\\.encoding", // wrapper.jvm.encoding=Cp1252
            "wrapper\\.jvm\\.port", // wrapper.jvm.port=32000
            "wrapper\\.jvm\\.port\\.max", // wrapper.jvm.port.max=50000
            "wrapper\\.jvm\\.port\\.min", // wrapper.jvm.port.min=40000
            "wrapper\\.jvm_terminate\\.timeout", // wrapper.jvm_terminate.timeout=1
            "wrapper\\.lang", // wrapper.lang=de
            "wrapper\\.lang\\.domain", // wrapper.lang.domain=wrapper
            "wrapper\\.lang\\.encoding", // wrapper.lang.encoding=UTF8
            "wrapper\\.lang\\.folder", // wrapper.lang.folder=../lang
            "wrapper\\.lang\\.\\w+\\.encoding", // wrapper.lang.windows.encoding=Cp1252
            "wrapper\\.lang\\.unix\\.encoding", // wrapper.lang.unix.encoding=UTF8
            "wrapper\\.lang\\.windows\\.encoding", // wrapper.lang.windows.encoding=Cp1252
            "wrapper\\.license\\.debug", // wrapper.license.debug=TRUE
            "wrapper\\.license\\.dev_application", // wrapper.license.dev_application=TRUE
            "wrapper\\.license\\.features", // wrapper.license.features=+all,-cafeine,-crunch,-weapons
            "wrapper\\.license\\.host_id", // wrapper.license.host_id=<host id>
            "wrapper\\.license\\.id", // wrapper.license.id=3
            "wrapper\\.license\\.key\\.\\d+", // wrapper.license.key.1=<license key>
            "wrapper\\.license\\.lease_term\\.begin_date", // wrapper.license.lease_term.begin_date=2008-06-02
            "wrapper\\.license\\.lease_term\\.end_date", // wrapper.license.lease_term.end_date=2008-12-01
            "wrapper\\.license\\.licensee", // wrapper.license.licensee="<licensee>"
            "wrapper\\.license\\.type", // wrapper.license.type=Unlimited
            "wrapper\\.license\\.upgrade_term\\.begin_date", // wrapper.license.upgrade_term.begin_date=2008-07-31
            "wrapper\\.license\\.upgrade_term\\.end_date", // wrapper.license.upgrade_term.end_date=2009-12-02
            "wrapper\\.listener\\.force_stop", // wrapper.listener.force_stop=TRUE
            "wrapper\\.lockfile", // wrapper.lockfile=./fs_wrappermain.lock
            "wrapper\\.lockfile\\.group", // wrapper.lockfile.group=myappdaemon
            "wrapper\\.lockfile\\.umask", // wrapper.lockfile.umask=600
            "wrapper\\.log\\.lf_delay\\.threshold", // wrapper.log.lf_delay.threshold=SILENT
            "wrapper\\.log\\.warning\\.threshold", // wrapper.log.warning.threshold=STATUS
            "wrapper\\.logdialog\\.enable", // wrapper.logdialog.enable=TRUE
            "wrapper\\.logdialog\\.format", // wrapper.logdialog.format=LPDTM
            "wrapper\\.logdialog\\.lines", // wrapper.logdialog.lines=1500
            "wrapper\\.logdialog\\.loglevel", // wrapper.logdialog.loglevel=NONE
            "wrapper\\.logfile", // wrapper.logfile=../logs/fs_wrapper.log
            "wrapper\\.logfile\\.close\\.timeout", // wrapper.logfile.close.timeout=2
            "wrapper\\.logfile\\.flush\\.timeout", // wrapper.logfile.flush.timeout=2
            "wrapper\\.logfile\\.format", // wrapper.logfile.format=LPTM
            "wrapper\\.logfile\\.inactivity\\.timeout", // wrapper.logfile.inactivity.timeout=120
            "wrapper\\.logfile\\.loglevel", // wrapper.logfile.loglevel=ADVISORY
            "wrapper\\.logfile\\.maxfiles", // wrapper.logfile.maxfiles=50
            "wrapper\\.logfile\\.maxsize", // wrapper.logfile.maxsize=10m
            "wrapper\\.logfile\\.purge\\.pattern", // wrapper.logfile.purge.pattern=*wrapper*.log*
            "wrapper\\.logfile\\.purge\\.sort", // wrapper.logfile.purge.sort=TRUE
            "wrapper\\.logfile\\.rollmode", // wrapper.logfile.rollmode=SIZE
            "wrapper\\.logfile\\.group", // wrapper.logfile.group=myappdaemon
            "wrapper\\.logfile\\.umask", // wrapper.logfile.umask=644
            "wrapper\\.max_failed_invocations", // wrapper.max_failed_invocations=5
            "wrapper\\.monitor_thread_count", // wrapper.monitor_thread_count=TRUE
            "wrapper\\.max_hostid_timeout", // wrapper.max_hostid_timeout=5000
            "wrapper\\.monitor_exit", // wrapper.monitor_exit=FALSE
            "wrapper\\.name", // wrapper.name=MyWrapper
            "wrapper\\.native_library", // wrapper.native_library=wrapper
            "wrapper\\.ntservice\\.account", // wrapper.ntservice.account=MYDOMAIN\WrapperService
            "wrapper\\.ntservice\\.account\\.logon_as_service", // wrapper.ntservice.account.logon_as_service=TRUE
            "wrapper\\.ntservice\\.account\\.prompt", // wrapper.ntservice.account.prompt=TRUE
            "wrapper\\.ntservice\\.console", // wrapper.ntservice.console=TRUE
            "wrapper\\.ntservice\\.dependency\\.\\d+", // wrapper.ntservice.dependency.1=MySpecialService
            "wrapper\\.ntservice\\.description", // wrapper.ntservice.description="FirstSpirit Wrapper"
            "wrapper\\.ntservice\\.displayname", // wrapper.ntservice.displayname="My FirstSpirit Wrapper"
            "wrapper\\.ntservice\\.generate_console", // wrapper.ntservice.generate_console=TRUE
            "wrapper\\.ntservice\\.hide_console", // wrapper.ntservice.hide_console=TRUE
            "wrapper\\.ntservice\\.interactive", // wrapper.ntservice.interactive=TRUE
            "wrapper\\.ntservice\\.load_order_group", // wrapper.ntservice.load_order_group=MyGroup
            "wrapper\\.ntservice\\.name", // wrapper.ntservice.name=MyWrapper
            "wrapper\\.ntservice\\.password", // wrapper.ntservice.password=<password>
            "wrapper\\.ntservice\\.password\\.prompt", // wrapper.ntservice.password.prompt=TRUE
            "wrapper\\.ntservice\\.password\\.prompt\\.mask", // wrapper.ntservice.password.prompt.mask=TRUE
            "wrapper\\.ntservice\\.pausable", // wrapper.ntservice.pausable=FALSE
            "wrapper\\.ntservice\\.pausable\\.stop_jvm", // wrapper.ntservice.pausable.stop_jvm=TRUE
            "wrapper\\.ntservice\\.permissions\\.\\d+\\.account", // wrapper.ntservice.permissions.1.account=myuser
            "wrapper\\.ntservice\\.permissions\\.\\d+\\.allow", // wrapper.ntservice.permissions.1.allow=start,stop
            "wrapper\\.ntservice\\.permissions\\.\\d+\\.service", // wrapper.ntservice.permissions.1.service=MySpecialService
            "wrapper\\.ntservice\\.permissions\\.optional_accounts", // wrapper.ntservice.permissions.optional_accounts=TRUE
            "wrapper\\.ntservice\\.permissions\\.optional_services", // wrapper.ntservice.permissions.optional_services=TRUE
            "wrapper\\.ntservice\\.permissions\\.check\\.loglevel", // wrapper.ntservice.permissions.check.loglevel=ERROR
            "wrapper\\.ntservice\\.preshutdown", // wrapper.ntservice.preshutdown=FALSE
            "wrapper\\.ntservice\\.preshutdown\\.timeout", // wrapper.ntservice.preshutdown.timeout=180000
            "wrapper\\.ntservice\\.process_priority", // wrapper.ntservice.process_priority=NORMAL
            "wrapper\\.ntservice\\.recovery\\.reset", // wrapper.ntservice.recovery.reset=0
            "wrapper\\.ntservice\\.recovery\\.command", // wrapper.ntservice.recovery.command=shutdown
            "wrapper\\.ntservice\\.recovery\\.reboot_msg", // wrapper.ntservice.recovery.reboot_msg=Test
            "wrapper\\.ntservice\\.recovery\\.\\d+\\.failure", // wrapper.ntservice.recovery.1.failure=RESTART
            "wrapper\\.ntservice\\.recovery\\.\\d+\\.delay", // wrapper.ntservice.recovery.1.delay=0
            "wrapper\\.ntservice\\.starttype", // wrapper.ntservice.starttype=AUTO_START
            "wrapper\\.on_exit\\.\\d+", // wrapper.on_exit.0=RESTART
            "wrapper\\.on_exit\\.default", // wrapper.on_exit.default=SHUTDOWN
            "wrapper\\.pausable", // wrapper.pausable=FALSE
            "wrapper\\.pausable\\.stop_jvm", // wrapper.pausable.stop_jvm=TRUE
            "wrapper\\.pause_on_startup", // wrapper.pause_on_startup=FALSE
            "wrapper\\.pidfile", // wrapper.pidfile=./fs_wrapper_java_pid.jvm
            "wrapper\\.pidfile\\.strict", // wrapper.pidfile.strict=FALSE
            "wrapper\\.pidfile\\.group", // wrapper.pidfile.group=myappdaemon
            "wrapper\\.pidfile\\.umask", // wrapper.pidfile.umask=022
            "wrapper\\.ping\\.alert\\.loglevel", // wrapper.ping.alert.loglevel=ADVISORY
            "wrapper\\.ping\\.alert\\.threshold", // wrapper.ping.alert.threshold=2
            "wrapper\\.ping\\.interval", // wrapper.ping.interval=5
            "wrapper\\.ping\\.interval\\.logged", // wrapper.ping.interval.logged=5
            "wrapper\\.ping\\.timeout", // wrapper.ping.timeout=30
            "wrapper\\.ping\\.timeout\\.action", // wrapper.ping.timeout.action=DUMP
            "wrapper\\.port", // wrapper.port=32000
            "wrapper\\.port\\.address", // wrapper.port.address=127.0.0.1
            "wrapper\\.port\\.max", // wrapper.port.max=50000
            "wrapper\\.port\\.min", // wrapper.port.min=40000
            "wrapper\\.properties\\.dump\\.format", // wrapper.properties.dump.format=LPDTM
            "wrapper\\.properties\\.dump\\.loglevel", // wrapper.properties.dump.loglevel=NONE
            "wrapper\\.property_warning\\.loglevel", // wrapper.property_warning.loglevel=DEBUG
            "wrapper\\.registry\\.java_home", // wrapper.registry.java_home=1.5.0_10;1.6.0
            "wrapper\\.registry\\.java_version", // wrapper.registry.java_version=1.6.0_02
            "wrapper\\.request_thread_dump_on_failed_jvm_exit", // wrapper.request_thread_dump_on_failed_jvm_exit=TRUE
            "wrapper\\.request_thread_dump_on_failed_jvm_exit\\.delay", // wrapper.request_thread_dump_on_failed_jvm_exit.delay=120
            "wrapper\\.restart\\.delay", // wrapper.restart.delay=10
            "wrapper\\.restart\\.reload_configuration", // wrapper.restart.reload_configuration=FALSE
            "wrapper\\.share\\.\\d+\\.target", // wrapper.share.1.target="Y:"
            "wrapper\\.share\\.\\d+\\.location", // wrapper.share.1.location="\\mydomain\somefolder\sharename"
            "wrapper\\.share\\.\\d+\\.type", // wrapper.share.1.type="WINDOWS"
            "wrapper\\.share\\.\\d+\\.account", // wrapper.share.1.account="mydomain\domainuser"
            "wrapper\\.share\\.\\d+\\.password", // wrapper.share.1.password="<password>"
            "wrapper\\.share\\.\\d+\\.startup\\.failure", // wrapper.share.1.startup.failure="FATAL"
            "wrapper\\.share\\.\\d+\\.startup\\.premapped", // wrapper.share.1.startup.premapped="TRUE"
            "wrapper\\.share\\.\\d+\\.startup\\.max_retries", // wrapper.share.1.startup.max_retries=0
            "wrapper\\.share\\.\\d+\\.startup\\.retry_interval", // wrapper.share.1.startup.retry_interval=5000
            "wrapper\\.share\\.\\d+\\.shutdown\\.unmap", // wrapper.share.1.shutdown.unmap="TRUE"
            "wrapper\\.share\\.\\d+\\.shutdown\\.unmap\\.force", // wrapper.share.1.shutdown.unmap.force="TRUE"
            "wrapper\\.shutdown\\.timeout", // wrapper.shutdown.timeout=30
            "wrapper\\.signal\\.mode\\.hup", // wrapper.signal.mode.hup=FORWARD
            "wrapper\\.signal\\.mode\\.usr1", // wrapper.signal.mode.usr1=DEFER
            "wrapper\\.signal\\.mode\\.usr2", // wrapper.signal.mode.usr2=SUBMIT
            "wrapper\\.single_invocation", // wrapper.single_invocation=FALSE
            "wrapper\\.single_invocation\\.notify", // wrapper.single_invocation.notify=SPLASHSCREEN
            "wrapper\\.single_invocation\\.notify\\.focus_window", // wrapper.single_invocation.notify.focus_window=TRUE
            "wrapper\\.single_invocation\\.notify\\.timeout", // wrapper.single_invocation.notify.timeout=10
            "wrapper\\.single_invocation\\.notify\\.show_splashscreen", // wrapper.single_invocation.notify.show_splashscreen=TRUE
            "wrapper\\.splashscreen\\.mode", // wrapper.splashscreen.mode=MAIN_WINDOW
            "wrapper\\.startup\\.delay", // wrapper.startup.delay=60
            "wrapper\\.startup\\.delay\\.service", // wrapper.startup.delay.service=0
            "wrapper\\.startup\\.delay\\.console", // wrapper.startup.delay.console=5
            "wrapper\\.startup_thread\\.timeout", // wrapper.startup_thread.timeout=10
            "wrapper\\.startup\\.timeout", // wrapper.startup.timeout=30
            "wrapper\\.statusfile", // wrapper.statusfile=./fs_wrapper.status
            "wrapper\\.statusfile\\.group", // wrapper.statusfile.group=myappdaemon
            "wrapper\\.statusfile\\.umask", // wrapper.statusfile.umask=022
            "wrapper\\.successful_invocation_time", // wrapper.successful_invocation_time=300
            "wrapper\\.syslog\\.facility", // wrapper.syslog.facility=LOG_DAEMON
            "wrapper\\.syslog\\.ident", // wrapper.syslog.ident=fs_wrapper
            "wrapper\\.syslog\\.ident\\.enable", // wrapper.syslog.ident.enable=true
            "wrapper\\.syslog\\.local\\.host", // wrapper.syslog.local.host=<local host>
            "wrapper\\.syslog\\.loglevel", // wrapper.syslog.loglevel=STATUS
            "wrapper\\.syslog\\.remote\\.host", // wrapper.syslog.remote.host=<log host>
            "wrapper\\.syslog\\.remote\\.port", // wrapper.syslog.remote.port=514
            "wrapper\\.syslog\\.split_messages", // wrapper.syslog.split_messages=TRUE
            "wrapper\\.test\\.no_jvm", // wrapper.test.no_jvm=TRUE
            "wrapper\\.thread_count_delay", // wrapper.thread_count_delay=1000
            "wrapper\\.thread_dump_control_code", // wrapper.thread_dump_control_code=75
            "wrapper\\.timer\\.\\d+\\.action", // wrapper.timer.3.action=RESTART
            "wrapper\\.timer\\.\\d+\\.interval", // wrapper.timer.3.interval=86400
            "wrapper\\.timer\\.max_catchup", // wrapper.timer.max_catchup=2147483647
            "wrapper\\.timer_fast_threshold", // wrapper.timer_fast_threshold=5000
            "wrapper\\.timer_slow_threshold", // wrapper.timer_slow_threshold=5000
            "wrapper\\.timezone", // wrapper.timezone=Europe/Berlin
            "wrapper\\.timezone\\.debug_timestamps", // wrapper.timezone.debug_timestamps=FALSE
            "wrapper\\.timezone\\.folder", // wrapper.timezone.folder=../tzdata
            "wrapper\\.timezone\\.use_summer_time", // wrapper.timezone.use_summer_time=TRUE
            "wrapper\\.ulimit\\.data\\.hard", // wrapper.ulimit.data.hard=1024
            "wrapper\\.ulimit\\.data\\.soft", // wrapper.ulimit.data.soft=1000
            "wrapper\\.ulimit\\.data\\.strict", // wrapper.ulimit.data.strict=FALSE
            "wrapper\\.ulimit\\.loglevel", // wrapper.ulimit.loglevel=ERROR
            "wrapper\\.ulimit\\.nofile\\.hard", // wrapper.ulimit.nofile.hard=1024
            "wrapper\\.ulimit\\.nofile\\.soft", // wrapper.ulimit.nofile.soft=1000
            "wrapper\\.ulimit\\.nofile\\.strict", // wrapper.ulimit.nofile.strict=FALSE
            "wrapper\\.group", // wrapper.group=daemon and wrapper.group=0
            "wrapper\\.group\\.strict", // wrapper.group.strict=TRUE
            "wrapper\\.umask", // wrapper.umask=022
            "wrapper\\.use_javaio_thread", // wrapper.use_javaio_thread=TRUE
            "wrapper\\.use_system_time", // wrapper.use_system_time=TRUE
            "wrapper\\.user_logoffs\\.message", // wrapper.user_logoffs.message="Server will not run after logout"
            "wrapper\\.working\\.dir", // wrapper.working.dir=.
            "wrapper\\.wait_for_hostid", // wrapper.wait_for_hostid=TRUE
            "wrapper\\.wait_for_hostid\\.strict", // wrapper.wait_for_hostid.strict=TRUE
            "wrapper\\.wait_for_hostid\\.timeout" // wrapper.wait_for_hostid.timeout=60
    );

    /**
     * Returns true only when every line passes; each failure is reported by throwing, never by
     * returning false. Checks run line by line and stop at the first error, so a file with several
     * problems reports only the earliest one. The sequence-gap check runs only after all lines
     * have passed. A null argument fails at the split call with a NullPointerException rather than
     * the checked exception.
     */
    public static boolean validate(final String confContent) throws WrapperConfNotValidException {
        // Splitting on "\n" alone keeps any '\r' of Windows line endings, which is removed per
        // line below. String.split drops trailing empty strings, so blank lines at the end are
        // never visited. Empty input gives one empty line, which counts as blank, so the method
        // returns true.
        final String[] lines = confContent.split("\n");
        // Every key seen so far, in file order, used to reject duplicates. The lookup is a linear
        // contains, so the cost grows with the square of the number of keys.
        final List<String> keys = new ArrayList<String>();
        // Exact key names of the form wrapper.java.additional.N as written in the file, so the
        // later gap check compares names, not parsed numbers.
        final List<String> tmpAdditional = new ArrayList<String>();
        // Set only from a wrapper.ignore_sequence_gaps line. The gap check runs after the loop, so
        // that line may appear anywhere in the file, even after the additional entries.
        boolean ignoreSequenceGaps = false;

        // Starts at Integer.MAX_VALUE so the first Math.min takes the first index seen. If the
        // file has no additional entries, it stays there, but the gap loop then runs zero times
        // and never reads it.
        int additionalStartIndex = Integer.MAX_VALUE;

        // One-based count of every split line, including comments and blank lines, so error
        // messages point at the physical line in the file.
        int lineNumber = 0;
        for (String one : lines) {
            // Strips carriage returns and NUL characters anywhere in the line before matching.
            // Without this, a CRLF file would leave '\r' at the end of each line, and an otherwise
            // blank line such as "\r" is already whitespace, but a trailing NUL would not be.
            one = one.replaceAll("\r", "").replaceAll("\0", "");
            lineNumber++;
            //only key=value structures allowed
            if (one.matches("^[A-Za-z0-9_\\.]+=.*$")) {
                // The limit of 2 splits only at the first '=', so a value that itself contains '='
                // stays whole in pair[1]. The regex above guarantees an '=', and a positive limit
                // keeps an empty value, so "a=" gives {"a", ""} and pair[1] always exists.
                final String[] pair = one.split("=", 2);
                // Comparison is exact and case-sensitive, so Wrapper.name and wrapper.name count
                // as different keys. The first occurrence of an unknown key already throws below,
                // so this error can only report a second occurrence of a key that passed the
                // pattern check.
                if (keys.contains(pair[0])) {
                    throw new WrapperConfNotValidException("duplicate entry '" + pair[0] + "' in line " + lineNumber);
                }
                // Added before the pattern check, which is harmless because an invalid key ends
                // the whole call by throwing.
                keys.add(pair[0]);

                // Because duplicates are rejected above, this flag can be set at most once per
                // file.
                if ("wrapper.ignore_sequence_gaps".equals(pair[0])) {
                    // Boolean.parseBoolean accepts "true" in any letter case, so TRUE works. Any
                    // other text, including " true" with a leading space or a quoted "true", gives
                    // false, which leaves the gap check active.
                    ignoreSequenceGaps = Boolean.parseBoolean(pair[1]);
                }

                // Matches only the plain indexed form, so wrapper.java.additional.4.stripquotes or
                // wrapper.java.additional.default.stripquotes are not tracked for the gap check.
                if (pair[0].matches("wrapper\\.java\\.additional\\.\\d+")) {

                    // The index is the text after the last dot, which the regex guarantees is all
                    // digits.
                    final int i = pair[0].lastIndexOf('.');
                    // Keeps the smallest index seen so far, so numbering may start at any value.
                    // An index with more digits than fits in an int makes parseInt throw
                    // NumberFormatException, not the checked exception. A zero-padded key such as
                    // wrapper.java.additional.01 counts here as 1, but its stored name is not
                    // found by the gap check below, so it is reported missing unless gaps are
                    // ignored.
                    additionalStartIndex = Math.min(additionalStartIndex, Integer.parseInt(pair[0].substring(i + 1)));
                    // Every key added here is distinct, because duplicates were rejected above, so
                    // the list size equals the number of additional entries.
                    tmpAdditional.add(pair[0]);
                }

                // Linear scan with String.matches, which compiles each pattern again on every
                // call, and stops at the first pattern that accepts the key.
                boolean valid = false;
                for (String pattern : VALID_EXPRESSIONS) {
                    if (pair[0].matches(pattern)) {
                        valid = true;
                        break;
                    }
                }
                // Reached for any well-formed key that no pattern covers, such as
                // wrapper.java.additional.x or set.a.b.
                if (!valid) {
                    throw new WrapperConfNotValidException("unexpected configuration property key '" + pair[0] + "' in line " + lineNumber);
                }

            } else if (!one.startsWith("#") && !one.matches("^\\s*$")) {
                // Anything that is not key=value must be a comment with '#' in the very first
                // column or be whitespace only. So "  # note" and "key = value" (space before '=')
                // are rejected, as is any key containing characters other than letters, digits,
                // '_' and '.'.
                throw new WrapperConfNotValidException("illegal configuration property '" + one + "' in line " + lineNumber);
            }
        }

        // With wrapper.ignore_sequence_gaps=true anywhere in the file, the additional entries may
        // be numbered with gaps.
        if (!ignoreSequenceGaps) {
            // Checks that the n additional entries are exactly start, start+1, ..., start+n-1.
            // Because the n names are distinct, this passes only for an unbroken run. For example,
            // indices 3,4,5 give start 3 and n 3, so 3, 4 and 5 are checked and all exist. Indices
            // 1,2,4 give start 1 and n 3, so 1, 2 and 3 are checked, and the error names
            // wrapper.java.additional.3.
            for (int i = 0; i < tmpAdditional.size(); i++) {
                // lowest additional property is not always 1 !
                int counter = i + additionalStartIndex;
                // The lookup is by the exact key text, so only unpadded decimal indices are found.
                if (!tmpAdditional.contains("wrapper.java.additional." + counter)) {
                    throw new WrapperConfNotValidException("missing property 'wrapper.java.additional." + counter + '\'');
                }
            }
        }

        // Reached only when every line is valid, all keys are unique, and the additional indices
        // are consecutive or gaps are ignored.
        return true;
    }

    /**
     * The exception will be thrown if the content is not valid.
     */
    public static class WrapperConfNotValidException extends Exception {

        /**
         * Fixed value, because Exception is Serializable; serialized instances stay compatible
         * only while it stays unchanged.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Package-private, so only code in this package can create the exception; callers
         * elsewhere can only catch it. The message is the whole report, and for line-level errors
         * it ends with "in line N".
         */
        WrapperConfNotValidException(final String message) {
            super(message);
        }

    }
}
