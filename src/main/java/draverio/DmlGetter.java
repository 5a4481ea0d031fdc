package draverio;

import java.util.Queue;
import java.util.logging.Logger;

/**
 * Producer thread that repeatedly reads Oracle logs through LogMiner and feeds the DmlQueue.
 */
public class DmlGetter implements Runnable {

    private final static Logger LOGGER = Logger.getLogger(DmlGetter.class.getName());
    private final Config cfg;
    private final String scnFileName;
    private final DmlQueue dmlQueue;

    DmlGetter(Config pJsonConfig, String pScnFileName, DmlQueue pDmlQueue) {
        if (LOGGER.getUseParentHandlers()) LOGGER.setUseParentHandlers(false);
        if (LOGGER.getHandlers().length == 0) LOGGER.addHandler(Main.getLoggerHandler().get());
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

        cfg = pJsonConfig;
        scnFileName = pScnFileName;
        dmlQueue = pDmlQueue;
    }

    @Override
    public void run() {
        //Этот поток в цикле получает DMLы из журналов Oracle и складывает их в очередь.

        LogMiner logMiner = new LogMiner(cfg, scnFileName, dmlQueue);

        try {
            while (true) {
                // Work happens only when start() returns more than zero. Afterwards the Oracle
                // session list is refreshed for the cleanup in DmlExecutor.
                if (logMiner.start() > 0)
                {
                    logMiner.getContents();

                    //Нужно удалить файлы журналов
                    Queue<LogMinerFile> logFiles = logMiner.getFiles();
                    // Each log file is removed once its contents are queued. The file queue is
                    // emptied by poll.
                    while(logFiles.size() > 0) {
                        LogMinerFile file = logFiles.poll();
                        file.remove();
                    }

                    //заполним данные о текущих сессиях в оракле
                    //это нужно для потока DmlExecutor, чтоб узнал, когда можно освобождать сессию в PG
                    logMiner.getDmlQueue().fillCurrentOraSessions(logMiner.getOraSession());
                }
                // Waits 10 seconds between rounds. An interruption ends the loop.
                Thread.sleep(10*1000);
            }//while(true)
        } catch (InterruptedException e) {
            LOGGER.severe( new StringBuilder().append("Error occured while getting DMLs from Oracle: ").append(e.getMessage()).toString());
        }

    }

}//class
