/*
 * Runs one query through PgSession on the PostgreSQL named by TestSupport's settings and reads the
 * first row as a map keyed by column alias.
 */
package draverio;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** PgSession's query results, on the local PostgreSQL. */
public class PgSessionTest {

    @Test
    public void queryKeepsExactNumbersAndNulls() throws Exception {
        TestSupport.logging();
        final PgSession session = new PgSession(TestSupport.PG_HOST + ":" + TestSupport.PG_PORT + "/" + TestSupport.PG_DATABASE,
                TestSupport.PG_USER, TestSupport.PG_PASSWORD);
        try {
            final HashMap<String, Object> row = session.executeQuery(
                    "select 123456789.01::numeric amount, null::integer id").get(0);
            // The numeric keeps every digit as a BigDecimal, and the null integer stays null
            // rather than becoming 0.
            assertEquals(new BigDecimal("123456789.01"), row.get("amount"));
            assertNull(row.get("id"));
        } finally {
            session.closeConn();
        }
    }
}
