/*
 * Checks how Config resolves settings: each work inherits the global connection values it does not
 * set itself, and optional target names and fields stay null when absent. It also checks that the
 * log level falls back to info when it is missing or not recognised. Each case writes its JSON to
 * a temporary file and reads it back with Config.
 */
package draverio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void worksTakeGlobalValuesUnlessTheyOverrideThem() throws Exception {
        TestSupport.logging();
        // The first work overrides pgdb and orausername, so those come from the work, while oradb
        // and the PostgreSQL password come from the top level; the second work sets only target
        // names and has no fields.
        final Config cfg = TestSupport.config(folder.newFile("config.json"),
                "{'oradb': 'ora:1521/orcl', 'orausername': 'scott', 'orapassword': 'tiger',"
                + " 'pgdb': 'localhost:5432/db', 'pgusername': 'pg', 'pgpassword': 'secret', 'work': ["
                + "{'schema': 'SCOTT', 'table': 'EMP', 'pgdb': 'other:5432/db2', 'orausername': 'hr',"
                + "  'fields': [{'source': 'ID', 'target': 'emp_id'}, {'source': 'NAME', 'value_template': 'upper(?)'}]},"
                + "{'schema': 'SCOTT', 'table': 'DEPT', 'target_schema': 'hr', 'target_table': 'department'}]}");
        assertEquals("localhost:5432/db", cfg.getPgDb());
        final Config.Individual emp = cfg.getIndcfgs()[0];
        assertEquals("other:5432/db2", emp.getPgDb());
        assertEquals("hr", emp.getOraUser());
        assertEquals("ora:1521/orcl", emp.getOraDb());
        assertEquals("secret", emp.getPgPassword());
        assertNull(emp.getTargetTable());
        assertEquals("emp_id", emp.getFields()[0].getTargetField());
        assertNull(emp.getFields()[1].getTargetField());
        assertEquals("upper(?)", emp.getFields()[1].getFieldValueTemplate());
        final Config.Individual dept = cfg.getIndcfgs()[1];
        assertEquals("pg", dept.getPgUser());
        assertEquals("department", dept.getTargetTable());
        assertNull(dept.getFields());
    }

    @Test
    public void logLevelFallsBackToInfo() throws Exception {
        final File file = folder.newFile("config.json");
        // Each pair is a JSON text and the level it should give: a missing or unknown name
        // ("verbose") gives info, and a known name is taken as written. The JSON is the assertion
        // message, so a failure shows which case broke.
        for (String[] levels : new String[][] {{"{}", "info"}, {"{\"loglevel\": \"verbose\"}", "info"}, {"{\"loglevel\": \"finest\"}", "finest"}}) {
            Files.write(file.toPath(), levels[0].getBytes(StandardCharsets.UTF_8));
            assertEquals(levels[0], levels[1], Config.getLogLevel(file.getPath()));
        }
    }
}
