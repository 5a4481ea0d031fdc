/*
 * Wraps one Oracle JDBC connection plus the credentials to reopen it. openConn connects through
 * the thin driver and fixes the session's date, timestamp and number formats, and checkConn
 * reopens a missing or invalid connection. execute runs a statement that has no result rows and
 * reports 1 or 0, while executeQuery turns a SELECT into a list of column-name-to-value maps. The
 * prepared statement and result set are instance fields reused by every call, so calls on one
 * instance must not overlap.
 */
package draverio;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

/**
 * @ClassName OraSession
 *
 */
public class OraSession {

    private static final Logger LOGGER = Logger.getLogger(OraSession.class.getName());

    private final String oraDb;
    private final String oraUser;
    private final String oraPwd;
    /**
     * Null until openConn succeeds and again after closeConn; checkConn and both execute methods
     * test for this.
     */
    private OracleConnection conn;
    private PreparedStatement ps = null;
    private ResultSet rs = null;

    /**
     * OraSession
     * @param pOraDb
     * @param pOraUser
     * @param pOraPwd
     */
    public OraSession(String pOraDb, String pOraUser, String pOraPwd) {
        if (LOGGER.getUseParentHandlers()) {LOGGER.setUseParentHandlers(false);}
        if (LOGGER.getHandlers().length == 0) {LOGGER.addHandler(Main.getLoggerHandler().get());}
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());
        this.oraDb   = pOraDb;
        this.oraUser = pOraUser;
        this.oraPwd  = pOraPwd;
        this.conn    = null;
    }

    /** Открывает соединение
     * 
     *
     */
    public void openConn() {
        Properties props = new Properties();
        props.setProperty("user", oraUser);
        props.setProperty("password", oraPwd);
        try {
            // oraDb is appended to "jdbc:oracle:thin:@", so it must be a thin-driver connect
            // string such as host:port/service.
            conn = (OracleConnection)DriverManager.getConnection(new StringBuilder("jdbc:oracle:thin:@").append(oraDb).toString(), props);
            // The q'[...]' quoting lets each ALTER SESSION text carry its own single quotes
            // without doubling them. These settings fix how dates and timestamps are rendered as
            // text in this session, and they make '.' the decimal separator and ',' the group
            // separator.
            execute(new StringBuilder("begin\n").
                            append("  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n").
                            append("  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n").
                            append("  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n").
                            append("  execute immediate q'[alter session set nls_numeric_characters='.,']';\n").
                            append("end;").
                            toString());
        } catch (SQLException e) {
            LOGGER.severe(new StringBuilder("Error occured while openning Oracle Connection: ").append(e.getMessage()).toString());
        }
        LOGGER.info(new StringBuilder("Oracle Connection opened.").toString());
    }

    /** Проверяет соединение
     * 
     *
     */
    public boolean checkConn() {
        try {
            // isValid(0) waits with no timeout. The first check tries one reopen; the second
            // reports whether that reopen produced a usable connection, returning false instead of
            // throwing.
            if (getConn() == null || !getConn().isValid(0)) {
                openConn();
            }
            if (getConn() == null || !getConn().isValid(0)) {
                LOGGER.info(new StringBuilder("No Oracle Connection.").toString());
                return false;
            }
        } catch (SQLException e) {
            LOGGER.severe(new StringBuilder("Error occured while checking Oracle Connection: ").append(e.getMessage()).toString());
            return false;
        }
        return true;
    }

    /** Закрывает соединение
     * 
     *
     */
    public void closeConn() {
        try {
            conn.close();
            // Clearing the field lets checkConn see the connection as missing and open a new one.
            conn = null;
        } catch (SQLException e) {
            LOGGER.severe(new StringBuilder("Error occured while closing Oracle Connection: ").append(e.getMessage()).toString());
        }
        LOGGER.info(new StringBuilder("Oracle Connection closed.").toString());

    }

    /** Возвращает соединение
     * 
     * @return - соединение
     *
     */
    public OracleConnection getConn() {
        return(this.conn);
    }

    /** Выполнение любого оператора, кроме SELECT
     * 
     * @param pStatement - строка с текстом любого оператора
     * @return 1, если оператор без ошибок выполнился в сессии Оракл; 0 - в ином случае
     *
     */
    public int execute(String pStatement) {
        // Returns 0 without a connection, the same as for a failed statement.
        if (conn == null) {LOGGER.severe(new StringBuilder("No Connection!").toString()); return 0; };
        try {
            LOGGER.finest(new StringBuilder("Executing statement:\n").append(pStatement).toString());
            ps = conn.prepareStatement(pStatement);
            ps.execute();
        } catch (SQLException e) {
            // At FINEST the statement was already logged before it ran, so it is logged again at
            // SEVERE only at other levels.
            if (LOGGER.getLevel() != Level.FINEST) {
                LOGGER.severe(new StringBuilder("Executing statement:\n").append(pStatement).toString());
            }
            LOGGER.severe(new StringBuilder("Error occured: ").append(e.getMessage()).toString());
            return 0;
        } finally {
            try {
                if (ps!=null) { 
                    ps.close();
                }
            } catch(SQLException e) {
                LOGGER.severe(new StringBuilder("Error occured while closing prepaired statement: ").append(e.getMessage()).toString());
                // A return in finally replaces the 1 below, so a statement that ran but whose
                // close failed still yields 0.
                return 0;
            }
        }
        return 1;
    }
    
    /** Выполнение оператора SELECT
     * 
     * @param pStatement - строка с текстом операторм SELECT
     * @return array list из строк (hash map), возвращенных запросом
     *
     */
    public ArrayList<HashMap<String,Object>> executeQuery(String pStatement){
        // The result is null when there is no connection, the query fails or closing fails, and an
        // empty list when the query returns no rows.
        ArrayList<HashMap<String,Object>> res = new ArrayList<>();
        ResultSetMetaData rsmd = null;
        if (conn == null) {LOGGER.severe(new StringBuilder("No Connection!").toString()); return null; };
        try {
            LOGGER.finest(new StringBuilder("Executing statement:\n").append(pStatement).toString());
            ps = conn.prepareStatement(pStatement);
            rs = ps.executeQuery();
            LOGGER.finest(new StringBuilder("Getting select results.").toString());
            while (rs.next()) {
                // Metadata is read on the first row only, so with no rows it is never fetched.
                if (rsmd==null) { rsmd = rs.getMetaData(); }
                HashMap<String,Object> hm = new HashMap<>();
                for (int i=1; i<=rsmd.getColumnCount();i++) {
                    String colName = rsmd.getColumnName(i);
                    Object colValue;
                    switch (rsmd.getColumnType(i)) {
                        case Types.BLOB:          { colValue = rs.getBlob(i); break; }
                        case Types.CLOB:          { colValue = rs.getClob(i); break; }
                        case Types.INTEGER:       { colValue = rs.getInt(i); break; }
                        // NUMERIC, which Oracle reports for NUMBER columns, is read as a string so
                        // that large values such as SCNs keep every digit; values of unlisted
                        // types also come back as strings.
                        case Types.NUMERIC:       { colValue = rs.getString(i); break; }
                        case Types.FLOAT:         { colValue = rs.getFloat(i); break; }
                        case Types.DECIMAL:       { colValue = rs.getFloat(i); break; }
                        case Types.BOOLEAN:       { colValue = rs.getBoolean(i); break; }
                        case Types.BIGINT:        { colValue = rs.getLong(i); break; }
                        case Types.SMALLINT:      { colValue = rs.getShort(i); break; }
                        case Types.DOUBLE:        { colValue = rs.getDouble(i); break; }
                        case Types.CHAR:          { colValue = rs.getString(i); break; }
                        case Types.VARCHAR:       { colValue = rs.getString(i); break; }
                        case Types.BINARY:        { colValue = rs.getBytes(i); break; }
                        case Types.DATE:          { colValue = rs.getDate(i); break; }
                        case Types.TIME:          { colValue = rs.getTime(i); break; }
                        case Types.TIMESTAMP:     { colValue = rs.getTimestamp(i); break; }
                        case Types.TIME_WITH_TIMEZONE:      { colValue = rs.getTime(i); break; }
                        case Types.TIMESTAMP_WITH_TIMEZONE: { colValue = rs.getTimestamp(i); break; }
                        case Types.ROWID:        { colValue = rs.getRowId(i); break; }
                        default: { colValue = rs.getString(i); break; }
                    }                    
                    // Keys are the column names as the driver reports them, so two columns with
                    // the same name leave only the later value in the map.
                    hm.put(colName,colValue);
                }
                res.add(hm);
            }
        } catch (SQLException e) {
            LOGGER.severe(new StringBuilder("Error occured: ").append(e.getMessage()).toString());
            LOGGER.severe(new StringBuilder("Statement: ").append(pStatement).toString());
            res = null;
        } finally {
            try {
                if (rs!=null) { rs.close(); }
                if (ps!=null) { ps.close(); }
            } catch(SQLException e) {
                LOGGER.severe(new StringBuilder("Error occured while closing cursor: ").append(e.getMessage()).toString());
                // A close failure discards the rows already read and returns null.
                return null;
            }
        }
        return res;
    }
    
}
