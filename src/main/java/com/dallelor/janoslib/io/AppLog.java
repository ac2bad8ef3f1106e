package com.dallelor.janoslib.io;

import com.dallelor.janoslib.debug.DEBUG;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.system.MinimumVersion;
import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.system.JANOS;

import java.text.QuickDateFormat;

/**
 * Application-wide log.  Entries are written to the application's log files and sent to the syslog server.
 */
public class AppLog
{
    /**
     * Evaluated once at class load. Every syslog send goes through this flag except fatal's.
     */
    private static final boolean REQUIRED_OS_VERSION = MinimumVersion.atLeast("SysLog", "1.3-b10");
    private static final QuickDateFormat DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");
    private static Log _log;
    private static Log _debugLog;
    private static Log _exceptionLog;

    private static boolean _warnSysLog = true;

    static {
        // Read the LogDebug registry key once when the class is loaded
        RegistryHelper.getRegistryKey("AppData/" + Application.getAppName() +
                                      "/LogDebug", false);
    }

    /**
     * Each log is created at most once, and only after the application name is known. Until then
     * the fields stay null, callers skip the file write and still send to syslog. If creation
     * throws, whichever logs were not created stay null and are retried on the next call.
     */
    private static synchronized void ensureLogFile()
    {
        try {
            // Lazy creation
            if (_log == null && Application.getAppName() != null) {
                // 32768 bytes in RAM before rotation. The third argument is the flash allowance in
                // KB.
                _log = new FlashBackupLog(Application.getAppName() + ".log", 32768, 256);
            }
            if (_debugLog == null && Application.getAppName() != null) {
                _debugLog = new RollingLog(Application.getAppName() + "_debug.log", 32768);
            }
            if (_exceptionLog == null && Application.getAppName() != null) {
                _exceptionLog = new FlashBackupLog(Application.getAppName() + "_exception.log", 32768, 64);
            }

        } catch (Exception ex) {
            StringBuffer sb = new StringBuffer();
            sb.append(DATE_FORMAT.format(System.currentTimeMillis()));
            sb.append(", ");
            sb.append(ex.toString());
            System.err.println(sb.toString());
        }
    }

    /**
     * A log set here is kept, because ensureLogFile only fills fields that are null.
     */
    public static void setAppLog(Log log)
    {
        _log = log;
        System.out.println("appLog is now "+log);
    }
    /**
     * This variant of debug is more convenient with functional programming.<br>
     * Instead of writing "debug(" + myObj.toString() + ")" you can just write "debug(myObj)".
     * Both produce the same result in the log.
     */
    public static void debug(Object o)
    {
        debug(o.toString());
    }

    /**
     * The registry key is read on every call, so debug logging can be switched at run time. This
     * method does not call ensureLogFile, so the debug file is written only after another log call
     * has created it.
     */
    public static void debug(String line)
    {
        boolean shouldLogDebug = RegistryHelper.getRegistryKey("AppData/" + Application.getAppName() +
                                                               "/LogDebug", false);
        shouldLogDebug |= DEBUG.ON;

        if (shouldLogDebug) {
            if (_debugLog != null) {
                _debugLog.debug(line);
            }
            // Levels passed to syslog follow the syslog severities: 7 debug, 6 info, 4 warning, 3
            // error, 2 critical.
            sendToSyslogServer(line, 7);
        } else {
            // Debug logging is off, so only echo to the console
            System.out.println(line);
        }
    }

    public static void fatal(String line)
    {
        ensureLogFile();
        if (_log != null) {
            _log.fatal(line);
        }
        JANOS.syslog(line, 2, 1);
    }

    public static void warn(String line)
    {
        ensureLogFile();
        if (_log != null) {
            _log.warn(line);
        }
        sendToSyslogServer(line, 4);
    }

    public static void error(String error)
    {
        ensureLogFile();
        if (_log != null) {
            _log.error(error);
        }
        sendToSyslogServer(error, 3);
    }

    /**
     * The console gets the full trace, the main log one line, and the exception log the trace from
     * ExceptionHandler.
     */
    public static void error(Exception ex)
    {
        ex.printStackTrace();
        ensureLogFile();
        if (_log != null) {
            _log.error(ex.toString());
        }
        if (_exceptionLog != null) {
            String stackTrace = ExceptionHandler.getRelevantStackTrace(ex);
            _exceptionLog.error(stackTrace);
        }
        sendToSyslogServer(ex.toString(), 3);
    }

    public static void error(String description, Exception ex)
    {
        ex.printStackTrace();
        ensureLogFile();
        if (_log != null) {
            _log.error(description + ": " + ex.toString());
        }
        if (_exceptionLog != null) {
            String stackTrace = ExceptionHandler.getRelevantStackTrace(ex);
            _exceptionLog.error(stackTrace);
        }
        sendToSyslogServer(description + ": " + ex.toString(), 3);
    }

    /**
     * On an OS older than required, the warning goes into the main log only once. _warnSysLog
     * stays set until a main log exists to receive the warning.
     */
    private static void sendToSyslogServer(String message, int level)
    {
        if (REQUIRED_OS_VERSION) {
            JANOS.syslog(message, level, 2);
        } else {
            if (_warnSysLog && _log != null) {
                _log.info("!! Sending to the syslog server requires v1.3 or later");
                _warnSysLog = false;
            }
        }
    }

    public static void info(String line)
    {
        ensureLogFile();
        if (_log != null) {
            _log.info(line);
        }
        sendToSyslogServer(line, 6);
    }

    /**
     * Logs the line with a "##" prefix and sends it to the syslog server at info level.
     *
     * @param line
     */
    public static void vital(String line)
    {
        ensureLogFile();
        if (_log != null) {
            _log.vital(line);
        }
        sendToSyslogServer(line, 6);
    }

    /**
     * Closes the application log.
     *
     * @throws java.lang.InterruptedException
     */
    public static void close() throws InterruptedException
    {
        if (_log != null) {
            _log.close();
        }
    }

    /**
     * @return true if the application log still has entries waiting to be written.
     */
    public static boolean isBusy()
    {
        return _log != null && _log.isBusy();
    }
}
