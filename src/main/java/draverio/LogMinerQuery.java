/*
 * Builds one LogMiner SELECT over V$LOGMNR_CONTENTS when constructed, and on each execute call
 * replays its rows into the DmlQueue held by the LogMiner. The statement is assembled from a fixed
 * prefix, a filter generated from the configured schema and table pairs, and a fixed postfix. It
 * runs through the OraSession that LogMiner supplies. Each result row becomes one queue element
 * with a one-letter operation code, and the row's SCN is passed back to LogMiner, so after a run
 * LogMiner holds the SCN of the last row read.
 */
package draverio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/** Class LogMinerQuery.
 * 
 *  Создает запрос c LogMiner, выбирающий данные из V$LOGMNR_CONTENTS, запускает его и грузит в DmlQueue.
 */

/**
 * @ClassName LogMinerQuery
 *
 */
public final class LogMinerQuery {
    private static final Logger LOGGER = Logger.getLogger(LogMinerQuery.class.getName());

    private final LogMiner logMiner;
    private final OraSession oraSession;

    /**
     * Joined with the table filter and the postfix, the WHERE reads "DML and table types and
     * listed tables or control operations". AND binds tighter than OR, so START, COMMIT and
     * ROLLBACK rows come back for every transaction, while INSERT, DELETE and UPDATE rows come
     * back only for the listed tables. coalesce turns a null owner or table name into a single
     * space, so execute's toString calls always get a value for control rows.
     */
    private final String prefixTemplate = new StringBuilder("select lc.rs_id, lc.scn, lc.ssn, lc.sequence#, lc.sql_redo, lc.operation, coalesce(lc.seg_owner,' ') seg_owner, coalesce(lc.table_name,' ') table_name,\n").
                                    append("       lc.xid, cast(lc.xid as varchar2(20)) vxid, lc.data_obj#, lc.session#, lc.serial#\n").
                                    append("  from v$logmnr_contents lc\n").
                                    append(" where lc.operation in ('INSERT','DELETE','UPDATE')\n").
                                    append("   and lc.seg_type_name in ('TABLE','TABPART')\n").
                                    toString();
    /**
     * Rows come back in ascending SCN order, and the remaining columns break ties within one SCN;
     * execute relies on this order when it records each row's SCN in turn.
     */
    private final String postfixTemplate = new StringBuilder("    or lc.operation in ('START','COMMIT','ROLLBACK')\n").
                                     append(" order by SCN, sequence#, rs_id, ssn, data_obj#, session#, serial#\n").
                                     toString();
    private String stmt = null;
    
    /** Функция создает часть запроса, в котором описан список таблиц
     * @param pcfg - экземпляр класса Config конфигурационного файла
     * @return часть запроса в формате строки
     *
     */
    private String getTableListForQuery(Config pcfg) {
        // Each config entry adds an owner and table test; the tests are joined by OR and wrapped
        // in one parenthesised AND clause, with both names upper-cased to match how Oracle stores
        // unquoted names. Example: entries hr/emp and scott/dept give "and (lc.seg_owner= 'HR' and
        // lc.table_name = 'EMP' or lc.seg_owner= 'SCOTT' and lc.table_name = 'DEPT')", with a line
        // break before the or.
        StringBuilder tableStmt = new StringBuilder();
        for (int i = 0; i < pcfg.getIndcfgs().length; i++) {
            if (i>0) {tableStmt.append("\n or ");}
            tableStmt.append("lc.seg_owner= '").
                append(pcfg.getIndcfgs()[i].getSchema().toUpperCase()).
                append("'").
                append(" and lc.table_name = '").
                append(pcfg.getIndcfgs()[i].getTable().toUpperCase()).
                append("'");
        }
        tableStmt = new StringBuilder("and (").
                append(tableStmt.toString()).
                append(")\n");
        return(tableStmt.toString());
    }
    
    /** Конструктор
     * 
     * @param pLogMiner - экземпляр класса LogMiner
     */
    public LogMinerQuery(LogMiner pLogMiner) {
        // Routes this logger only to the shared handler from Main, adding it once so that building
        // several instances does not print each record twice; Main.getLoggerHandler() must already
        // be set before construction.
        if (LOGGER.getUseParentHandlers()) {LOGGER.setUseParentHandlers(false);}
        if (LOGGER.getHandlers().length == 0) {LOGGER.addHandler(Main.getLoggerHandler().get());}
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());
        this.logMiner         = pLogMiner;
        this.oraSession       = logMiner.getOraSession();
        // The statement is fixed for the life of the instance, so config changes after
        // construction do not reach it.
        this.stmt  = new StringBuilder(prefixTemplate).
                     append(getTableListForQuery(logMiner.getConfig())).
                     append(postfixTemplate).
                     toString();
        }
    
    /** Функция запускает выполнение запроса на Оракл Контенты LogMiner. 
     *  Результаты загружает в DmlQueue для Потоков DmlExecutor
     * 
     */
    public void execute() {
        LOGGER.info(new StringBuilder("-- START logminer contents --").toString());
        // Rows come back as maps keyed by upper-case column names, since Oracle reports unquoted
        // select-list names in upper case.
        ArrayList<HashMap<String, Object>> sqlContents = oraSession.executeQuery(stmt);
        int i = 0;
        int sqlContentsSize = sqlContents.size();
        for (HashMap<String, Object> sqlContent : sqlContents     ) {
            i++;
            // For control rows both parts are the single space from coalesce, giving " . " as the
            // table name.
            String tableName = new StringBuilder(sqlContent.get("SEG_OWNER").toString()).
                                        append(".").
                                        append(sqlContent.get("TABLE_NAME").toString()).
                                        toString();
            String sql = sqlContent.get("SQL_REDO").toString();
            String sqlType = null;
            // The query returns only these six operations, so every row gets one of S, I, U, D, C
            // or R.
            switch (sqlContent.get("OPERATION").toString()) {
                case "START": {sqlType = "S"; break;}
                case "INSERT": {sqlType = "I"; break;}
                case "UPDATE": {sqlType = "U"; break;}
                case "DELETE": {sqlType = "D"; break;}
                case "COMMIT": {sqlType = "C"; break;}
                case "ROLLBACK": {sqlType = "R"; break;}
            }
            // The last argument is true only for the final row; with three rows, only the third
            // call passes true.
            logMiner.getDmlQueue().addElement(tableName, 
                                              sql, 
                                              sqlType, 
                                              sqlContent.get("XID").toString(),
                                              sqlContent.get("SESSION#").toString(),
                                              sqlContent.get("SERIAL#").toString(),
                                              (i == sqlContentsSize));
            // Called for each row, so with the SCN ordering LogMiner ends up holding the highest
            // SCN returned.
            logMiner.setContentScn(sqlContent.get("SCN").toString());
        }
        LOGGER.finest(new StringBuilder("Found ").append(logMiner.getDmlQueue().get().size()).append(" DMLs in Queue.").toString());
        LOGGER.info(new StringBuilder("-- END logminer contents --").toString());
    }
}
