/*
 * Starts the program from two arguments, a JSON config file and an SCN file. The shared log
 * handler is built first, because other classes' constructors read it through getLoggerHandler.
 * The config is parsed next, and a DmlGetter thread and a DmlExecutor thread are started, sharing
 * one DmlQueue; main returns after starting them while the threads keep running.
 */
package draverio;

import java.util.logging.Logger;

/**
 * @ClassName Main
 *
 */
public class Main {
    
    private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

    private static LoggerHandler loggerHandler;

    public static LoggerHandler getLoggerHandler() {
        return loggerHandler;
    }
    
    /** Функция main
     * 
     * @param args
     *
     */
    public static void main(String[] args) {
        // With no arguments both messages print and the return below ends the run; with one
        // argument only the second message prints.
        if (args.length < 1) {System.out.println("Program start error. Missed json-file name."); }
        if (args.length < 2) {System.out.println("Program start error. Missed scn-file name."); return; }
        
        String jsonFileName = args[0];
        String scnFileName = args[1];

        String logLevel = null;
        try {
            // The level is read before any handler exists, so a failure here can only be printed
            // as a stack trace, and the null level then falls back to INFO.
            logLevel=Config.getLogLevel(jsonFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loggerHandler = new LoggerHandler("console", logLevel);
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(getLoggerHandler().get());
        LOGGER.setLevel(getLoggerHandler().get().getLevel());
        
        LOGGER.info(new StringBuilder("Program started.").
                           toString());
        LOGGER.config(new StringBuilder("json-file name: ").append(jsonFileName).toString());
        LOGGER.config(new StringBuilder("scn-file name: ").append(scnFileName).toString());
        Config cfg = parseJsonFileData(jsonFileName);

        DmlQueue dmlQueue = new DmlQueue();
        Thread threadDmlGetter   = new Thread(new DmlGetter(cfg, scnFileName, dmlQueue));
        Thread threadDmlExecutor = new Thread(new DmlExecutor(cfg, dmlQueue));
        threadDmlGetter.start();
        threadDmlExecutor.start();

    }

    /** Функция-обертка для парсера json-файла
     * 
     * @param pJsonFileName - имя json-файла для парсинга
     * @return - экземпляр класса Config
     *
     */
    private static Config parseJsonFileData(String pJsonFileName) {
        // Returns null when the Config constructor throws, after logging the message at SEVERE.
        Config cfg = null;
        try {
            cfg = new Config(pJsonFileName);
            for (Config.Individual indcfg : cfg.getIndcfgs()) {
                LOGGER.config(new StringBuilder("schema=").append(indcfg.getSchema()).append("; table=").append(indcfg.getTable()).toString());
            }
        } catch (Exception e) {
            LOGGER.severe(new StringBuilder("Error occured while parsing json-file data: ").append(e.getMessage()).toString());
        }
        return(cfg);         
    }
}
