/*
 * Wraps a java.util.logging Logger named "mctk" so that each level call goes to the console
 * through LogPrint and to a log file. The console path is filtered by LogConfig.logSwitch and
 * LogConfig's threshold. The file path is filtered by the file switches and defaultLevel. init
 * fills LogConfig.apkPackage, resolves LOG_PATH, and picks ERROR or DEBUG depending on a "debug"
 * marker file in LOG_PATH. It then replaces the logger's handlers with one JFileStreamHandler
 * writing under LOG_PATH/mctk. LOG_PATH, defaultLevel and mLogger are static state shared by init
 * and every log call.
 */
package cn.com.talvevo.mctk.log.config;

import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.format.JLogFormatter;
import cn.com.talvevo.mctk.log.handler.JFileStreamHandler;
import cn.com.talvevo.mctk.log.level.DebugLevel;
import cn.com.talvevo.mctk.log.level.ErrorLevel;
import cn.com.talvevo.mctk.log.level.VerboseLevel;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.log.Log;
import cn.com.talvevo.mctk.os.log.LogPrint;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * log工具 封装logger
 * <p>
 * 日志目录下存在debug文件时按debug级别写入日志，否则按error级别。
 */
public class MLog {
    private final static String Encoding = "UTF-8";
    private static Logger mLogger = null;

    private final static String loggerName = "mctk";//logger名，同时作日志子目录名
    private static String LOG_PATH = "";
    private final static String DEBUG_FILE = "debug";//存在该文件时开启debug级别

    /**
     * Copied once when the class loads, so later changes to LogConfig.DELAY_DATE do not reach the
     * file handler.
     */
    private final static int dateinterval = LogConfig.DELAY_DATE;
    /**
     * 200 * 1000 * 1000 = 200,000,000, well inside the int range.
     */
    private final static int limit = 200 * 1000 * 1000;//日志文件上限200M

    private final static boolean append = true;//请选择继续增加 append 形式

    private final static boolean INNER_SWITCH = true;

    /**
     * Replaced by init with ErrorLevel or DebugLevel, and pushed onto the logger before every file
     * write.
     */
    private static java.util.logging.Level defaultLevel = java.util.logging.Level.CONFIG;

    static {
        // getLogger returns the same named instance on every call, so handlers outlive repeated
        // init calls.
        mLogger = Logger.getLogger(loggerName);
    }

    private MLog() {
    }

    /**
     * 日志存放目录设置
     *
     * @param logPath
     */
    public static void setLogPath(String logPath) {
        // mkdirs also creates missing parents; its result is not checked, and LOG_PATH is set
        // either way.
        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();// 创建目录
        }

