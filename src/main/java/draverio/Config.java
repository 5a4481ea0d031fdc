/*
 * Loads the replication settings from a JSON file through Gson: global Oracle connection keys,
 * which are required, optional global Postgres keys, and a work array whose entries become
 * Individual objects in file order. Each entry uses its own connection keys where present and
 * falls back to the globals otherwise, and may carry a fields array that becomes IndividualFld
 * mappings. The constructor routes its logger to the handler from Main, so that handler must exist
 * before a Config is built. getLogLevel parses the file on its own and can run before any Config
 * exists.
 */
package draverio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.Arrays;
import java.util.logging.Logger;

public class Config {

    private final static Logger LOGGER = Logger.getLogger(Config.class.getName());

    private static final String ORADB           = "oradb";
    private static final String ORAUSERNAME     = "orausername";
    private static final String ORAPASSWORD     = "orapassword";
    private static final String PGDB            = "pgdb";
    private static final String PGUSERNAME      = "pgusername";
    private static final String PGPASSWORD      = "pgpassword";
    private static final String LOGLEVEL        = "loglevel";
    private static final String WORK            = "work";
    private static final String SCHEMA          = "schema";
    private static final String TABLE           = "table";
    private static final String TARGET_SCHEMA   = "target_schema";
    private static final String TARGET_TABLE    = "target_table";
    private static final String FIELDS         = "fields";
    private static final String SOURCE_FIELD    = "source";
    private static final String TARGET_FIELD    = "target";
    private static final String FIELD_VALUE_TEMPLATE = "value_template";

    private String goradb;
    private String gorausername;
    private String gorapassword;
    private String gpgdb;
    private String gpgusername;
    private String gpgpassword;

    private Individual[] indcfgs;

    /**
     * One field mapping of a work entry; source is always set, while target and valueTemplate stay
     * null unless the entry names them.
     */
    class IndividualFld {
        private String source;
        private String target;
        private String valueTemplate;

        public String getSourceField() { return source; }
        public String getTargetField() { return target; }
        public String getFieldValueTemplate() { return valueTemplate; }
    }

    /**
     * Settings for one work entry: connection values resolved against the globals, the source
     * schema and table, and target names that stay null when absent.
     */
    class Individual {
        private String oradb;
        private String orausername;
        private String orapassword;
        private String pgdb;
        private String pgusername;
        private String pgpassword;
        private String schema;
        private String table;
        private String targetSchema = null;
        private String targetTable = null;

        public String getOraDb() { return oradb; }
        public String getOraUser() { return orausername; }
        public String getOraPassword() { return orapassword; }
        public String getPgDb() { return pgdb; }
        public String getPgUser() { return pgusername; }
        public String getPgPassword() { return pgpassword; }
        public String getSchema() { return schema; }
        public String getTargetSchema() { return targetSchema; }
        public String getTable() { return table; }
        public String getTargetTable() { return targetTable; }

        private IndividualFld[] fields = null;
        /**
         * Only allocates count empty slots, which the constructor fills by index; when an entry
         * has no fields key this is never called and getFields returns null rather than an empty
         * array.
         */
        public void addFields(int count) {
            fields = new IndividualFld[count];
        }
        public IndividualFld[] getFields() {
            return fields;
        }
    }

    public Individual[] getIndcfgs() {
        return indcfgs;
    }

