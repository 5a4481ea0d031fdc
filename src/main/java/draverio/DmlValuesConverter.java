package draverio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises Oracle literal forms in SQL value text, extracts their literals, and rewrites some of
 * them into PostgreSQL forms.
 */
public class DmlValuesConverter {    
    /*SQL*--------------------------------------------------------------------------
    -- table columns types usual values
    --   HEXTORAW('4D4E42') as bytea
    --   
    -----------------------------------------------------------------------------*/
    
    public final static String EMPTY_BLOB_FUNCTION = "EMPTY_BLOB()";
    public final static String EMPTY_CLOB_FUNCTION = "EMPTY_CLOB()";
    
    
    /**
     * The HEXTORAW and DECODE forms are matched as exact, case-sensitive prefixes and suffixes.
     * The TO_ patterns below ignore case instead.
     */
    public final static String HEXTORAW_FUNCTION_START = "HEXTORAW('";
    public final static String HEXTORAW_FUNCTION_END = "')";
    
    public final static String DECODEHEX_FUNCTION_START = "DECODE('";
    public final static String DECODEHEX_FUNCTION_END = "', 'HEX')";
    
    
    /**
     * matches() requires the whole string to fit. Group 1 is the value, group 2 is the format, and
     * any number of spaces may follow the comma. "TO_TIMESTAMP\\(" cannot match a TO_TIMESTAMP_TZ
     * call, because an opening bracket must follow directly.
     */
    private static final Pattern TO_TIMESTAMP = Pattern.compile("TO_TIMESTAMP\\('(.*)',[ ]*'(.*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TO_TIMESTAMP_TZ = Pattern.compile("TO_TIMESTAMP_TZ\\('(.*)',[ ]*'(.*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TO_DATE = Pattern.compile("TO_DATE\\('(.*)',[ ]*'(.*)'\\)", Pattern.CASE_INSENSITIVE);
    
    /**
     * The function determines whether given value is a HEXTORAW function call or not.
     * 
     * @param value  string to test
     * @return true - if value is a HEXTORAW function call. Otherwise - false
     */
    public static boolean isHexToRawFunctionCall(String value) {
        // A null value is never a call.
        if  ((value != null) 
                && value.startsWith(HEXTORAW_FUNCTION_START)
                && value.endsWith(HEXTORAW_FUNCTION_END)
                ) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a hexadecimal string without HEXTORAW function.
     * @param hexToRawValue  String with HEXTORAW function
     * @return hexadecimal string without HEXTORAW function
     */
    public static String getHexToRawHexString(String hexToRawValue) {
        if (isHexToRawFunctionCall(hexToRawValue)) {
            // For example, "HEXTORAW('4D4E42')" is cut from index 10 to length minus 2, giving
            // "4D4E42".
            return (hexToRawValue.substring(
                        HEXTORAW_FUNCTION_START.length(),
                        hexToRawValue.length() - HEXTORAW_FUNCTION_END.length()
                    ));
        } else {
            return hexToRawValue;
        }
    }
    
    /**
     * The function determines whether given value is a TO_DATE function call or not.
     * 
     * @param value  string to test
     * @return true - if given value is a TO_DATE function call. Otherwise - false
     */
    public static boolean isToDateFunctionCall(String value) {
        return (value != null)
                && TO_DATE.matcher(value).matches();
    }
    
    /**
     * <p>
     * Returns a date string without TO_DATE function.
     * </p>
     * 
     * @param value  String with TO_DATE function
     * @return date string without TO_DATE function
     */
    public static String getToDateValueString(String value) {
        // Unlike isToDateFunctionCall, this has no null check, so the value must be non-null. Only
        // the value is returned and the format is dropped. Text that does not match is returned
        // unchanged.
        Matcher dataMatcher = TO_DATE.matcher(value);
        if (dataMatcher.matches()) {
            return dataMatcher.group(1);
        } else {
            return value;
        }
    }
    
    /**
     * The function determines whether given value is a TO_TIMESTAMP function call or not.
     * 
     * @param value  string to test
     * @return true - if given value is a TO_TIMESTAMP function call. Otherwise - false
     */
    public static boolean isToTimestampFunctionCall(String value) {
        return (value != null)
                && TO_TIMESTAMP.matcher(value).matches();
    }
    
    /**
     * <p>
     * Returns a timestamp string without TO_TIMESTAMP function.
     * </p>
     * 
     * @param value  String with TO_TIMESTAMP function
     * @return timestamp string without TO_TIMESTAMP function
     */
    public static String getToTimestampValueString(String value) {
        Matcher dataMatcher = TO_TIMESTAMP.matcher(value);
        if (dataMatcher.matches()) {
            return dataMatcher.group(1);
        } else {
            return value;
        }
    }
    
    /**
     * The function determines whether given value is a TO_TIMESTAMP_TZ function call or not.
     * 
     * @param value  string to test
     * @return true - if given value is a TO_TIMESTAMP_TZ function call. Otherwise - false
     */
    public static boolean isToTimestampTzFunctionCall(String value) {
        return (value != null)
                && TO_TIMESTAMP_TZ.matcher(value).matches();
    }
    
    /**
     * <p>
     * Returns a timestamp tz string without TO_TIMESTAMP_TZ function.
     * </p>
     * 
     * @param value  String with TO_TIMESTAMP_TZ function
     * @return timestamp string without TO_TIMESTAMP_TZ function
     */
    public static String getToTimestampTzValueString(String value) {
        Matcher dataMatcher = TO_TIMESTAMP_TZ.matcher(value);
        if (dataMatcher.matches()) {
            return dataMatcher.group(1);
        } else {
            return value;
        }
    }
    
    /**
     * The function determines whether given value is a DECODE function call or not.
     * 
     * @param value  string to test
     * @return true - if given value is a DECODE function call. Otherwise - false
     */
    public static boolean isDecodeHexFunctionCall(String value) {
        if  ((value != null) 
                && value.startsWith(DECODEHEX_FUNCTION_START)
                && value.endsWith(DECODEHEX_FUNCTION_END)
                ) {
            return true;
        }
        return false;
    }
    
    /**
     * <p>
     * Returns a hexadecimal string without DECODE function.
     * </p>
     * 
     * @param value  String with DECODE function
     * @return hexadecimal string without DECODE
     */
    public static String getDecodeHexValueString(String value) {
        if (isDecodeHexFunctionCall(value)) {
            // For example, "DECODE('4D', 'HEX')" is cut from index 8 to length minus 9, giving
            // "4D".
            return (value.substring(
                        DECODEHEX_FUNCTION_START.length(), 
                        value.length() - DECODEHEX_FUNCTION_END.length()
                    ));
        } else {
            return value;
        }
    }
    
    /**
     * Returns a PostgreSQL`s function string for Oracle analogs.
     * <ul>
     *  <li>TO_TIMESTAMP('2013-10-10 02:00:00', 'YYYY-MM-DD HH24:MI:SS') if Oracle string is TO_DATE('2013-10-10 02:00:00', 'YYYY-MM-DD HH24:MI:SS')
     *  <li>''  if Oracle string is EMPTY_CLOB()
     *  <li>''  if Oracle string is EMPTY_BLOB()
     *  <li>DECODE('4D4E4230', 'HEX')  if Oracle string is HEXTORAW('4D4E4230') for example
     *  <li>given string in other cases
     * </ul>
     * 
     * @param value String with Oracle function
     * @return PostgreSQL`s function string for Oracle analog
     */
    public static String convert(String value) {
        // The value must not be null. TO_DATE is checked first and rewritten. TO_TIMESTAMP and
        // TO_TIMESTAMP_TZ calls pass through unchanged, EMPTY_CLOB() and EMPTY_BLOB() become an
        // empty literal, and HEXTORAW becomes DECODE.
        StringBuilder res = new StringBuilder();
        
        Matcher dataMatcher = TO_DATE.matcher(value);
        if (dataMatcher.matches()) {
            // For example, "to_date('2013-10-10',  'YYYY-MM-DD')" becomes
            // "TO_TIMESTAMP('2013-10-10', 'YYYY-MM-DD')". Matching ignores case, the output name
            // is upper case, and exactly one space follows the comma.
            res.append("TO_TIMESTAMP('");
            res.append(dataMatcher.group(1));
            res.append("', '");
            res.append(dataMatcher.group(2));
            res.append("')");
            return res.toString();
        } 

        dataMatcher = TO_TIMESTAMP.matcher(value);
        if (dataMatcher.matches()) {
            return value;
        } 

        dataMatcher = TO_TIMESTAMP_TZ.matcher(value);
        if (dataMatcher.matches()) {
            return value;
        } 

        // Only the exact upper-case text matches, and the result is an empty SQL string literal.
        if (value.equals(EMPTY_CLOB_FUNCTION)) 
            return "''";

        if (value.equals(EMPTY_BLOB_FUNCTION)) 
            return "''";

        if (isHexToRawFunctionCall(value)) {
            // The output uses the same prefix and suffix as DECODEHEX_FUNCTION_START and
            // DECODEHEX_FUNCTION_END, so converted values are recognised by
            // isDecodeHexFunctionCall.
            res.append("DECODE('");
            res.append(getHexToRawHexString(value));
            res.append("', 'HEX')");
            return res.toString();
        } 
        
        return value;
    }
}
