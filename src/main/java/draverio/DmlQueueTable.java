/*
 * Describes one table as a list of columns with Oracle and Postgres names and turns the columns'
 * new and old values into Postgres insert, update or delete text. Columns with a null new value
 * are left out of insert and set lists, and columns with a null old value are left out of where
 * clauses. All three builders write into one shared StringBuilder that is reset at the start of
 * each call, so one instance must not build two statements at once.
 */
package draverio;

import java.util.ArrayList;

public class DmlQueueTable
{
    private String oraName;
    private String pgName;
    private ArrayList<DmlQueueTableColumn> columns = new ArrayList<>();
    private StringBuilder pgDml = new StringBuilder();

    public DmlQueueTable(String pOraName, String pPgName) {
        oraName = pOraName;
        pgName = pPgName;
    }
    public DmlQueueTable(String pOraName) {
            this(pOraName, null);
    }

    public void setOraName(String name) { oraName = name; }
    public void setPgName(String name) { pgName = name; }

    public String getOraName() { return oraName; }
    public String getPgName() { return pgName; }

    /**
     * Case-insensitive match returning the first hit or null; name must be non-null.
     */
    public DmlQueueTableColumn getColumnByOraName(String name) {
        for (DmlQueueTableColumn column : columns) {
            if (column.getOraName().toLowerCase().equals(name.toLowerCase())) return column;
        }
        return null;
    }
    public DmlQueueTableColumn getColumnByPgName(String name) {
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgName().toLowerCase().equals(name.toLowerCase())) return column;
        }
        return null;
    }
    /**
     * Ignores a name already present in any letter case, so adding ID after id leaves one column.
     */
    public void addColumn(String pOraName) {
        if (getColumnByOraName(pOraName) == null)
            columns.add(new DmlQueueTableColumn(this, pOraName));
    }
    public ArrayList<DmlQueueTableColumn> getColumns() {
        return columns;
    }

    /**
     * Example: columns a, b and c with new values 1, null and 3 and bind off give insert into T
     * (a, c)  values  (1, 3); since b is skipped and firstIteration puts commas only between
     * included columns. With bind on, each value first goes through getStringTemplate with the
     * column's Postgres type, then through applyValueTemplate.
     */
    public String makePgInsert(boolean pUseBindVariables) {
        pgDml.setLength(0);
        pgDml.append("insert into ");
        pgDml.append(getPgName());
        pgDml.append(" (");

        boolean firstIteration = true;
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgNewValue() != null) {
                if (!firstIteration) {
                    pgDml.append(", ");
                }
                pgDml.append(column.getPgName());
                if (firstIteration) firstIteration = false;
            }
        }

        pgDml.append(") ");
        pgDml.append(" values ");
        pgDml.append(" (");

        firstIteration = true;
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgNewValue() != null) {
                if (!firstIteration) {
                    pgDml.append(", ");
                }
                if (pUseBindVariables)
                    pgDml.append(column.applyValueTemplate(DmlQueueTableColumn.getStringTemplate(column.getPgNewValue(), column.getPgType())));
                else
                    pgDml.append(column.applyValueTemplate(column.getPgNewValue()));

                if (firstIteration) firstIteration = false;
            }
        }

        pgDml.append(");");

        return pgDml.toString();
    }

    /**
     * The set list comes from new values and the where clause from old values joined with and; a
     * with new x and old 1 plus b with only old 2 give update T set a = x where a = 1 and b = 2;.
     */
    public String makePgUpdate(boolean pUseBindVariables) {

        pgDml.setLength(0);
        pgDml.append("update ");
        pgDml.append(getPgName());
        pgDml.append(" set ");

        boolean firstIteration = true;
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgNewValue() != null) {
                if (!firstIteration) {
                    pgDml.append(", ");
                }
                pgDml.append(column.getPgName());
                pgDml.append(" = ");
                if (pUseBindVariables)
                    pgDml.append(column.applyValueTemplate(DmlQueueTableColumn.getStringTemplate(column.getPgNewValue(), column.getPgType())));
                else
                    pgDml.append(column.applyValueTemplate(column.getPgNewValue()));

                if (firstIteration) firstIteration = false;
            }
        }

        pgDml.append(" where ");

        firstIteration = true;
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgOldValue() != null) {
                if (!firstIteration) pgDml.append(" ").append("and ");
                pgDml.append(column.getPgName());
                pgDml.append(" = ");
                if (pUseBindVariables)
                    pgDml.append(column.applyValueTemplate(DmlQueueTableColumn.getStringTemplate(column.getPgOldValue(), column.getPgType())));
                else
                    pgDml.append(column.applyValueTemplate(column.getPgOldValue()));

                if (firstIteration) firstIteration = false;
            }
        }

        pgDml.append(";");

        return pgDml.toString();
    }

    /**
     * Matches rows on every column that has an old value, joined with and, the same way as the
     * update's where clause.
     */
    public String makePgDelete(boolean pUseBindVariables) {

        pgDml.setLength(0);
        pgDml.append("delete from ");
        pgDml.append(getPgName());
        pgDml.append(" where ");

        boolean firstIteration = true;
        for (DmlQueueTableColumn column : columns) {
            if (column.getPgOldValue() != null) {
                if (!firstIteration) pgDml.append(" ").append("and ");
                pgDml.append(column.getPgName());
                pgDml.append(" = ");
                if (pUseBindVariables)
                    pgDml.append(column.applyValueTemplate(DmlQueueTableColumn.getStringTemplate(column.getPgOldValue(), column.getPgType())));
                else
                    pgDml.append(column.applyValueTemplate(column.getPgOldValue()));

                if (firstIteration) firstIteration = false;
            }
        }

        pgDml.append(";");

        return pgDml.toString();
    }

}