    public Config(String configFile) throws Exception {

        // The logger is static and shared, so Main's handler is attached only when none is
        // attached yet, and building a second Config does not duplicate output; the level follows
        // that handler's level.
        if (LOGGER.getUseParentHandlers()) LOGGER.setUseParentHandlers(false);
        if (LOGGER.getHandlers().length == 0) LOGGER.addHandler(Main.getLoggerHandler().get());
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

        // The root must be a JSON object; the cast fails for an array or scalar root.
        JsonObject json = (JsonObject )new JsonParser().parse(new FileReader(configFile));
        // Only the three Oracle keys are checked; missing Postgres keys leave their globals null.
        if (!json.has(ORADB) || !json.has(ORAUSERNAME) || !json.has(ORAPASSWORD)) {
            throw new Exception("Must provide \"outfile\", \""+ORADB+"\", \""+ORAUSERNAME+"\", \""+ORAPASSWORD+"\" parameters in your config file");
        }
        goradb = json.getAsJsonPrimitive(ORADB).getAsString();
        gorausername = json.getAsJsonPrimitive(ORAUSERNAME).getAsString();
        gorapassword = json.getAsJsonPrimitive(ORAPASSWORD).getAsString();
        if (json.has(PGDB)) gpgdb = json.getAsJsonPrimitive(PGDB).getAsString();
        if (json.has(PGUSERNAME)) gpgusername = json.getAsJsonPrimitive(PGUSERNAME).getAsString();
        if (json.has(PGPASSWORD)) gpgpassword = json.getAsJsonPrimitive(PGPASSWORD).getAsString();

        int indcfgIndex = 0;
        // The work key is read without a has() check, so the file must contain it; the array is
        // sized to it and indcfgIndex fills it in file order.
        JsonArray works = json.getAsJsonArray(WORK);
        indcfgs = new Individual[works.size()];

        for (JsonElement me : works)
        {
            // Logged at CONFIG level only once the entry is stored, so an exception while reading
            // an entry leaves no OK line for it.
            StringBuilder checkString =  new StringBuilder();

            JsonObject work = me.getAsJsonObject();

            Individual ind = new Individual();

            // schema and table are required in every entry, unlike the optional target names.
            ind.schema = work.getAsJsonPrimitive(SCHEMA).getAsString();
            ind.table = work.getAsJsonPrimitive(TABLE).getAsString();
            if (work.has(TARGET_SCHEMA)) ind.targetSchema = work.getAsJsonPrimitive(TARGET_SCHEMA).getAsString();
            if (work.has(TARGET_TABLE)) ind.targetTable = work.getAsJsonPrimitive(TARGET_TABLE).getAsString();

            checkString
            .append("Check work config for ")
            .append(ind.schema).append(".").append(ind.table)
            .append("...");

            // Per-entry keys win over the globals: an entry with its own pgdb uses it, one without
            // gets the global value, which is null when the file has no global pgdb.
            ind.oradb = work.has(ORADB) ? work.getAsJsonPrimitive(ORADB).getAsString() : goradb;
            ind.orausername = work.has(ORAUSERNAME) ? work.getAsJsonPrimitive(ORAUSERNAME).getAsString() : gorausername;
            ind.orapassword = work.has(ORAPASSWORD) ? work.getAsJsonPrimitive(ORAPASSWORD).getAsString() : gorapassword;
            ind.pgdb = work.has(PGDB) ? work.getAsJsonPrimitive(PGDB).getAsString() : gpgdb;
            ind.pgusername = work.has(PGUSERNAME) ? work.getAsJsonPrimitive(PGUSERNAME).getAsString() : gpgusername;
            ind.pgpassword = work.has(PGPASSWORD) ? work.getAsJsonPrimitive(PGPASSWORD).getAsString() : gpgpassword;

            if (work.has(FIELDS)) {
                int fieldIndex = 0;
                JsonArray fields = work.getAsJsonArray(FIELDS);
                ind.addFields(fields.size());
                for (JsonElement fld : fields) {
                    StringBuilder checkFldString = new StringBuilder();

                    JsonObject field = fld.getAsJsonObject();

                    IndividualFld indFld = new IndividualFld();

                    indFld.source = field.getAsJsonPrimitive(SOURCE_FIELD).getAsString();
                    if (field.has(TARGET_FIELD)) indFld.target = field.getAsJsonPrimitive(TARGET_FIELD).getAsString();
                    if (field.has(FIELD_VALUE_TEMPLATE)) indFld.valueTemplate = field.getAsJsonPrimitive(FIELD_VALUE_TEMPLATE).getAsString();

                    checkFldString
                    .append("Check fiels config for ")
                    .append(ind.schema).append(".").append(ind.table).append(".").append(indFld.source)
                    .append("...");

                    // fieldIndex walks the array sized by addFields, so each field lands in the
                    // slot matching its position in the JSON array.
                    ind.fields[fieldIndex++] = indFld;

                    checkFldString.append("OK.");
                    LOGGER.config(checkFldString.toString());

                }//for fields
            }//if fields
            indcfgs[indcfgIndex++] = ind;

            checkString.append("OK.");
            LOGGER.config(checkString.toString());

        }//for works
    }

    public String getOraDb() { return goradb; }
    public String getOraUser() { return gorausername; }
    public String getOraPassword() { return gorapassword; }

    public String getPgDb() { return gpgdb; }
    public String getPgUser() { return gpgusername; }
    public String getPgPassword() { return gpgpassword; }

    /**
     * Falls back to info when the key is missing or its value is not one of the five accepted
     * names; debug or fine both give info, while config passes through unchanged.
     */
    public static String getLogLevel(String configFile) throws Exception {
        String res = "info";
        JsonObject json = (JsonObject)new JsonParser().parse(new FileReader(configFile));
        if (json.has(LOGLEVEL)) {
            res = json.getAsJsonPrimitive(LOGLEVEL).getAsString();
            if (!Arrays.asList("severe", "warning", "info", "config", "finest").contains(res))
                res = "info";
        }
        return res;
    }

}
