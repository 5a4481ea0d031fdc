/*
 * Helpers shared by the tests: PostgreSQL settings from the environment, config files written from
 * single-quoted JSON, redo-log files for the Oracle URL's directory, and starting and stopping the
 * replication threads. Logged messages from worker threads are collected through Messages.
 */
package draverio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import static org.junit.Assert.assertTrue;

/** Test helpers: logging as Main sets it, config files, redo logs for the Oracle stand-in, the local PostgreSQL. */
final class TestSupport {

    /**
     * Each setting is read once when the class loads, and an unset or empty variable gives the
     * default.
     */
    static final String PG_HOST = env("PGHOST", "localhost");
    static final String PG_PORT = env("PGPORT", "5432");
    static final String PG_DATABASE = env("PGDATABASE", "postgres");
    static final String PG_USER = env("PGUSER", "postgres");
    static final String PG_PASSWORD = env("PGPASSWORD", "postgres");

    private TestSupport() {
    }

    private static String env(String pName, String pDefault) {
        final String value = System.getenv(pName);
        return value == null || value.isEmpty() ? pDefault : value;
    }

    /** Sets Main's log handler as Main.main does. */
    static void logging() throws Exception {
        final Field field = Main.class.getDeclaredField("loggerHandler");
        field.setAccessible(true);
        // The handler is set only when the field is null, so one that is already there is kept;
        // LogMinerDmlParser's constructor reads it, so tests call logging() first.
        if (field.get(null) == null) field.set(null, new LoggerHandler(LoggerHandler.CONSOLE_LOGHANDLER, LoggerHandler.INFO_LOGLEVEL));
    }

    static Config config(File pFile, String pJson) throws Exception {
        // Every single quote becomes a double quote, so the JSON is written with single quotes and
        // no value may contain an apostrophe.
        Files.write(pFile.toPath(), pJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return new Config(pFile.getPath());
    }

    /** Config of the replication runs: oradb the stand-in's log directory, the local PostgreSQL, one work. */
    static Config replicationConfig(File pFile, File pRedoDir, String pWork) throws Exception {
        // oradb is the redo directory's path, the same path that ReplicationTest puts after
        // jdbc:oracle:thin:@.
        return config(pFile, "{'oradb': '" + pRedoDir.getPath() + "', 'orausername': 'scott', 'orapassword': 'tiger',"
                + " 'pgdb': '" + PG_HOST + ":" + PG_PORT + "/" + PG_DATABASE + "', 'pgusername': '" + PG_USER + "',"
                + " 'pgpassword': '" + PG_PASSWORD + "', 'work': [" + pWork + "]}");
    }

    /** Writes an archived redo log into the directory at once; each record is "SCN SESSION XID OPERATION [OWNER.TABLE SQL_REDO]". */
    static void redoLog(File pDir, String pName, String... pRecords) throws IOException {
        final List<String> lines = new ArrayList<>();
        for (String record : pRecords) {
            // A limit of 6 keeps SQL_REDO whole, spaces included; a four-part record gets an empty
            // owner and table and the session number twice, so "52 1 T0 COMMIT" gives 52, T0, 1,
            // 1, COMMIT, "", "", commit;.
            final String[] part = record.split(" ", 6);
            final String[] table = part.length > 4 ? part[4].split("\\.") : new String[] {"", ""};
            lines.add(String.join("\t", part[0], part[2], part[1], part[1], part[3], table[0], table[1],
                    part.length > 5 ? part[5] : part[3].toLowerCase() + ";"));
        }
        // The file is written beside the directory and moved in atomically, so a listing of the
        // directory never meets a half-written log.
        final File tmp = new File(pDir.getParentFile(), pName + ".tmp");
        Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), new File(pDir, pName).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    static String insert(int pId, String pName, int pSalary) {
        return "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\",\"SALARY\") values ('" + pId + "','" + pName + "','" + pSalary + "');";
    }

    static Connection pg() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + PG_DATABASE, PG_USER, PG_PASSWORD);
    }

    static void pgExecute(String... pStatements) throws SQLException {
        try (Connection conn = pg(); Statement st = conn.createStatement()) {
            for (String sql : pStatements) st.execute(sql);
        }
    }

    /** Starts DmlGetter and DmlExecutor as Main does. */
    static Thread[] start(Config pCfg, File pScnFile) {
        final DmlQueue dmlQueue = new DmlQueue();
        // Both threads get the same DmlQueue, the only object joining them here.
        final Thread[] threads = {new Thread(new DmlGetter(pCfg, pScnFile.getPath(), dmlQueue)), new Thread(new DmlExecutor(pCfg, dmlQueue))};
        for (Thread thread : threads) thread.start();
        return threads;
    }

    static void stop(Thread[] pThreads) throws InterruptedException {
        // All threads are interrupted before any is joined, and a join that waits its full 60
        // seconds does not fail the test.
        for (Thread thread : pThreads) thread.interrupt();
        for (Thread thread : pThreads) thread.join(60000);
    }

    /** Collects the messages logged while it is added to a logger. */
    static final class Messages extends Handler {
        /**
         * A copy-on-write list, because records arrive on worker threads while waitFor reads it on
         * the test thread.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public void publish(LogRecord pRecord) {
            list.add(pRecord.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    static void waitFor(String pWhat, Callable<Boolean> pCondition) throws Exception {
        // Polls every half second for up to 90 seconds; an exception from the condition ends the
        // wait at once.
        final long end = System.currentTimeMillis() + 90000;
        while (!pCondition.call()) {
            assertTrue("timed out waiting for " + pWhat, System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
    }
}
