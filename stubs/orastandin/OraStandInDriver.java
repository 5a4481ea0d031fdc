/*
 * Stand-in for an Oracle database server (no Oracle server runs here), for the tests and the example run.
 *
 * A JDBC driver for jdbc:oracle:thin:@DIR where DIR is an existing directory; any other URL is left to
 * Oracle's own driver. DIR holds the archived redo logs as text files, one redo record a line, tab-separated:
 * SCN, XID, SESSION#, SERIAL#, OPERATION, SEG_OWNER, TABLE_NAME, SQL_REDO.
 * The views that the program reads are tables of an in-memory H2 database in Oracle mode, one per DIR,
 * kept while the program runs. The dbms_logmnr calls of begin ... end; blocks are done here;
 * every other statement goes to H2 unchanged.
 */
package orastandin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

public class OraStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";

    /**
     * These are plain tables, so a test can update V$DATABASE; Oracle's views of the same names
     * are read-only.
     */
    private static final String[] VIEWS = {
        "create table if not exists V$DATABASE (LOG_MODE varchar2(12))",
        "insert into V$DATABASE select 'ARCHIVELOG' from dual where not exists (select 1 from V$DATABASE)",
        "create table if not exists V$ARCHIVED_LOG (SEQUENCE# number(20), FIRST_TIME date, NEXT_TIME date,"
            + " FIRST_CHANGE# number(20), NEXT_CHANGE# number(20), NAME varchar2(4000))",
        "create table if not exists V$LOGMNR_LOGS (FILENAME varchar2(4000))",
        "create table if not exists V$LOGMNR_CONTENTS (RS_ID number(20), SCN number(20), SSN number(20), SEQUENCE# number(20),"
            + " SQL_REDO varchar2(32767), OPERATION varchar2(32), SEG_OWNER varchar2(128), TABLE_NAME varchar2(128),"
            + " SEG_TYPE_NAME varchar2(32), XID varchar2(20), DATA_OBJ# number(20), SESSION# number(20), SERIAL# number(20))",
        "create table if not exists V$SESSION (SID number(20), SERIAL# number(20), STATUS varchar2(8))"
    };

    private static final Pattern LOGMNR_CALL =
            Pattern.compile("dbms_logmnr\\.(\\w+)(?:\\('((?:[^']|'')*)'\\))?", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OraStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String pUrl) {
        return pUrl.startsWith(PREFIX) && new File(pUrl.substring(PREFIX.length())).isDirectory();
    }

    @Override
    public Connection connect(String pUrl, Properties pInfo) throws SQLException {
        if (!acceptsURL(pUrl)) return null;
        final File dir = new File(pUrl.substring(PREFIX.length())).getAbsoluteFile();
        final Connection h2 = new org.h2.Driver().connect(new StringBuilder("jdbc:h2:mem:")
                .append(dir.getPath().replaceAll("[^A-Za-z0-9]", "_")).append(";MODE=Oracle;DB_CLOSE_DELAY=-1").toString(), new Properties());
        for (String view : VIEWS) update(h2, view);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")) return prepare(h2, dir, (String) args[0]);
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static PreparedStatement prepare(Connection pH2, File pDir, String pSql) throws SQLException {
        listNewFiles(pH2, pDir);
        if (!pSql.trim().toLowerCase().startsWith("begin")) return pH2.prepareStatement(pSql);
        return (PreparedStatement) Proxy.newProxyInstance(OraStandInDriver.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                (proxy, method, args) -> {
                    // Every method other than execute does nothing and returns null, so bound
                    // parameters are ignored; Oracle's driver sends the whole block to the server.
                    if (!method.getName().equals("execute")) return null;
                    runBlock(pH2, pSql);
                    return false;
                });
    }

    // New files of the directory become archived logs: next SEQUENCE#, FIRST_CHANGE# the lowest SCN, NEXT_CHANGE# the highest + 1
    private static void listNewFiles(Connection pH2, File pDir) throws SQLException {
        final File[] files = pDir.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            try (PreparedStatement ps = pH2.prepareStatement("select 1 from V$ARCHIVED_LOG where NAME = ?")) {
                ps.setString(1, file.getPath());
                if (ps.executeQuery().next()) continue;
            }
            long first = Long.MAX_VALUE;
            long last = -1;
            for (String[] record : records(file)) {
                first = Math.min(first, Long.parseLong(record[0]));
                last = Math.max(last, Long.parseLong(record[0]));
            }
            if (last < 0) continue;
            // FIRST_TIME and NEXT_TIME stay null here, whereas Oracle fills them.
            update(pH2, "insert into V$ARCHIVED_LOG (SEQUENCE#, NAME, FIRST_CHANGE#, NEXT_CHANGE#)"
                    + " select coalesce(max(SEQUENCE#), 0) + 1, ?, ?, ? from V$ARCHIVED_LOG", file.getPath(), first, last + 1);
        }
    }

    private static void runBlock(Connection pH2, String pBlock) throws SQLException {
        final Matcher call = LOGMNR_CALL.matcher(pBlock);
        while (call.find()) {
            final String fileName = call.group(2) == null ? null : call.group(2).replace("''", "'");
            // Only these four dbms_logmnr calls have an effect, and only a single quoted argument
            // is read, so start_logmnr's options, such as a start SCN, are ignored, unlike Oracle,
            // which applies them.
            switch (call.group(1).toLowerCase()) {
                case "add_logfile":
                    update(pH2, "insert into V$LOGMNR_LOGS (FILENAME) values (?)", fileName);
                    break;
                case "remove_logfile":
                    update(pH2, "delete from V$LOGMNR_LOGS where FILENAME = ?", fileName);
                    break;
                case "start_logmnr":
                    startLogMiner(pH2);
                    break;
                case "end_logmnr":
                    update(pH2, "delete from V$LOGMNR_LOGS");
                    update(pH2, "delete from V$LOGMNR_CONTENTS");
                    break;
            }
        }
    }

    // V$LOGMNR_CONTENTS gets the records of the files listed in V$LOGMNR_LOGS
    private static void startLogMiner(Connection pH2) throws SQLException {
        update(pH2, "delete from V$LOGMNR_CONTENTS");
        // V$LOGMNR_CONTENTS is one table shared by every connection to the same directory, whereas
        // Oracle shows its contents only to the session that started LogMiner.
        try (Statement st = pH2.createStatement();
             ResultSet logs = st.executeQuery("select a.NAME, a.SEQUENCE# from V$LOGMNR_LOGS l join V$ARCHIVED_LOG a on a.NAME = l.FILENAME")) {
            while (logs.next()) {
                int rsId = 0;
                for (String[] r : records(new File(logs.getString(1)))) {
                    final boolean dml = Arrays.asList("INSERT", "UPDATE", "DELETE").contains(r[4]);
                    update(pH2, "insert into V$LOGMNR_CONTENTS (RS_ID, SSN, SEQUENCE#, SCN, XID, SESSION#, SERIAL#, OPERATION,"
                            + " SEG_OWNER, TABLE_NAME, SQL_REDO, SEG_TYPE_NAME) values (?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            ++rsId, logs.getLong(2), r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], dml ? "TABLE" : null);
                }
            }
        }
    }

    private static List<String[]> records(File pFile) throws SQLException {
        final List<String[]> res = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(pFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) continue;
                res.add(line.split("\t", 8));
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + pFile, e);
        }
        return res;
    }

    private static void update(Connection pH2, String pSql, Object... pParams) throws SQLException {
        try (PreparedStatement ps = pH2.prepareStatement(pSql)) {
            for (int i = 0; i < pParams.length; i++) {
                ps.setObject(i + 1, "".equals(pParams[i]) ? null : pParams[i]);
            }
            ps.executeUpdate();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
