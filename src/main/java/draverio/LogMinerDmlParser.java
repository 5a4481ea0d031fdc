package draverio;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * @ClassName LogMinerDmlParser
 *
 * Reads one SQL_REDO statement of Oracle LogMiner (insert, update, delete)
 * and fills the DmlQueueTable of the queue element, so that it can make the PostgreSQL DML.
 */
public class LogMinerDmlParser {

    private static final Logger LOGGER = Logger.getLogger(LogMinerDmlParser.class.getName());

    private final Config cfg;

    public LogMinerDmlParser(Config pJsonConfig) {
        if (LOGGER.getUseParentHandlers()) LOGGER.setUseParentHandlers(false);
        if (LOGGER.getHandlers().length == 0) LOGGER.addHandler(Main.getLoggerHandler().get());
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

        cfg = pJsonConfig;
    }

    /** Fills the table from the Oracle statement
     *
     * @param pOraSql - SQL_REDO of LogMiner
     * @param pTable - table of the queue element, named OWNER.TABLE
     * @return 1 if the table is filled; 0 for a table that no work names or a statement that cannot be read
     */
    public int parse(String pOraSql, DmlQueueTable pTable) {
        final Config.Individual work = getWork(pTable.getOraName());
        if (work == null) {
            LOGGER.severe(new StringBuilder("No work found for table ").append(pTable.getOraName())
                    .append(". Oracle DML is:\n").append(pOraSql).toString());
            return 0;
        }
        pTable.setPgName(new StringBuilder(work.getTargetSchema() == null ? work.getSchema() : work.getTargetSchema())
                .append(".").append(work.getTargetTable() == null ? work.getTable() : work.getTargetTable()).toString());

        final String sql = pOraSql.trim().replaceAll(";$", "");
        final String lowerSql = sql.toLowerCase();
        boolean parsed = false;
        try {
            if (lowerSql.startsWith("insert ")) {
                final int values = indexOf(sql, " values ", 0);
                final ArrayList<String> names = split(inParentheses(sql.substring(0, values)), ",");
                final ArrayList<String> newValues = split(inParentheses(sql.substring(values)), ",");
                parsed = names.size() == newValues.size();
                for (int i = 0; parsed && i < names.size(); i++) {
                    addColumn(work, pTable, names.get(i), newValues.get(i), true);
                }
            } else if (lowerSql.startsWith("update ")) {
                final int set = indexOf(sql, " set ", 0);
                final int where = indexOf(sql, " where ", set);
                parsed = set > 0 && where > set
                        && addColumns(work, pTable, split(sql.substring(set + 5, where), ","), true)
                        && addColumns(work, pTable, split(sql.substring(where + 7), " and "), false);
            } else if (lowerSql.startsWith("delete ")) {
                final int where = indexOf(sql, " where ", 0);
                parsed = where > 0 && addColumns(work, pTable, split(sql.substring(where + 7), " and "), false);
            }
        } catch (IndexOutOfBoundsException e) {
            parsed = false;
        }
        if (!parsed) {
            LOGGER.severe(new StringBuilder("Cannot parse Oracle DML:\n").append(pOraSql).toString());
            return 0;
        }
        return 1;
    }

    private Config.Individual getWork(String pOraTableName) {
        for (Config.Individual work : cfg.getIndcfgs()) {
            if (new StringBuilder(work.getSchema()).append(".").append(work.getTable()).toString().equalsIgnoreCase(pOraTableName))
                return work;
        }
        return null;
    }

    /** Adds the columns of a set clause (new values) or a where clause (old values): "X" = value, or "X" IS NULL
     *  that is left out, since x = NULL matches no row in PostgreSQL
     */
    private boolean addColumns(Config.Individual pWork, DmlQueueTable pTable, ArrayList<String> pItems, boolean pNewValues) {
        for (String item : pItems) {
            final int eq = indexOf(item, "=", 0);
            if (eq < 0) {
                if (!item.toUpperCase().endsWith(" IS NULL")) return false;
            } else {
                addColumn(pWork, pTable, item.substring(0, eq), item.substring(eq + 1), pNewValues);
            }
        }
        return true;
    }

    /** Adds a column with its value as written; without a field in the work's fields the column is not carried
     */
    private void addColumn(Config.Individual pWork, DmlQueueTable pTable, String pOraName, String pValue, boolean pNewValue) {
        final String oraName = pOraName.trim().replace("\"", "");
        String pgName = oraName;
        String valueTemplate = null;
        if (pWork.getFields() != null) {
            Config.IndividualFld carried = null;
            for (Config.IndividualFld field : pWork.getFields()) {
                if (field.getSourceField().equalsIgnoreCase(oraName)) carried = field;
            }
            if (carried == null) return;
            pgName = carried.getTargetField() == null ? carried.getSourceField() : carried.getTargetField();
            valueTemplate = carried.getFieldValueTemplate();
        }
        pTable.addColumn(oraName);
        final DmlQueueTableColumn column = pTable.getColumnByOraName(oraName);
        column.setPgName(pgName);
        column.setValueTemplate(valueTemplate);
        if (pNewValue)
            column.setOraNewValue(pValue.trim());
        else
            column.setOraOldValue(pValue.trim());
    }

    private static String inParentheses(String pText) {
        return pText.substring(pText.indexOf('(') + 1, pText.lastIndexOf(')'));
    }

    /** Splits the text at the separator found outside quotes and parentheses
     */
    private static ArrayList<String> split(String pText, String pSeparator) {
        final ArrayList<String> res = new ArrayList<>();
        int from = 0;
        for (int pos = indexOf(pText, pSeparator, 0); pos >= 0; pos = indexOf(pText, pSeparator, from)) {
            res.add(pText.substring(from, pos).trim());
            from = pos + pSeparator.length();
        }
        res.add(pText.substring(from).trim());
        return res;
    }

    /** Position of the word outside quotes and parentheses, ignoring case, or -1
     */
    private static int indexOf(String pText, String pWord, int pFrom) {
        boolean quoted = false;
        int depth = 0;
        for (int i = Math.max(pFrom, 0); i < pText.length(); i++) {
            final char c = pText.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (quoted) continue;
            else if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (depth == 0 && pText.regionMatches(true, i, pWord, 0, pWord.length())) return i;
        }
        return -1;
    }
}
