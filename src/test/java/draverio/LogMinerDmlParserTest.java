/*
 * Feeds SQL_REDO statements to LogMinerDmlParser.parse and compares the PostgreSQL text and
 * parameter template that the parsed table then produces. Each case goes through parsed, which
 * queues one element in a fresh DmlQueue, takes it back and checks parse's return code.
 */
package draverio;

import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LogMinerDmlParser.parse, then the table's PostgreSQL statement, as DmlExecutor and PgSession use them. */
public class LogMinerDmlParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LogMinerDmlParser parser;

    @Before
    public void setUp() throws Exception {
        TestSupport.logging();
        // SCOTT.EMP has no fields, so every column is carried under its Oracle name; scott.staff
        // is lower case because work lookup ignores case; SCOTT.DEPT sets target_table but not
        // target_schema.
        parser = new LogMinerDmlParser(TestSupport.config(folder.newFile("config.json"),
                "{'oradb': 'db', 'orausername': 'u', 'orapassword': 'p', 'work': ["
                + "{'schema': 'SCOTT', 'table': 'EMP'},"
                + "{'schema': 'scott', 'table': 'staff', 'target_schema': 'hr', 'target_table': 'employee',"
                + "  'fields': [{'source': 'ID', 'target': 'emp_id'}, {'source': 'NAME', 'value_template': 'upper(?)'}]},"
                + "{'schema': 'SCOTT', 'table': 'DEPT', 'target_table': 'department'}]}"));
    }

    private DmlQueue.DmlQueueElement parsed(String pTable, String pSqlType, String pOraSql, int pExpected) {
        final DmlQueue dmlQueue = new DmlQueue();
        dmlQueue.addElement(pTable, pOraSql, pSqlType, "X1", "1", "1", false);
        final DmlQueue.DmlQueueElement elem = dmlQueue.getElement();
        assertEquals(pExpected, parser.parse(elem.getOraSql(), elem.getTable()));
        return elem;
    }

    @Test
    public void insertSplitsOnlyOutsideQuotesAndParentheses() {
        // The comma and " and " inside the quoted name, and the comma inside TO_TIMESTAMP(...),
        // are skipped by split, so three values meet three names and parse returns 1.
        final DmlQueue.DmlQueueElement elem = parsed("SCOTT.EMP", DmlQueue.INSERT_DML,
                "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\",\"HIRED\") values "
                + "('1','Smith, John and Co',TO_TIMESTAMP('2024-01-02 10:00:00', 'YYYY-MM-DD HH24:MI:SS'));", 1);
        assertEquals("insert into SCOTT.EMP (ID, NAME, HIRED)  values  ('1', 'Smith, John and Co', "
                + "TO_TIMESTAMP('2024-01-02 10:00:00', 'YYYY-MM-DD HH24:MI:SS'));", elem.getPgSql());
    }

    @Test
    public void updateSetsNullAndLeavesIsNullConditionsOut() {
        final DmlQueue.DmlQueueElement elem = parsed("SCOTT.EMP", DmlQueue.UPDATE_DML,
                "update \"SCOTT\".\"EMP\" set \"NAME\" = 'Bob', \"PHOTO\" = NULL "
                + "where \"ID\" = '1' and \"NAME\" = 'Ann' and \"PHOTO\" IS NULL;", 1);
        // NAME is in both clauses, so one column holds new value 'Bob' and old value 'Ann'; PHOTO
        // IS NULL has no "=" and is dropped, while PHOTO = NULL stays in the set clause.
        assertEquals("update SCOTT.EMP set NAME = 'Bob', PHOTO = NULL where NAME = 'Ann' and ID = '1';", elem.getPgSql());
    }

    @Test
    public void deleteTakesTheWhereClauseAsOldValues() {
        // In 'a '' where b' the doubled quote turns quoting off and on again, so the inner " where
        // " stays quoted and only the one after the table name is found.
        final DmlQueue.DmlQueueElement elem = parsed("SCOTT.EMP", DmlQueue.DELETE_DML,
                "delete from \"SCOTT\".\"EMP\" where \"ID\" = '1' and \"NAME\" = 'a '' where b';", 1);
        assertEquals("delete from SCOTT.EMP where ID = '1' and NAME = 'a '' where b';", elem.getPgSql());
    }

    @Test
    public void workMapsTableAndFields() {
        // target schema and table, fields renamed or left out, value_template in new and old values, work matched ignoring case
        DmlQueue.DmlQueueElement elem = parsed("SCOTT.STAFF", DmlQueue.UPDATE_DML,
                "update \"SCOTT\".\"STAFF\" set \"NAME\" = 'bob', \"PHOTO\" = NULL where \"ID\" = '1' and \"NAME\" = 'ann';", 1);
        // PHOTO is not a staff field and is dropped, ID becomes emp_id, and upper(?) wraps NAME's
        // value in both clauses; the template puts ? where each literal was.
        assertEquals("update hr.employee set NAME = upper('bob') where NAME = upper('ann') and emp_id = '1';", elem.getPgSql());
        assertEquals("update hr.employee set NAME = upper(?) where NAME = upper(?) and emp_id = ?;", elem.getPgSqlTemplate());
        // the target schema falls back to the Oracle schema
        elem = parsed("SCOTT.DEPT", DmlQueue.DELETE_DML, "delete from \"SCOTT\".\"DEPT\" where \"DEPTNO\" = '10';", 1);
        assertEquals("delete from SCOTT.department where DEPTNO = '10';", elem.getPgSql());
    }

    @Test
    public void returnsZeroForTableWithoutWorkOrUnreadableStatement() {
        final TestSupport.Messages severe = new TestSupport.Messages();
        Logger.getLogger(LogMinerDmlParser.class.getName()).addHandler(severe);
        try {
            // Four failures with one log line each: no work for SCOTT.BONUS; two names but one
            // value; "ID" > '1' has no "=" and no IS NULL ending; truncate matches no statement
            // prefix.
            parsed("SCOTT.BONUS", DmlQueue.DELETE_DML, "delete from \"SCOTT\".\"BONUS\" where \"ID\" = '1';", 0);
            parsed("SCOTT.EMP", DmlQueue.INSERT_DML, "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\") values ('1');", 0);
            parsed("SCOTT.EMP", DmlQueue.UPDATE_DML, "update \"SCOTT\".\"EMP\" set \"NAME\" = 'x' where \"ID\" > '1';", 0);
            parsed("SCOTT.EMP", DmlQueue.DELETE_DML, "truncate table \"SCOTT\".\"EMP\";", 0);
        } finally {
            Logger.getLogger(LogMinerDmlParser.class.getName()).removeHandler(severe);
        }
        assertEquals(4, severe.list.size());
        assertTrue(severe.list.get(0).contains("SCOTT.BONUS") && severe.list.get(0).contains("where \"ID\" = '1'"));
        assertTrue(severe.list.get(3).contains("truncate table"));
    }

    @Test
    public void oracleValuesConvertInTheStatements() {
        final DmlQueue.DmlQueueElement elem = parsed("SCOTT.EMP", DmlQueue.INSERT_DML,
                "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\",\"HIRED\",\"PHOTO\",\"NOTE\") values ('1','O''Brien',"
                + "TO_DATE('2024-01-02 00:00:00', 'YYYY-MM-DD HH24:MI:SS'),HEXTORAW('4D4E42'),EMPTY_CLOB());", 1);
        // TO_DATE becomes TO_TIMESTAMP, HEXTORAW becomes DECODE(..., 'HEX') and EMPTY_CLOB()
        // becomes '', while 'O''Brien' keeps its doubled quote in the text.
        assertEquals("insert into SCOTT.EMP (ID, NAME, HIRED, PHOTO, NOTE)  values  ('1', 'O''Brien', "
                + "TO_TIMESTAMP('2024-01-02 00:00:00', 'YYYY-MM-DD HH24:MI:SS'), DECODE('4D4E42', 'HEX'), '');", elem.getPgSql());
        // the batch statement binds the values that the template leaves out
        assertEquals("insert into SCOTT.EMP (ID, NAME, HIRED, PHOTO, NOTE)  values  (?, ?, "
                + "TO_TIMESTAMP(?, 'YYYY-MM-DD HH24:MI:SS'), DECODE(?, 'HEX'), ?);", elem.getPgSqlTemplate());
        // The bound value is the unescaped string, with one apostrophe.
        assertEquals("O'Brien", DmlQueueTableColumn.getStringValue(elem.getTable().getColumnByOraName("NAME").getPgNewValue()));
    }
}
