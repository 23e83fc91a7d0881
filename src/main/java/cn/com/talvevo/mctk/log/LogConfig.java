package cn.com.talvevo.mctk.log;

/**
 * 日志级别控制类
 */
public class LogConfig {
    /**
     * 日志等级-不输出
     */
    public final static int NO_OUTPUT = 1;// 没有需要输出的
    /**
     * 日志等级-冗余
     */
    public final static int VERBOSE = 2;
    /**
     * 日志等级-debug
     */
    public final static int DEBUG = 3;// debug
    /**
     * 日志等级-INFO
     */
    public final static int INFO = 4;// info
    /**
     * 日志等级-警告
     */
    public final static int WARN = 5;// 警告
    /**
     * 日志等级-错误
     */
    public final static int ERROR = 6;// 错误

    /**
     * Console threshold. MLog.log drops any level below it, so the default of DEBUG hides only
     * VERBOSE. MLog.init overwrites it with ERROR or DEBUG.
     */
    private static int logLevel = DEBUG;
    public static int saveFileLevel = DEBUG;

    public static boolean logSwitch = true;// 全局打印开关
    public static boolean fileSwitch = true;// 总log输出的开关
    public static boolean exteralFileSwitch = true;// 第三方配置的文件输出开关
    protected static  String fileName = "";//仅作为第三方配置项，无其他作用
    protected static  String filePath = "";//仅作为第三方配置项，无其他作用
    protected final static FileSuffix FILESAVEFLAG = FileSuffix.WHOLE;//仅作为第三方配置项，无其他作用

    public static boolean CLEAR_SWITCH = true;// 日志清理开关
    /**
     * MLog copies this into a static final field when MLog loads, so later changes have no effect
     * on the file handler.
     */
    public static int DELAY_DATE = 10;
    public static String apkPackage = "";

    /**
     * 日志输出等级设置
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        LogConfig.logLevel = level;
    }

    /**
     * 获取现在的日志输出等级
     *
     * @return 日志level
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * 存储文件日志等级设置
     *
     * @param level
     */
    public static void setSaveFileLevel(int level) {
        saveFileLevel = level;
    }

    /**
     * 获取现在的存储文件日志等级
     *
     * @return 存储文件日志等级
     */
    public static int getSaveFileLevel() {
        return saveFileLevel;
    }

    /**
     * 获取日志的等级对应的字符串
     *
     * @param level
     * @return
     */
    public static String getLogLevelName(int level) {
        // Any value without a case, including NO_OUTPUT (1) and out-of-range numbers, falls
        // through to "NO_OUTPUT".
        switch (level) {
            case VERBOSE:
                return LogLevel.VERBOSE.toString();
            case DEBUG:
                return LogLevel.DEBUG.toString();
            case INFO:
                return LogLevel.INFO.toString();
            case WARN:
                return LogLevel.WARN.toString();
            case ERROR:
                return LogLevel.ERROR.toString();
            default:
                return "NO_OUTPUT";
        }
    }
}
