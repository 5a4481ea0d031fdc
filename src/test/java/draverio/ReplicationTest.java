/*
 * Runs DmlGetter and DmlExecutor on a directory of text redo logs reached through the Oracle JDBC
 * URL and on a local PostgreSQL schema, then checks the rows in repl.staff and the SCN kept in the
 * scn file. Each test writes its logs with redoLog, starts the two threads and polls with waitFor
 * until an expected row appears; tearDown stops the threads. The one work maps SCOTT.EMP to
 * repl.staff, renames ID to emp_id and wraps NAME in upper(?), so expected names are upper case.
 */
package draverio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static draverio.TestSupport.insert;
import static draverio.TestSupport.redoLog;
import static draverio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The replication jobs: DmlGetter and DmlExecutor as Main joins them, on the Oracle stand-in and the local PostgreSQL. */
public class ReplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File redo;
    private File scn;
    private Config cfg;
    private Thread[] threads;

    @Before
    public void setUp() throws Exception {
        TestSupport.logging();
        // Recreating the schema gives each test an empty table, since rows left by an earlier test
        // would show up in rows().
        TestSupport.pgExecute("drop schema if exists repl cascade", "create schema repl",
                "create table repl.staff (emp_id integer, name varchar(50), salary integer)");
        redo = folder.newFolder("redo");
        scn = new File(folder.getRoot(), "scn");
        cfg = TestSupport.replicationConfig(folder.newFile("config.json"), redo, "{'schema': 'SCOTT', 'table': 'EMP',"
                + " 'target_schema': 'repl', 'target_table': 'staff',"
                + " 'fields': [{'source': 'ID', 'target': 'emp_id'}, {'source': 'NAME', 'value_template': 'upper(?)'}, {'source': 'SALARY'}]}");
    }

    @After
    public void tearDown() throws Exception {
        if (threads != null) TestSupport.stop(threads);
    }

    /**
     * Lists rows as emp_id:name:salary sorted by id and then name, for example "1:ANN:1000,
     * 2:BOB:1200"; getInt turns a null number into 0.
     */
    private static String rows() throws Exception {
        final StringBuilder res = new StringBuilder();
        try (Connection conn = TestSupport.pg();
             ResultSet rs = conn.createStatement().executeQuery("select emp_id, name, salary from repl.staff order by emp_id, name")) {
            while (rs.next()) {
                res.append(res.length() > 0 ? ", " : "").append(rs.getInt(1)).append(":").append(rs.getString(2)).append(":").append(rs.getInt(3));
            }
        }
        return res.toString();
    }

    private String scnFile() throws Exception {
        // A missing file reads as "", so a test can tell that nothing was written.
        return scn.exists() ? new String(Files.readAllBytes(scn.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void committedChangesOfConfiguredTablesReachTheTarget() throws Exception {
        Files.write(scn.toPath(), "100".getBytes(StandardCharsets.UTF_8));
        // This log ends at SCN 52, below the stored 100, and its row 7 is absent from the expected
        // result.
        redoLog(redo, "1_1.arc", "50 1 T0 START", "51 1 T0 INSERT SCOTT.EMP " + insert(7, "Old", 1), "52 1 T0 COMMIT");
        // T2's insert into SCOTT.DEPT has no work and its SCOTT.EMP insert is rolled back, so only
        // T1's row from this log should arrive.
        redoLog(redo, "1_2.arc", "100 1 T1 START", "101 2 T2 START",
                "102 1 T1 INSERT SCOTT.EMP " + insert(1, "Ann", 1000),
                "103 2 T2 INSERT SCOTT.DEPT insert into \"SCOTT\".\"DEPT\"(\"ID\",\"NAME\",\"SALARY\") values ('8','Sales','0');",
                "104 2 T2 INSERT SCOTT.EMP " + insert(9, "Ghost", 1), "105 2 T2 ROLLBACK", "106 1 T1 COMMIT");
        redoLog(redo, "1_3.arc", "110 2 T3 START", "111 2 T3 INSERT SCOTT.EMP " + insert(2, "Bob", 1200), "112 2 T3 COMMIT");
        threads = TestSupport.start(cfg, scn);
        waitFor("Bob's row", () -> rows().contains("BOB"));
        assertEquals("1:ANN:1000, 2:BOB:1200", rows());
        // 113 is one past 112, the highest SCN of the last log.
        assertEquals("113", scnFile());
    }

    @Test
    public void updatesAndDeletesApplyAlsoInBatches() throws Exception {
        Files.write(scn.toPath(), "100".getBytes(StandardCharsets.UTF_8));
        redoLog(redo, "1_1.arc", "100 1 T1 START", "101 1 T1 INSERT SCOTT.EMP " + insert(1, "Ann", 1000),
                "102 1 T1 INSERT SCOTT.EMP " + insert(2, "Bob", 1200), "103 1 T1 INSERT SCOTT.EMP " + insert(3, "Carl", 900),
                "104 1 T1 COMMIT", "105 1 T2 START",
                "106 1 T2 UPDATE SCOTT.EMP update \"SCOTT\".\"EMP\" set \"SALARY\" = '1100' where \"ID\" = '1' and \"SALARY\" = '1000';",
                "107 1 T2 UPDATE SCOTT.EMP update \"SCOTT\".\"EMP\" set \"SALARY\" = '1300' where \"ID\" = '2' and \"SALARY\" = '1200';",
                "108 1 T2 DELETE SCOTT.EMP delete from \"SCOTT\".\"EMP\" where \"ID\" = '3' and \"NAME\" = 'Carl';",
                "109 1 T2 COMMIT", "110 1 T3 START",
                "111 1 T3 INSERT SCOTT.EMP " + insert(4, "Dan", 1), "112 1 T3 INSERT SCOTT.EMP " + insert(5, "Eve", 1),
                "113 1 T3 DELETE SCOTT.EMP delete from \"SCOTT\".\"EMP\" where \"ID\" = '4' and \"NAME\" = 'Dan';",
                "114 1 T3 DELETE SCOTT.EMP delete from \"SCOTT\".\"EMP\" where \"ID\" = '5' and \"NAME\" = 'Eve';",
                "115 1 T3 UPDATE SCOTT.EMP update \"SCOTT\".\"EMP\" set \"NAME\" = 'Ann Lee' where \"ID\" = '1' and \"NAME\" = 'Ann';",
                "116 1 T3 COMMIT");
        threads = TestSupport.start(cfg, scn);
        waitFor("Ann's new name", () -> rows().contains("ANN LEE"));
        // The where clauses carry old values, and NAME = 'Ann' is also wrapped in upper(), which
        // is why it matches the stored ANN; rows 3, 4 and 5 end up deleted, and both salary
        // updates share one template with different values.
        assertEquals("1:ANN LEE:1100, 2:BOB:1300", rows());
    }

    @Test
    public void scnFileIsSetFromLastLogThenOnlyNewerLogsAreMined() throws Exception {
        // the scn-file does not exist yet: it is handled as an empty one
        redoLog(redo, "1_1.arc", "100 1 T1 START", "101 1 T1 INSERT SCOTT.EMP " + insert(1, "Ann", 1000), "102 1 T1 COMMIT");
        final TestSupport.Messages messages = new TestSupport.Messages();
        Logger.getLogger(LogMiner.class.getName()).addHandler(messages);
        try {
            threads = TestSupport.start(cfg, scn);
            // Once this message is logged the first log has been handled, so the scn file can be
            // checked.
            waitFor("the first look for new logs", () -> messages.list.contains("No new files to analyze."));
        } finally {
            Logger.getLogger(LogMiner.class.getName()).removeHandler(messages);
        }
        assertFalse(messages.list.contains("No previous scn-value was found. Cannot add any logfiles to LogMiner."));
        // With no scn file the only log is not applied: its end, 102 + 1, is stored, and row 1
        // never appears in the later results.
        assertEquals("103", scnFile());
        redoLog(redo, "1_2.arc", "103 1 T2 START", "104 1 T2 INSERT SCOTT.EMP " + insert(2, "Bob", 1200), "105 1 T2 COMMIT");
        waitFor("Bob's row", () -> rows().contains("BOB"));
        assertEquals("2:BOB:1200", rows());
        assertEquals("106", scnFile());

        // The third log is written while the threads are stopped, so mining resumes from the
        // stored 106 after the restart.
        TestSupport.stop(threads);
        redoLog(redo, "1_3.arc", "106 1 T3 START", "107 1 T3 INSERT SCOTT.EMP " + insert(3, "Carl", 900), "108 1 T3 COMMIT");
        threads = TestSupport.start(cfg, scn);
        waitFor("Carl's row", () -> rows().contains("CARL"));
        assertEquals("2:BOB:1200, 3:CARL:900", rows());
        assertEquals("109", scnFile());
    }

    @Test
    public void noArchiveLogModeMinesNothing() throws Exception {
        Files.write(scn.toPath(), "100".getBytes(StandardCharsets.UTF_8));
        redoLog(redo, "1_1.arc", "100 1 T1 START", "101 1 T1 INSERT SCOTT.EMP " + insert(1, "Ann", 1000), "102 1 T1 COMMIT");
        // This URL opens the database kept for the redo directory, so the changed log_mode is what
        // the threads started next see.
        try (Connection ora = DriverManager.getConnection("jdbc:oracle:thin:@" + redo.getPath(), "scott", "tiger")) {
            ora.prepareStatement("update v$database set log_mode = 'NOARCHIVELOG'").executeUpdate();
        }
        final TestSupport.Messages messages = new TestSupport.Messages();
        Logger.getLogger(LogMiner.class.getName()).addHandler(messages);
        try {
            threads = TestSupport.start(cfg, scn);
            waitFor("the archive mode warning", () -> messages.list.contains("Oracle Archive Mode is OFF."));
        } finally {
            Logger.getLogger(LogMiner.class.getName()).removeHandler(messages);
        }
        // With archive mode off nothing is mined: there are no rows, and the scn file keeps 100.
        assertFalse(messages.list.contains("logminer started."));
        assertEquals("", rows());
        assertEquals("100", scnFile());
    }

    @Test
    public void startWithoutArgumentsSaysWhatIsMissing() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints and restored in finally, so later
        // tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
            assertTrue(printed.toString().contains("Missed json-file name.") && printed.toString().contains("Missed scn-file name."));
            printed.reset();
            // With only a JSON file name, one message is printed.
            Main.main(new String[] {"config.json"});
            assertEquals("Program start error. Missed scn-file name.", printed.toString().trim());
        } finally {
            System.setOut(out);
        }
    }
}
