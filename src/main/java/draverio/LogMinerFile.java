/*
 * Registers one log file with an Oracle LogMiner session through a dbms_logmnr.add_logfile block,
 * and later takes it out again with remove_logfile. It keeps the file name and its first and next
 * change values for callers. add must run before remove, because remove reads the session and file
 * name that add stores.
 */
package draverio;

import java.util.logging.Logger;

public class LogMinerFile {

  private static final Logger LOGGER = Logger.getLogger(LogMinerFile.class.getName());

  private LogMiner logMiner;
  private String fileName;
  private String firstChange;
  private String nextChange;

  /**
   * Turns off parent handlers and attaches Main's handler only when none is present, so repeated
   * construction never stacks duplicate handlers on the shared static logger.
   */
  public LogMinerFile() {
    if (LOGGER.getUseParentHandlers()) {
      LOGGER.setUseParentHandlers(false);
    }
    if (LOGGER.getHandlers().length == 0) {
      LOGGER.addHandler(Main.getLoggerHandler().get());
    }
    LOGGER.setLevel(Main.getLoggerHandler().get()
        .getLevel());
  }

  /**
   * Fields are set before the call, so a later remove targets this file; a name like O'X reaches
   * PL/SQL as 'O''X'.
   */
  public void add(LogMiner pLogMiner, String pFileName, String pFirstChange, String pNextChange) {
    logMiner = pLogMiner;
    fileName = pFileName;
    firstChange = pFirstChange;
    nextChange = pNextChange;
    OraSession oraSession = logMiner.getOraSession();
    oraSession.execute(new StringBuilder("begin\n")
        .append("  dbms_logmnr.add_logfile('").append(escapeLiteral(fileName)).append("');\n")
        .append("end;")
        .toString());
  }

  /**
   * Throws NullPointerException if add was never called, since logMiner is still null.
   */
  public void remove() {
    OraSession oraSession = logMiner.getOraSession();
    LOGGER.info(new StringBuilder("Removing file from LogMiner.")
        .toString());
    oraSession.execute(new StringBuilder("begin\n")
        .append("  dbms_logmnr.remove_logfile('").append(escapeLiteral(fileName)).append("');\n")
        .append("end;")
        .toString());
  }

  public String getFileName() {
    return fileName;
  }

  public String getFirstChange() {
    return firstChange;
  }

  public String getNextChange() {
    return nextChange;
  }

  // Doubles single quotes so the value stays inside a PL/SQL string literal.
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

}