        LOG_PATH = logPath;
    }

    private static final void init() {
        init(null, null);
    }

    // 初始化
    public static final void init(PnxContext context) {
        init(context, null);
    }

    /**
     * 初始化日志目录、级别和文件输出
     */
    private static final void init(PnxContext context ,String logpath) {

        // With a null context, apkPackage keeps its previous value.
        if(context != null){
            LogConfig.apkPackage = context.getAppPackage();
        }

        // Example: logpath "/data/logs" with apkPackage "com.a" gives LOG_PATH "/data/logs/com.a".
        if(!TextUtils.isEmpty(logpath)) {
             String newLogPath = logpath + File.separator + LogConfig.apkPackage;
             setLogPath(newLogPath);
        }

        // ERROR is the baseline; it is raised to DEBUG below only when the marker file exists.
        LogConfig.setLogLevel(LogConfig.ERROR);

        defaultLevel = new ErrorLevel();

        // Must run before isDebug, because getLogPath fills LOG_PATH when it is empty and isDebug
        // looks there. The returned directory is LOG_PATH/mctk, while the marker is looked for
        // directly in LOG_PATH.
        String logdir = getLogPath(LogConfig.apkPackage, context);
        System.out.println("devlog newlogdir=>" + logdir);
        if (isDebug()) {
            LogConfig.setLogLevel(LogConfig.DEBUG);
            defaultLevel = new DebugLevel();
        }

        // Closing and removing the old handlers stops repeated init calls from stacking file
        // handlers and leaving their files open.
        Handler[] hs = mLogger.getHandlers();
        for (Handler h : hs) {
            h.close();
            mLogger.removeHandler(h);
        }

        try {
            // If this throws, the stack trace is printed and the logger is left with no handler,
            // so file records go nowhere.
            JFileStreamHandler fh = new JFileStreamHandler(logdir,limit,dateinterval,append);
            //设置日志级别
            if (LogConfig.fileSwitch && LogConfig.exteralFileSwitch) {
                fh.setLevel(defaultLevel);
            } else {
                // The handler stays installed but rejects every record while either file switch is
                // off.
                fh.setLevel(java.util.logging.Level.OFF);
            }
            Log.error("jitlog1", "defaultLevel->" + fh.getLevel());
            fh.setEncoding(Encoding);
            fh.setFormatter(new JLogFormatter());
            // Records go only to the file handler; console output is handled separately by
            // LogPrint.
            mLogger.setUseParentHandlers(false);//true 输入控制台和文件；false只输入文件
            mLogger.addHandler(fh);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when an entry named "debug" exists directly inside LOG_PATH.
     */
    private static final boolean isDebug() {
        String logdir = LOG_PATH + File.separator + DEBUG_FILE;
        System.out.println("devlog LOG_PATH=>" + LOG_PATH);
        System.out.println("devlog logdir=>" + logdir);
        File file = new File(LOG_PATH + File.separator + DEBUG_FILE);
        if (file.exists()) {
            System.out.println("devlog " + file.getAbsolutePath() + ",exists'");
            return true;
        } else {
            System.out.println("devlog " + file.getAbsolutePath() + ",no xists'");
            return false;
        }
    }

    private static final java.util.logging.Level switchLevelObj() {
        switch (LogConfig.getSaveFileLevel()) {
            case LogConfig.VERBOSE:
                return new VerboseLevel();
            case LogConfig.DEBUG:
                return new DebugLevel();
            case LogConfig.INFO:
                return java.util.logging.Level.INFO;
            case LogConfig.WARN:
                return java.util.logging.Level.WARNING;
            case LogConfig.ERROR:
                return new ErrorLevel();
            default:
                return java.util.logging.Level.INFO;
        }
    }

    /**
     * When LOG_PATH is empty, context must be non-null so the path can be taken from getLocalPath.
     * The package-name fallback is used only for that lookup.
     */
    private static final String getLogPath(String pkgName, PnxContext context) {
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = "cn.com.mctk.log";
        }

        if (TextUtils.isEmpty(LOG_PATH)) {
            setLogPath(context.getLocalPath(pkgName));
        }

        return LOG_PATH + File.separator + loggerName;
    }

    /**
     * Each level method feeds both paths, and they filter independently: the console by the
     * LogConfig int threshold, the file by defaultLevel.
     */
    public static final void v(String tag, String msg) {
        log(LogConfig.VERBOSE, tag, msg);
        write(new VerboseLevel(), tag, msg);
    }

    public static final void v(String tag, String msg, Throwable ex) {
        log(LogConfig.VERBOSE, tag, msg, ex);
        write(new VerboseLevel(), tag, msg, ex);
    }

    public static final void d(String tag, String msg) {
        log(LogConfig.DEBUG, tag, msg);
        write(new DebugLevel(), tag, msg);
    }

    public static final void d(String tag, String msg, Throwable throwable) {
        log(LogConfig.DEBUG, tag, msg, throwable);
        write(new DebugLevel(), tag, msg, throwable);
    }

    public static final void i(String tag, String msg) {
        log(LogConfig.INFO, tag, msg);
        write(java.util.logging.Level.INFO, tag, msg);
    }

    public static final void i(String tag, String msg, Throwable throwable) {
        log(LogConfig.INFO, tag, msg, throwable);
        write(java.util.logging.Level.INFO, tag, msg, throwable);
    }

    public static final void w(String tag, String msg) {
        log(LogConfig.WARN, tag, msg);
        write(java.util.logging.Level.WARNING, tag, msg);
    }

    public static final void w(String tag, String msg, Throwable throwable) {
        log(LogConfig.WARN, tag, msg, throwable);
        write(java.util.logging.Level.WARNING, tag, msg, throwable);
    }

    public static final void e(String tag, String msg) {
        log(LogConfig.ERROR, tag, msg);
        write(new ErrorLevel(), tag, msg);
    }

    public static final void e(String tag, String msg, Throwable throwable) {
        log(LogConfig.ERROR, tag, msg, throwable);
        write(new ErrorLevel(), tag, msg, throwable);
    }

    private static final void log(int level, String tag, String msg) {
        // Example: with the threshold at ERROR (6), a DEBUG call (3) and a WARN call (5) are
        // dropped, while ERROR (6) prints.
        if (!LogConfig.logSwitch || level < LogConfig.getLogLevel()) {
            return;
        }
        LogPrint.println(level, tag, msg);
    }

    private static final void log(int level, String tag, String msg, Throwable throwable) {
        if (!LogConfig.logSwitch || level < LogConfig.getLogLevel()) {
            return;
        }
        LogPrint.println(level, tag, msg, throwable);
    }

    private static final void write(java.util.logging.Level level, String tag, String msg) {
        if (!LogConfig.fileSwitch || !LogConfig.exteralFileSwitch) {
            return;
        }
        // Re-setting the level on every write keeps the logger in step with whatever defaultLevel
        // the latest init chose.
        mLogger.setLevel(defaultLevel);
        // The file record is the tag and the message joined by one space.
        mLogger.log(level, String.format("%s %s", tag, msg));
    }

    private static final void write(java.util.logging.Level level, String tag, String msg, Throwable ex) {
        if (!LogConfig.fileSwitch || !LogConfig.exteralFileSwitch) {
            return;
        }
        mLogger.setLevel(defaultLevel);
        mLogger.log(level, String.format("%s %s", tag, msg), ex);
    }

}
