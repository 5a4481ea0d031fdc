/*
 * Buffers parsed Oracle changes between the thread that reads the logs and the thread that applies
 * them, using a ConcurrentLinkedQueue in FIFO order. Each DmlQueueElement carries a one-letter
 * type code, the XID, the Oracle session and serial, a last-in-file flag and a DmlQueueTable from
 * which Postgres statements are built. The class also keeps a snapshot of live Oracle sessions
 * that the consumer checks when deciding which Postgres session sets to close.
 */
package draverio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class DmlQueue {

    private final static Logger LOGGER = Logger.getLogger(DmlQueue.class.getName());

    /**
     * DmlExecutor treats S, C and R as transaction control and sends every other code to the
     * parser.
     */
    public static final String START_DML = "S";
    public static final String INSERT_DML = "I";
    public static final String UPDATE_DML = "U";
    public static final String DELETE_DML = "D";
    public static final String COMMIT_DML = "C";
    public static final String ROLLBACK_DML = "R";
    private final Queue<DmlQueueElement> queue;

    //для получения информации о текущих сессиях в Oracle
    private HashMap<String, String> currentOraSessions = new HashMap<>();

    public DmlQueue() {
        if (LOGGER.getUseParentHandlers()) LOGGER.setUseParentHandlers(false);
        if (LOGGER.getHandlers().length == 0) LOGGER.addHandler(Main.getLoggerHandler().get());
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

        queue = new ConcurrentLinkedQueue<>();
    }

    public void addElement(String tableName, String sql, String sqlType, String pXID, String pSession, String pSerial, boolean pLastInFile) {
        final DmlQueueElement elem = new DmlQueueElement(tableName, sql, sqlType, pXID, pSession, pSerial, pLastInFile);
        queue.add(elem);
    }

    public DmlQueueElement getElement() {
        return queue.poll();
    }

    public void Clear() { queue.clear(); }
    public boolean isEmpty() { return queue.isEmpty(); }

    /**
     * Returns the live queue itself, so its size can change between reads while the producer adds.
     */
    public Queue get() {
        return queue;
    }

    /**
     * Rebuilds the snapshot with one entry per ACTIVE or INACTIVE session, keyed sid+serial such
     * as 123+45, the form DmlExecutor builds; the value E only marks presence. The query runs
     * before the clear, so the old snapshot stays until new rows are in hand.
     */
    public void fillCurrentOraSessions(OraSession pOraSession)
    {
        ArrayList<HashMap<String, Object>> oraSessions = pOraSession.executeQuery("" +
                "select sid||'+'||serial# session_n from v$session where status in ('ACTIVE','INACTIVE')"
        );
        currentOraSessions.clear();
        for (HashMap<String, Object> oraSession : oraSessions) {
            currentOraSessions.put(oraSession.get("SESSION_N").toString(), "E");
        }
    }

    public HashMap<String, String> getCurrentOraSessions() {
        return currentOraSessions;
    }

    public class DmlQueueElement {
        private final String oraSql;
        private final String sqlType;
        private final DmlQueueTable table;
        private final String xID;
        private final String sessionN;
        private final String serialN;
        private final boolean lastInFile;

        //шаблон вычисляется сразу при создании элемента
        private final String pgSqlTemplate;

        public DmlQueueElement(String pOraTableName, String pOraSql, String pSqlType, String pXID, String pSessionN, String pSerialN, boolean pLastInFile) {
            this.oraSql = pOraSql;
            this.sqlType = pSqlType;
            table = new DmlQueueTable(pOraTableName);
            this.xID = pXID;
            this.sessionN = pSessionN;
            this.serialN = pSerialN;
            this.lastInFile = pLastInFile;
            // Built once from the table as it stands now; later column changes do not alter this
            // stored string.
            pgSqlTemplate = getPgSqlTemplate();

            // Only I, U and D elements are checked, since S, C and R always get null from the
            // default branch of getPgSqlTemplate.
            if ((pgSqlTemplate == null) && (Arrays.asList(INSERT_DML, UPDATE_DML, DELETE_DML).contains(pSqlType))) {
                LOGGER.severe(new StringBuilder().append("Received empty Postgres DML to execute. Oracle DML is\n: ").append(this.getOraSql()).toString());
            }
        }

        public String getOraSql() {
            return oraSql;
        }
        public String getSqlType() {
            return sqlType;
        }
        public DmlQueueTable getTable() { return table; }
        public String getSessionN() { return sessionN; }
        public String getSerialN() { return serialN; }
        public String getXID() { return xID; }
        public boolean isLastInFile() { return lastInFile; }

        /**
         * Bind form of the statement; getPgSql below builds the same statement with literal
         * values, and both rebuild from the table's current columns on each call.
         */
        public String getPgSqlTemplate() {
            switch (getSqlType()) {
                case INSERT_DML:
                    return getTable().makePgInsert(true);
                case UPDATE_DML:
                    return getTable().makePgUpdate(true);
                case DELETE_DML:
                    return getTable().makePgDelete(true);
                default:
                    return null;
            }
        }

        public String getPgSql() {
            switch (getSqlType()) {
                case INSERT_DML:
                    return getTable().makePgInsert(false);
                case UPDATE_DML:
                    return getTable().makePgUpdate(false);
                case DELETE_DML:
                    return getTable().makePgDelete(false);
                default:
                    return null;
            }
        }

    }
}
