/*
 * Consumes the shared DmlQueue on its own thread: every ten seconds it drains all queued elements
 * in order and hands each to a PgSessionSet chosen by the Oracle key sid+serial, creating sets on
 * demand. Start, commit and rollback map to the matching set operation, and other elements are
 * applied only after LogMinerDmlParser accepts them. When an element marks the end of a log file,
 * sets whose Oracle session has left the live-session snapshot in DmlQueue and that hold no open
 * transaction are closed and dropped.
 */
package draverio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DmlExecutor implements Runnable {

    private final static Logger LOGGER = Logger.getLogger(DmlExecutor.class.getName());

    private final DmlQueue dmlQueue;
    private final Config cfg;

    //хэш-массив сессий. имеет смысл хранить только в этом классе
    HashMap<String, PgSessionSet> pgSessionSets = new HashMap<String, PgSessionSet>();

    public DmlExecutor(Config pJsonConfig, DmlQueue pDmlQueue) {
        if (LOGGER.getUseParentHandlers()) LOGGER.setUseParentHandlers(false);
        if (LOGGER.getHandlers().length == 0) LOGGER.addHandler(Main.getLoggerHandler().get());
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

        cfg = pJsonConfig;
        dmlQueue = pDmlQueue;
    }

    @Override
    public void run() {
        // Этот поток слушает очередь с распарсенными DML и вставет их в правильном порядке (сначала старт, потом ДМЛ, потом коммит/реколл)

        DmlQueue.DmlQueueElement dmlQueueElem = null;
        // Reused buffers for the map key and the XID, cleared at the start of each element.
        StringBuilder hmIndex = new StringBuilder();
        StringBuilder xID = new StringBuilder();

        try {
            LogMinerDmlParser dmlParser = new LogMinerDmlParser(cfg);
            while(true)
            {
                // The size logged here is a snapshot; the inner loop keeps polling until the queue
                // is empty, so elements added meanwhile are handled in the same pass.
                if (!dmlQueue.isEmpty())
                {
                    //если очередь не пустая, то бежим дальше, иначе спим, пока очередь не заполнится
                    LOGGER.info (new StringBuilder()
                            .append("Found ")
                            .append(dmlQueue.get().size())
                            .append(" DMLs in Queue.")
                            .toString()
                    );

                    while (!dmlQueue.isEmpty())
                    {
                        dmlQueueElem = dmlQueue.getElement();

                        hmIndex.setLength(0);
                        xID.setLength(0);

                        hmIndex.append(dmlQueueElem.getSessionN()).append("+").append(dmlQueueElem.getSerialN());
                        xID.append(dmlQueueElem.getXID());

                        PgSessionSet pgSessionSet = null;
                        // Elements with session and serial both 0 are matched to a set by XID
                        // instead; when no set knows that XID the element is dropped, and the
                        // continue also skips the last-in-file check below for it.
                        if (hmIndex.toString().equals("0+0")) {
                            pgSessionSet = getPgSessionSetByXID(xID.toString());
                            if (pgSessionSet == null)
                                //набор сессий для этой транзакции не найден - ничего не делаем
                                continue;
                        }
                        else
                            pgSessionSet = pgSessionSets.get(hmIndex.toString());

                        // New sets always use the global Postgres settings from cfg; for example
                        // the first element from session 123+45 creates the set stored under
                        // 123+45.
                        if (pgSessionSet == null) {
                            pgSessionSet = new PgSessionSet(cfg.getPgDb(), cfg.getPgUser(), cfg.getPgPassword());
                            pgSessionSets.put(hmIndex.toString(), pgSessionSet);
                        }

                        switch (dmlQueueElem.getSqlType()) {
                            case DmlQueue.START_DML:
                                pgSessionSet.doStartOperation(xID.toString());
                                break;
                            case DmlQueue.COMMIT_DML:
                                pgSessionSet.doCommitOperation(xID.toString());
                                break;
                            case DmlQueue.ROLLBACK_DML:
                                pgSessionSet.doRollbackOperation(xID.toString());
                                break;
                            default:
                                // Insert, update and delete codes reach this branch; the element
                                // is applied only when parse returns a positive count.
                                if (dmlParser.parse(dmlQueueElem.getOraSql(), dmlQueueElem.getTable()) > 0)
                                    pgSessionSet.doDmlOperation(xID.toString(), dmlQueueElem);
                        }//switch

                        //Если оракловая сессия завершилась - то его в оракле нет в v$session (ну или статус не (ACTIVE|INACTIVE)
                        //Его нужно удалять pgSessionSets и (при необходимости) закрывать.
                        if (dmlQueueElem.isLastInFile())
                        {
                            // The snapshot last filled by fillCurrentOraSessions, keyed in the
                            // same sid+serial form as pgSessionSets.
                            HashMap<String, String> currentOraSessions = dmlQueue.getCurrentOraSessions();
                            // Keys are collected and removed after the loop, because removing from
                            // the HashMap while iterating its keySet would throw
                            // ConcurrentModificationException.
                            ArrayList<String> toRemoveKeys = new ArrayList<>();

                            for (String key : pgSessionSets.keySet())
                            {
                                // A set whose session is gone but still holds an open XID is kept
                                // and checked again at the next last-in-file element.
                                if (currentOraSessions.get(key) == null) {
                                    pgSessionSet = pgSessionSets.get(key);
                                    //ничего не удаляем, если для сессии есть хоть одна ОТКРЫТАЯ (не закрытая) транза
                                    if (pgSessionSet.getXIDOpenedPgSessionsCount() == 0) {
                                        pgSessionSet.close();
                                        pgSessionSet = null;
                                        //если сессия Оракла исчезла из числа активных, то удалим и сессии из пг
                                        toRemoveKeys.add(key);
                                    }
                                }
                            }

                            for (String key : toRemoveKeys)
                                pgSessionSets.remove(key);
                        }//isLastInFile

                        dmlQueueElem = null;

                    }//while (!dmlQueue.isEmpty())

                    //следующий оператор "поджимает" оперативку
                    System.gc();
                }//if !empty
                else
                {
                    LOGGER.info(new StringBuilder().append("No DMLs in Queue.").toString());
                }

                // Sums open Postgres transactions over all sets, for the log line only.
                int i = 0;
                for (String key : pgSessionSets.keySet()) {
                   i+= pgSessionSets.get(key).getXIDOpenedPgSessionsCount();
                }
                LOGGER.info(new StringBuilder().append("FOUND ").append(i).append(" OPENED PG-TRANSACTIONS").toString());

                // An interrupt during this pause lands in the catch below and ends the thread.
                Thread.sleep(10*1000);

            }//while(true)
        } catch (InterruptedException e) {
            LOGGER.severe (new StringBuilder()
                    .append("Error occured: ").append(e.getMessage())
                    .toString()
            );
        }
    }

    /**
     * Linear scan returning the first set for which either lookup by XID is non-null, or null when
     * none matches.
     */
    private PgSessionSet getPgSessionSetByXID(String pXID)
    {
        PgSessionSet pgSessionSet = null;

        for (Map.Entry<String, PgSessionSet> sessionSetEntry : pgSessionSets.entrySet())
        {
            pgSessionSet =  sessionSetEntry.getValue();
            if (pgSessionSet.getPgSessionByXID(pXID) != null) return pgSessionSet;
            //на всякий случай сдублируем
            if (pgSessionSet.getPgStartByXID(pXID) != null) return  pgSessionSet;
        }
        return null;
    }
}//class
