/*
 * Runs an Oracle LogMiner session over archived redo logs and tracks the scn from which the next
 * run resumes. start connects with retries, takes a lower-bound scn from the scn file or else from
 * the newest next_change# in v$archived_log, checks ARCHIVELOG mode, registers unlisted archived
 * logs at or above that scn, saves the highest next_change# back to the file and only then starts
 * dbms_logmnr. getContents hands this object to LogMinerQuery, which reads the file queue,
 * session, DML queue, config and content scn through the getters. start must run first, as it
 * creates the session the other calls use.
 */
package draverio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class LogMiner {
    private static final Logger LOGGER = Logger.getLogger(LogMiner.class.getName());
    /**
     * Reads the dictionary from the online catalog and leaves ROWIDs out of reconstructed
     * statements; start runs it only after addLogFiles has registered files.
     */
    private final static String START_LOGMINER_STATEMENT = 
            new StringBuilder("begin\n")
                            .append("  dbms_logmnr.start_logmnr(Options => \n")
                            .append("      dbms_logmnr.DICT_FROM_ONLINE_CATALOG + \n")
                            .append("      dbms_logmnr.NO_ROWID_IN_STMT);\n")
                            .append("end;")
                            .toString();

    private final String scnFileName;
    private OraSession oraSession = null;

    /**
     * Files registered in this run, handed to LogMinerQuery through getFiles.
     */
    private final Queue<LogMinerFile> logFiles = new ConcurrentLinkedQueue<LogMinerFile>();
    private LogMinerQuery query = null;
    private DmlQueue dmlQueue = null;
    
    private final Config cfg;

    /**
     * fileScn is the scn read at start and the lower bound for choosing logs; addLogFiles never
     * changes it.
     */
    private String fileScn = "";
    /**
     * Highest next_change# seen; this, not fileScn, is what writeScnFileData saves.
     */
    private String fileScnCurrent = "";
    /**
     * Seeded from fileScn when empty and replaced through setContentScn.
     */
    private String contentScn = "";
    
    public LogMiner(Config pJsonConfig, String pScnFileName, DmlQueue pDmlQueue) {
        super();
        
        // LOGGER is static, so this runs for every instance: records go only to Main's handler,
        // and that handler is added only when none exists, so a second instance does not duplicate
        // output.
        if (LOGGER.getUseParentHandlers()) {
            LOGGER.setUseParentHandlers(false);
        }

        if (LOGGER.getHandlers().length == 0) {
            LOGGER.addHandler(Main.getLoggerHandler().get());
        }
        LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());
        
        LOGGER.info(new StringBuilder("Creating LogMiner ...").toString());

        cfg = pJsonConfig;
        scnFileName = pScnFileName;
        dmlQueue = pDmlQueue;
    }

    /**
     * Returns 1 if new archive logfiles found in database system view "v$archived_log".
     * Otherwise returns 0.
     *
     * @return Retuns 1 if new archive logfiles found in database system view "v$archived_log".
     * Otherwise - returns 0
     */
    private int addLogFiles() {
        LOGGER.info("Adding new files to LogMiner ...");
        if (fileScn == null || fileScn.isEmpty()) {
            LOGGER.severe("No previous scn-value was found. Cannot add any logfiles to LogMiner.");
            return 0;
        }

        // Picks archived logs starting at or after fileScn that v$logmnr_logs does not yet list,
        // so repeated calls skip files already registered.
        ArrayList<HashMap<String, Object>> logFilesData = oraSession.executeQuery(
                                                        new StringBuilder("select sequence#, first_time, next_time, first_change#, next_change#, name filename\n")
                                                                .append("  from v$archived_log l\n")
                                                                .append(" where not exists (select 1 from v$logmnr_logs where filename = l.name)\n")
                                                                .append("   and first_change# >= ")
                                                                .append(fileScn)
                                                                .append("\n")
                                                                .append(" order by sequence#")
                                                                .toString()
                                                        );

        if (logFilesData.isEmpty()) {
            LOGGER.info(new StringBuilder("No new files to analyze.").toString());
            return 0;
        }

        for (HashMap<String, Object> logFileData : logFilesData) {
            LogMinerFile logFile = new LogMinerFile();
            // Keys are upper case, as Oracle names unquoted columns and aliases such as filename.
            logFile.add(this, logFileData.get("FILENAME").toString(), logFileData.get("FIRST_CHANGE#").toString(), logFileData.get("NEXT_CHANGE#").toString());
            logFiles.add(logFile);

            LOGGER.info(new StringBuilder("File in process = ").append(logFileData.get("FILENAME").toString()).toString());

            // Compared as numbers, since as text 999 would rank above 1000; with next_change# rows
            // 1000 and 1500, fileScnCurrent ends at 1500.
            if (fileScnCurrent.isEmpty() || (Long.parseLong(fileScnCurrent) < Long.parseLong(logFileData.get("NEXT_CHANGE#").toString()))) {
                fileScnCurrent = logFileData.get("NEXT_CHANGE#").toString();
            }
        }
        // Saved once after the loop, so a later run starts from the end of the newest file added
        // here.
        writeScnFileData();

        LOGGER.info("Adding new files to LogMiner is completed.");
        return 1;
    }

    /**
     * <p>
     * Reads the first line of the file with scn value from disk and fills the scn variables (fileScn and contentScn).
     * </p>
     * <p>
     * Note: Sync processes only the logfiles that have first_change# not less than this scn value.
     * </p>
     *
     * @param pScnFileName Filename for reading.
     */
    private void parseScnFileData(String pScnFileName) {
        LOGGER.info("Parsing scn-file data ...");
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(new File(pScnFileName)));

            // Only the first line is read; an empty file gives null, which checkScnValue treats as
            // missing.
            fileScn = br.readLine();
            if (fileScn != null && !fileScn.isEmpty()) {
                LOGGER.info(new StringBuilder("fileScn=").append(fileScn).toString());

                // Seeded only when empty, so a value set through setContentScn is kept.
                if (contentScn == null || contentScn.isEmpty()) {
                    contentScn = fileScn;
                }
            } else {
                LOGGER.warning("scn is empty.");
            }

        } catch (IOException e) {
            // A missing or unreadable file is only logged, leaving fileScn as before so
            // checkScnValue can fall back to the database.
            LOGGER.severe("Error occured while parsing scn-file data: " + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }

        LOGGER.info("Parsing scn-file data is completed.");
    }

    /**
     * Writes scn value to corresponding file on disk.
     */
    private void writeScnFileData(){
        LOGGER.info("Writing scn-file data ...");
        BufferedWriter bw = null;
        try {
            // FileWriter without append truncates the file, so it holds a single scn with no line
            // end, which readLine still returns.
            bw = new BufferedWriter(new FileWriter(scnFileName));
            bw.write(fileScnCurrent);
            LOGGER.info(new StringBuilder("fileScn=").append(fileScnCurrent).toString());
        } catch (IOException e) {
            // Errors are printed, not raised, so callers carry on with the in-memory value.
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }

        LOGGER.info("Writing scn-file data is completed.");
    }

    /**
     *  Checks, if there is open connection to Oracle DB.
     *
     * @return True - if connection opened. Otherwise - false
     */
    private boolean checkOracleConnection() {

        // Created once and reused; later calls only recheck the connection.
        if (oraSession == null) {
            oraSession = new OraSession( cfg.getOraDb(), cfg.getOraUser(), cfg.getOraPassword());
            LOGGER.info("Oracle Session created.");
        }
        if (oraSession == null) {
            LOGGER.info("No Oracle Session.");
            return false;
        }
        return  oraSession.checkConn();
    }

    /**
     * If no scn-value was read from the scn-file, takes the last next_change# from
     * v$archived_log and writes it to the scn-file.
     */
    private void checkScnValue() {
        if (fileScn == null || fileScn.isEmpty()) {
            LOGGER.info(new StringBuilder("Scn not found in scn-file. Trying to get last value from database (v$archived_log.next_change#)...")
                                .toString()
                        );

            if (oraSession.getConn() == null) {
                oraSession.openConn();

                LOGGER.info("Oracle Connection opened.");
            }
            else {
                LOGGER.info("Oracle Connection found.");
            }

            // Descending sequence puts the newest log first and the loop takes that row alone, so
            // only logs archived after it qualify in addLogFiles.
            ArrayList<HashMap<String, Object>> logFilesData = oraSession.executeQuery("select next_change# from v$archived_log order by sequence# desc");

            // fileScn stays empty here, so addLogFiles adds nothing and start returns 0.
            if (logFilesData.isEmpty()) {
                LOGGER.severe("Getting last value from database (v$archived_log.next_change#) failed.");
                return;
            }

            for (HashMap<String, Object> logFileData : logFilesData) {
                fileScnCurrent = logFileData.get("NEXT_CHANGE#").toString();
                fileScn = fileScnCurrent;
                writeScnFileData();
                break;
            }

            LOGGER.info("Getting last value from database (v$archived_log.next_change#) is successfully completed.");

        }
    }

    /**
     *  Starts Oracle LogMiner session
     *
     * @return 1 if logminer started. Otherwise - 0
     */
    public int start() {
        try {
            // Up to five attempts with a 30-second sleep after each failure, the last included, so
            // start can wait about two and a half minutes.
            for (int i=0; i < 5; i++) {
                if (checkOracleConnection()) {
                    break;
                } else {
                    LOGGER.warning(new StringBuilder("No oracle connection. Waiting for 30 seconds ...").toString());
                    Thread.sleep(30000);
                }
            }

            if (oraSession.getConn() == null) {
                LOGGER.severe(new StringBuilder("No oracle connection!!!").toString());
                return 0;
            }
        }
        catch (InterruptedException e) {
            LOGGER.severe(new StringBuilder("Error occured while starting logminer: ").append(e.getMessage()).toString());
            return 0;
        }

        // The scn file is read first; checkScnValue falls back to the database only if it gave
        // nothing.
        parseScnFileData(scnFileName);

        checkScnValue();

        ArrayList<HashMap<String, Object>> logModeData = oraSession.executeQuery("select log_mode from v$database");

        if (logModeData.isEmpty()) {
            LOGGER.severe("Found no information about log_mode of the database.");
            oraSession.closeConn();
            return 0;
        }

        // Only the first row is examined; any mode other than ARCHIVELOG stops start and closes
        // the connection.
        for (HashMap<String, Object> logMode : logModeData) {
            if (!logMode.get("LOG_MODE").toString().equals("ARCHIVELOG")) {
                LOGGER.warning("Oracle Archive Mode is OFF.");
                oraSession.closeConn();
                return 0;
            }
            LOGGER.info("Oracle Archive Mode is ON.");
            break;
        }

        // LogMiner starts only when new files were registered; otherwise start returns 0 and,
        // unlike the archive-mode failures, leaves the connection open.
        int filesStatus = addLogFiles();
        if (filesStatus > 0) {
            oraSession.execute(START_LOGMINER_STATEMENT);
            LOGGER.info(new StringBuilder("logminer started.").toString());
            return 1;
        }

        return 0;
    }

    /**
     * Returns Oracle session object.
     *
     * @return Oracle session object
     */
    public OraSession getOraSession() {
        return oraSession;
    }

    /**
     * Returns Data Manipulate queue object.
     *
     * @return Data Manipulate Language queue object.
     */
    public DmlQueue getDmlQueue() {
        return dmlQueue;
    }

    /**
     * Stops Oracle LogMiner session.
     */
    public void stop() {
        // Needs the session created by start; oraSession is null before that.
        oraSession.execute(
                            new StringBuilder("begin\n")
                                    .append("  dbms_logmnr.end_logmnr;\n")
                                    .append("end;")
                                    .toString()
                    );
        LOGGER.info("logminer stopped.");
    }

    public Config getConfig() {
        return cfg;
    }

    /**
     * Starts the processing of add queries to logminer
     * to get rows of Data Manipulate Language.
     */
    public void getContents() {
        // Each call builds a new LogMinerQuery on this object and replaces the previous one.
        query = new LogMinerQuery(this);
        query.execute();
    }

    /**
     * Returns LogMiner files` queue
     *
     * @return LogMiner files` queue
     */
    public Queue<LogMinerFile> getFiles() {
        return logFiles;
    }

    /**
     * Sets content scn value.
     *
     * @param scn Content scn value
     */
    public void setContentScn(String scn) {
        contentScn = scn;
    }

    /**
     * Returns content scn value.
     *
     * @return Content scn value
     */
    public String getContentScn() {
        return contentScn;
    }

    /**
     * The scn read at start or taken from the database, not the newer value saved by addLogFiles.
     */
    public String getFileScn() {
        return fileScn;
    }

}
