/*
 * Holds one column of a queued DML row under its ora and pg names, with old and new values as SQL
 * literal text, a pg type and an optional value template. Setting an ora value also stores its pg
 * form, produced by DmlValuesConverter.convert. getStringValue splits a literal or function call
 * into its bare value, and getStringTemplate into a template with ? in its place plus an optional
 * ::type cast. applyValueTemplate puts a value back into such a template.
 */
package draverio;

public class DmlQueueTableColumn {

    private String oraName;
    
    private String oraNewValue;

    private String oraOldValue;
    
    private String pgName;

    private String pgNewValue;

    private String pgOldValue;
    
    private String valueTemplate;
    
    private String pgType;
    
    private DmlQueueTable table;
    
    /**
     * Every value, the template and the type start as null; pPgName may be null, as the
     * two-argument constructor passes.
     */
    public DmlQueueTableColumn(DmlQueueTable pTable, String pOraName, String pPgName) {
        super();
        
        oraNewValue = null;
        oraOldValue = null;
        
        pgNewValue = null;
        pgOldValue = null;
        
        valueTemplate = null;
        
        pgType = null;
        
        oraName = pOraName;
        pgName = pPgName;
        table = pTable;
    }
    
    public DmlQueueTableColumn(DmlQueueTable pTable, String pOraName) {
        this(pTable, pOraName, null);
    }
    
    public void setOraName(String name) {
        oraName = name;
    }
    
    public void setPgName(String name) {
        pgName = name;
    }
    
    /**
     * Also derives the pg value: HEXTORAW('4D4E42') becomes DECODE('4D4E42', 'HEX') and TO_DATE
     * becomes TO_TIMESTAMP with the same arguments. convert matches the value against patterns
     * directly, so it must not be null. A later setPgNewValue overrides the derived value.
     */
    public void setOraNewValue(String value) {
        oraNewValue = value;
        
        setPgNewValue(DmlValuesConverter.convert(oraNewValue));
    }
    
    public void setOraOldValue(String value) {
        oraOldValue = value;

        setPgOldValue(DmlValuesConverter.convert(oraOldValue));
    }
    
    public void setPgNewValue(String value) {
        pgNewValue = value;
    }

    public void setPgOldValue(String value) {
        pgOldValue = value;
    }
    
    public void setValueTemplate(String value) {
        valueTemplate = value;
    }
    
    public String getOraName() {
        return oraName;
    }
    
    public String getPgName() {
        return pgName;
    }
    
    public String getOraNewValue() {
        return oraNewValue;
    }
    
    public String getOraOldValue() {
        return oraOldValue;
    }
    
    public String getPgNewValue() {
        return pgNewValue;
    }
    
    public String getPgOldValue() {
        return pgOldValue;
    }
    
    public String getValueTemplate() {
        return valueTemplate;
    }

    /** The value as the column's value_template writes it, ? standing for the given value */
    public String applyValueTemplate(String pValue) {
        // With template DECODE(?, 'HEX')::bytea and value '4D4E42' the result is DECODE('4D4E42',
        // 'HEX')::bytea; every ? in the template is replaced.
        return valueTemplate == null ? pValue : valueTemplate.replace("?", pValue);
    }
    
    public DmlQueueTable getTable() {
        return table;
    }
    
    /**
     * null gives an empty string, NULL stays NULL, a recognised function call yields its first
     * quoted argument, and a quoted literal loses its outer quotes with doubled quotes collapsed,
     * so 'It''s' becomes It's. Anything else, such as an unquoted number, comes back as is.
     */
    public static String getStringValue(String columnValue) {
        if (columnValue == null)
            return "";
        if (columnValue.equals("NULL"))
            return columnValue;
        else if (DmlValuesConverter.isHexToRawFunctionCall(columnValue)) {
            return DmlValuesConverter.getHexToRawHexString(columnValue);
        } else if (DmlValuesConverter.isToDateFunctionCall(columnValue)) {
            return DmlValuesConverter.getToDateValueString(columnValue);
        } else if (DmlValuesConverter.isToTimestampFunctionCall(columnValue)) {
            return DmlValuesConverter.getToTimestampValueString(columnValue);
        } else if (DmlValuesConverter.isToTimestampTzFunctionCall(columnValue)) {
            return DmlValuesConverter.getToTimestampTzValueString(columnValue);
        } else if (DmlValuesConverter.isDecodeHexFunctionCall(columnValue)) {
            return DmlValuesConverter.getDecodeHexValueString(columnValue);
        } else if (columnValue.startsWith("'") && columnValue.endsWith("'")) {
            // A lone quote or the empty literal '' is returned unchanged, quotes included.
            if (columnValue.length() > 2)
                return (columnValue
                        .substring(1, columnValue.length() - 1)
                        .replace("''", "'"));
            else
                return columnValue;
        } 
        
        return columnValue;
    }
    
    /**
     * Counterpart of getStringValue: TO_DATE('2013-10-10 02:00:00', 'YYYY-MM-DD HH24:MI:SS') with
     * type timestamp becomes TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS')::timestamp. String.replace swaps
     * every occurrence of the quoted value, not only the first.
     */
    public static String getStringTemplate(String columnValue, String columnType) {
        StringBuilder res = new StringBuilder();
        if (columnValue == null)
            return "";
        if (columnValue.equals("NULL"))
            res.append("?");
        else if (DmlValuesConverter.isHexToRawFunctionCall(columnValue)) {
            res.append(
                    columnValue
                        .replace(
                                "'" + DmlValuesConverter.getHexToRawHexString(columnValue) + "'", 
                                "?"
                        )
                    );
        } else if (DmlValuesConverter.isToDateFunctionCall(columnValue)) {
            res.append(
                    columnValue
                        .replace(
                                "'" + DmlValuesConverter.getToDateValueString(columnValue) + "'", 
                                "?"
                        )
                    );
        } else if (DmlValuesConverter.isToTimestampFunctionCall(columnValue)) {
            res.append(
                    columnValue
                        .replace(
                                "'" + DmlValuesConverter.getToTimestampValueString(columnValue) + "'", 
                                "?"
                        )
                    );
        } else if (DmlValuesConverter.isToTimestampTzFunctionCall(columnValue)) {
            res.append(
                    columnValue
                        .replace(
                                "'" + DmlValuesConverter.getToTimestampTzValueString(columnValue) + "'", 
                                "?"
                        )
                    );
        } else if (DmlValuesConverter.isDecodeHexFunctionCall(columnValue)) {
            res.append(
                    columnValue
                        .replace(
                                "'" + DmlValuesConverter.getDecodeHexValueString(columnValue) + "'", 
                                "?"
                        )
                    );
        } else if (columnValue.startsWith("'") && columnValue.endsWith("'")) {
            // Values matching no branch add nothing, leaving only the cast or an empty string.
            res.append("?");
        }
        // The cast follows every branch, so NULL with type integer yields ?::integer.
        if (columnType != null) {
            res.append("::");
            res.append(columnType);
        }
        return res.toString();
    }
    
    /**
     * Calls equals on the argument, so unlike getStringValue it does not accept null.
     */
    public static boolean isNull(String columnValue) {
        return columnValue.equals("NULL");
    }

    public void setPgType(String pType) {
        pgType = pType;
    }
    
    public String getPgType() {
        return pgType;
    }
}
