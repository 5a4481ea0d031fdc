/*
 * Builds the single java.util.logging Handler that the program shares: a console or file handler
 * picked by name, a level picked by name, and a one-line text format. Main creates it once, and
 * other classes attach get() to their own loggers and copy its level.
 */
package draverio;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * @ClassName LoggerHandler
 *
 */
public class LoggerHandler {

    public static final String CONSOLE_LOGHANDLER = "console";
    public static final String FILE_LOGHANDLER    = "file";
    public static final String SEVERE_LOGLEVEL    = "severe";
    public static final String WARNING_LOGLEVEL   = "warning";
    public static final String INFO_LOGLEVEL      = "info";
    public static final String CONFIG_LOGLEVEL    = "config";
    public static final String FINEST_LOGLEVEL    = "finest";

    private Handler handler;
    
    /** Конструктор
     * 
     * @param pLogHandler
     * @param pLogLevel
     */
    public LoggerHandler(String pLogHandler, String pLogLevel) {
        // Unknown handler names fall back to the console; FileHandler with no arguments takes its
        // file settings from the LogManager properties.
        try {
            switch (pLogHandler) {
                case CONSOLE_LOGHANDLER: {handler = new ConsoleHandler(); break;}
                case FILE_LOGHANDLER:    {handler = new FileHandler(); break;}
                default :                {handler = new ConsoleHandler(); break;}
            }                
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Без заданного уровня используется INFO
        switch (pLogLevel == null ? "" : pLogLevel) {
            case SEVERE_LOGLEVEL:  {handler.setLevel(Level.SEVERE); break;}
            case WARNING_LOGLEVEL: {handler.setLevel(Level.WARNING); break;}
            case INFO_LOGLEVEL:    {handler.setLevel(Level.INFO); break;}
            case CONFIG_LOGLEVEL:  {handler.setLevel(Level.CONFIG); break;}
            case FINEST_LOGLEVEL:  {handler.setLevel(Level.FINEST); break;}
            default:               {handler.setLevel(Level.INFO); break;}
        }                
        handler.setFormatter(new LoggerFormatter());
    }
    
    public Handler get(){
        return handler;
    }

    static class LoggerFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            // A new SimpleDateFormat per call keeps its mutable state from being shared between
            // the threads that log. Each line holds the timestamp to the millisecond, then the
            // level, then the logger name and method name joined by a dot and left-aligned in a
            // 50-character field, then the raw message without parameter substitution.
            DateFormat simple = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
            Date date = new Date(record.getMillis());
            return new StringBuilder(simple.format(date)).
                     append(": ").
                     append(record.getLevel()).
                     append(": --").
                     append(String.format("%-50s", new StringBuilder(record.getLoggerName()).append(".").append(record.getSourceMethodName()).append("--:").toString())).
                     append(record.getMessage()).
                     append("\n").
                     toString();
        }
    };
    
}
