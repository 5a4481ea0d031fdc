/*
 * Keeps one PostgreSQL connection in manual-commit mode and applies a transaction's insert, update
 * and delete elements to it. doDmlOperation always holds the newest element back in
 * lastQueueElement and applies the previous one only when the next element, a commit or a rollback
 * arrives. Consecutive elements with an equal SQL template go into one JDBC batch bound from their
 * column values, and any other element runs alone as its full SQL text. The single ps field is
 * shared by execute, executeQuery and the batch code, so those two must not run while a batch is
 * pending. openXID must come before DML, and commit or rollback ends the transaction.
 */
package draverio;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.jdbc.PgConnection;

public class PgSession {
	private static final Logger LOGGER = Logger.getLogger(PgSession.class.getName());
	/**
	 * Rows added to one batch statement before it is sent; the counter is not reset at each send,
	 * so with 2500 equal-template elements sends happen at rows 1000 and 2000 and the rest go out
	 * at the template change or commit.
	 */
	public static final int BATCH_SIZE = 1000;
	
	private final String pgDb;
	private final String pgUser;
	private final String pgPwd;
	
	/**
	 * Null until openConn succeeds and again after a successful closeConn; checkConn reopens it.
	 */
	private PgConnection conn;
	/**
	 * Reassigned by execute, executeQuery, the metadata lookup and batch preparation alike.
	 */
	private PreparedStatement ps = null;
	private ResultSet rs = null;
	private ResultSetMetaData rsmd = null;

	/**
	 * Set by openXID and cleared by commit or rollback; DML is applied only while it is true.
	 */
	private boolean xIDOpened = false;
	/**
	 * Reused buffer, so getLastXID returns an empty string, not null, before the first setLastXID.
	 */
	private StringBuilder lastXID = new StringBuilder();

	/**
	 * Element received but not yet applied; it is bound or executed on the next DML call or
	 * commit, or dropped by rollback.
	 */
	private DmlQueue.DmlQueueElement lastQueueElement = null;
	/**
	 * Rows added to the current batch since it was prepared; zero means the held element will run
	 * alone.
	 */
	private int batchCount = 0;
	
	/**
	 * Configures the shared class logger (Main's handler added only if none exists yet, parent
	 * handlers off, level copied), then connects, so construction can block for about 50 seconds
	 * when the server is unreachable.
	 */
	public PgSession(final String pDatabase, final String pUser, final String pPassword) {
		//Настройка логгера
		if (LOGGER.getUseParentHandlers()) { LOGGER.setUseParentHandlers(false); }
		if (LOGGER.getHandlers().length == 0) {
			LOGGER.addHandler(Main.getLoggerHandler().get());
		}
		LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

		this.pgDb = pDatabase;
		this.pgUser = pUser;
		this.pgPwd = pPassword;
		this.conn = null;
		checkConn();
	}//constructor

	public void openConn() {
		final Properties props = new Properties();
		props.setProperty("user", this.pgUser);
		props.setProperty("password", this.pgPwd);

		try {
			// pgDb is appended right after the URL scheme, so it must hold the host, optional port
			// and database path; prepareThreshold=0 tells the PostgreSQL driver not to switch to
			// server-side prepared statements.
			this.conn = (PgConnection) DriverManager.getConnection("jdbc:postgresql://"+this.pgDb+"?prepareThreshold=0", props);
	        // Auto-commit is off so every DML stays in the open transaction until
	        // doCommitOperation or doRollbackOperation.
	        this.conn.setAutoCommit(false);
	        // Runs through execute, so a failure here is only logged and does not abort opening;
	        // false makes the setting apply to the session rather than only the current
	        // transaction.
	        execute("select set_config('tcp_keepalives_idle','600',false)");
		} catch (SQLException ex) {
			// On failure conn keeps its previous value, and the finest message below is still
			// logged.
			LOGGER.severe("Error occured while openning Postgres Connection: " + ex.getMessage());
		}
		LOGGER.finest("Postgres Connection opened.");
	}//openConn
	
	public boolean checkConn() {
		try {
			// Up to five attempts with a 10 second pause after each failed one, including the
			// fifth, so a dead server costs about 50 seconds before false is returned.
			for (int i = 0; i < 5; i++) {
				// A timeout of 0 makes isValid wait without a time limit.
				if (getConn() == null || !getConn().isValid(0)) {
					openConn();
				}
				if (getConn() != null && getConn().isValid(0)) {
					break;
				} else {
					LOGGER.warning("No Postgres Connection. Waiting for 10 seconds ...");
				}
				Thread.sleep(10000);
			}
			if (getConn() != null && getConn().isValid(0)) {
				return true;
			} else {
				LOGGER.severe("No Postgres Connection.");
				return false;
			}
		} catch (SQLException ex) {
			LOGGER.severe("SQLException Error occured while checking Postgres Connection: " + ex.getMessage());
			return false;
		} catch (InterruptedException ex) {
			LOGGER.severe("InterruptedException Error occured while checking Postgres Connection: " + ex.getMessage());
			return false;
		}
	}//checkConn
	
	public void closeConn() {
		try {
			// conn becomes null only when close succeeds; after a failed close checkConn tests the
			// old object and replaces it if invalid.
			this.conn.close();
			this.conn = null;
		} catch (SQLException ex) {
			LOGGER.severe("Error occured while closing Postgres Connection: " + ex.getMessage());
		}
		LOGGER.finest("Postgres Connection closed.");
	}//closeConn
	
	public PgConnection getConn() {
		return this.conn;
	}//getConn
	
	/**
	 * Runs a statement without checking the connection first, discards any result and returns 1 on
	 * success, 0 on failure.
	 */
	public int execute(final String pStatement) {
		try {
			LOGGER.finest("Executing statement:\n" + pStatement);
			this.ps = this.conn.prepareStatement(pStatement);
			this.ps.execute();
			return 1;
		} catch (SQLException ex) {
			// At FINEST the statement was already logged before running, so it is repeated only at
			// coarser levels.
			if (LOGGER.getLevel() != Level.FINEST) {
				LOGGER.severe("Executing statement:\n" + pStatement);
			}
			LOGGER.severe("Error occured: " + ex.getMessage());
			return 0;
		} finally {
			try {
				if (this.ps != null) this.ps.close();
			} catch (SQLException ex) {
				LOGGER.severe("Error occured while closing prepaired statement: " + ex.getMessage());
				// A return inside finally replaces the value of the try or catch block, so a
				// failed close yields 0 even after a successful execute.
				return 0;
			}
		}
	}//execute
	
	/**
	 * Returns every row as a map from column name to value, an empty list for no rows, or null
	 * when the connection cannot be restored, the query fails or closing the cursor fails.
	 */
	public ArrayList<HashMap<String, Object>> executeQuery(final String pStatement) {
		final ArrayList<HashMap<String, Object>> res = new ArrayList<>();
		// Local metadata shadowing the field; it is read on the first row only, as every row
		// shares the same columns.
		ResultSetMetaData rsmd = null;

		if (checkConn()) {
			try {
				LOGGER.finest("Executing statement:\n" + pStatement);
				this.ps = this.conn.prepareStatement(pStatement);
				this.rs = this.ps.executeQuery();

				LOGGER.finest("Getting select results.");

				String colName;
				Object colValue;
				while (this.rs.next()) {
					if (rsmd == null) { rsmd = this.rs.getMetaData(); }
					final HashMap<String, Object> hm = new HashMap<>();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						colName = rsmd.getColumnName(i);
						// Picks a getter by JDBC type; DECIMAL and FLOAT come back as Float while
						// NUMERIC keeps a BigDecimal, and unlisted types fall back to their string
						// form.
						switch(rsmd.getColumnType(i)){
							case java.sql.Types.BIGINT:   colValue = this.rs.getLong(i); break;
							case java.sql.Types.BLOB:     colValue = this.rs.getBlob(i); break;
							case java.sql.Types.BOOLEAN:  colValue = this.rs.getBoolean(i); break;
							case java.sql.Types.CHAR:     colValue = this.rs.getString(i); break;
							case java.sql.Types.CLOB:     colValue = this.rs.getClob(i); break;
							case java.sql.Types.DATE:     colValue = this.rs.getDate(i); break;
							case java.sql.Types.DECIMAL:  colValue = this.rs.getFloat(i); break;
							case java.sql.Types.DOUBLE:   colValue = this.rs.getDouble(i); break;
							case java.sql.Types.FLOAT:    colValue = this.rs.getFloat(i); break;
							case java.sql.Types.INTEGER:  colValue = this.rs.getInt(i); break;
							case java.sql.Types.NUMERIC:  colValue = this.rs.getBigDecimal(i); break;
							case java.sql.Types.ROWID:    colValue = this.rs.getRowId(i); break;

							case java.sql.Types.SMALLINT: colValue = this.rs.getShort(i); break;
							case java.sql.Types.TIME:     colValue = this.rs.getTime(i); break;
							case java.sql.Types.TIMESTAMP:colValue = this.rs.getTimestamp(i); break;
							case java.sql.Types.TIME_WITH_TIMEZONE:      colValue = this.rs.getTime(i); break;
							case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: colValue = this.rs.getTimestamp(i); break;
							case java.sql.Types.VARCHAR:  colValue = this.rs.getString(i); break;
							case java.sql.Types.BINARY:   colValue = this.rs.getBytes(i); break;

							default:      colValue = this.rs.getString(i); break;
						}
						// Primitive getters return 0 or false for SQL NULL, so wasNull turns those
						// into a real null in the map.
						if (this.rs.wasNull()) colValue = null;
						// Columns sharing a name overwrite each other, the later one winning.
						hm.put(colName, colValue);
					}//for
					res.add(hm);
				}//while
			} catch (SQLException ex) {
				LOGGER.severe("Error occured: " + ex.getMessage());
				LOGGER.severe("Statement: " + pStatement);
				return null;
			} finally {
				try {
					if (this.rs != null) this.rs.close();
					if (this.ps != null) this.ps.close();
				} catch (SQLException ex) {
					LOGGER.severe("Error occured while closing cursor: " + ex.getMessage());
					return null;
				}
			}
		} else {
			return null;
		}
		
		return res;
	}//executeQuery
	
	public void openXID() {
		this.xIDOpened = true;
	}//openXID
	
	public void closeXID() {
		this.xIDOpened = false;
	}//closeXID
	
	public boolean isXIDOpened() {
		return this.xIDOpened;
	}//isXIDOpened
	
	public void setLastXID(final String pXID) {
		this.lastXID.setLength(0);
		this.lastXID.append(pXID);
	}//setLastXID
	
	public String getLastXID() {
		return this.lastXID.toString();
	}//getLastXID

	/**
	 * Applies the element held from the previous call and stores the new one. Trace with A1, A2,
	 * A3 sharing a template, then B1: A1 is only stored; A2 prepares the batch and adds A1 (count
	 * 1); A3 adds A2 (count 2); B1 adds A3, sends the batch and resets the count; B1 itself runs
	 * later as plain SQL at commit or at the next differing element.
	 */
	public void doDmlOperation(final DmlQueue.DmlQueueElement pDmlQueueElem) {
		if (isXIDOpened()) {
			LOGGER.finest("pgSession.XID=" + this.lastXID + " found and ready to execute DML.");
			if (this.lastQueueElement != null) {
				if (this.lastQueueElement.getPgSqlTemplate().equals(pDmlQueueElem.getPgSqlTemplate())) {
					// The batch statement is prepared only when a new run of equal templates
					// starts; later rows reuse it.
					if (this.batchCount == 0) {
						//Подготовка к созданию пакетов
						try {
							if (this.ps != null && !this.ps.isClosed()) this.ps.close();
							// getDmlOperationStatement first records column type names on the
							// table and then returns the template with placeholders.
							this.ps = this.conn.prepareStatement(getDmlOperationStatement(this.lastQueueElement, true));
						} catch (SQLException ex) {
							LOGGER.severe("Error occured while preparing statement for batch: " + ex.getMessage());
						}
					}
					
					//Добавление пакета
					addBatchVariablesForStmt();
					
					//Выполнение пакета, если размер превысил лимит по размеру партии
					try {
						// Counts the row just added and sends the batch at every multiple of
						// BATCH_SIZE; the statement stays open for further rows.
						if (++this.batchCount % PgSession.BATCH_SIZE == 0) this.ps.executeBatch();
					} catch (SQLException ex) {
						LOGGER.severe("Error occured while batching: " + ex.getMessage());
					}
				} else {
					//Если стейтмент на проверку не такой же, как на добавление в партию, значит надо прогнать пачки и обнулить счетчик
					if (this.batchCount > 0) {
						//Добавление пакета
						addBatchVariablesForStmt();

						//Выполнение пакета
						try {
							// The held element was the last of its run, so it was added before
							// sending; the count then resets so the next equal pair prepares a
							// fresh statement.
							this.ps.executeBatch();
							this.batchCount = 0;
						} catch (SQLException ex) {
							LOGGER.severe("Error occured while batching: " + ex.getMessage());
						}
					//Значит попался другой тип санхронизации, если с прошлым элементом не было пакета
					} else {
						try {
							if (this.ps != null && !this.ps.isClosed()) this.ps.close();
						} catch (SQLException ex) {
							LOGGER.severe("Error occured while closing statement: " + ex.getMessage());
						}
						
						// The held element had no equal neighbour, so it runs alone as full SQL
						// text.
						execute(this.lastQueueElement.getPgSql());
					}
				}
			} else {
				// First element since the last commit or rollback: nothing to apply yet.
				this.batchCount = 0;
			}
			this.lastQueueElement = pDmlQueueElem;
		} else {
			// With no open transaction the element is not applied; its statement text is only
			// rendered for the log, empty for an unknown type.
			String dml;
			switch (pDmlQueueElem.getSqlType()) {
				case "I":
					dml = pDmlQueueElem.getTable().makePgInsert(false);
					break;
				case "U":
					dml = pDmlQueueElem.getTable().makePgUpdate(false);
					break;
				case "D":
					dml = pDmlQueueElem.getTable().makePgDelete(false);
					break;
				default:
					dml = "";
			}
			LOGGER.severe("pgSession.XID=" + this.lastXID + " found, but it is NOT ready to execute DML. Transaction is closed. DML-command was not executed:\n" + dml);
		}
	}//doDmlOperation

	/**
	 * Applies the held element, batched or alone as above, then commits; it proceeds even when the
	 * transaction flag is already off and clears that flag afterwards in every case.
	 */
	public void doCommitOperation() {
		if (!isXIDOpened()) {
			LOGGER.severe("Transaction (XID=" + this.lastXID + ") found, but it's already closed. Commit failed.");
		}
		try {
			if (this.lastQueueElement != null) {
				//Отработка накопленной пачки
				if (this.batchCount > 0) {
					//Добавление пакета
					addBatchVariablesForStmt();
					//Выполнение пакета
					try {
						this.ps.executeBatch();
					} catch (SQLException ex) {
						LOGGER.severe("Error occured while batching: " + ex.getMessage());
					}
				//значит была обычная отработка стейтмента без пачки
				} else {
					execute(this.lastQueueElement.getPgSql());
				}
				this.lastQueueElement = null;
				this.batchCount = 0;
			}
			this.conn.commit();
			LOGGER.finest("Transaction (XID=" + this.lastXID + ") commited.");
		} catch (SQLException ex) {
			LOGGER.severe("Error occured while closing transaction: " + ex.getMessage());
		}
		closeXID();
	}//doCommitOperation

	/**
	 * Discards pending batch rows and the held element, which were never sent, then rolls back
	 * what the server already executed.
	 */
	public void doRollbackOperation() {
		if (!isXIDOpened()) {
			LOGGER.severe("Transaction (XID=" + this.lastXID + ") found, but it's already closed. Rollback failed.");
		}
		try {
			//Убираем проблемную пачку если есть
			if (this.batchCount > 0) {
				this.ps.clearBatch();
			}
			this.lastQueueElement = null;
			this.batchCount = 0;
			
			this.conn.rollback();
			LOGGER.finest("Transaction (XID=" + this.lastXID + ") rollbacked.");
		} catch (SQLException ex) {
			LOGGER.severe("Error occured while closing transaction: " + ex.getMessage());
		}
		closeXID();
	}//doRollbackOperation
	
	/**
	 * With pUseBatch it prepares a select on the table only to read its result metadata without
	 * running it, copies each column's type name onto the matching table column and returns the
	 * placeholder template, or null if the metadata cannot be read; otherwise it returns the full
	 * SQL text.
	 */
	private String getDmlOperationStatement(final DmlQueue.DmlQueueElement pDmlQueueElem, final boolean pUseBatch) {
		if (pUseBatch) {
			try {
				this.ps = this.conn.prepareStatement("select * from " + pDmlQueueElem.getTable().getPgName() + " limit 1");
				this.rsmd = this.ps.getMetaData();
				DmlQueueTableColumn column;
				for (int j = 1; j <= this.rsmd.getColumnCount(); j++) {
					try {
						// A NullPointerException from the lookup or the setter is swallowed, so a
						// database column not matched in the element's table is skipped.
						column = pDmlQueueElem.getTable().getColumnByPgName(this.rsmd.getColumnName(j));
						column.setPgType(this.rsmd.getColumnTypeName(j));
					} catch (NullPointerException ex) {}
				}
				this.ps.close();
			} catch (SQLException ex) {
				LOGGER.severe("Error occured while getting columns types: " + ex.getMessage());
				return null;
			}
			return pDmlQueueElem.getPgSqlTemplate();
		} else {
			return pDmlQueueElem.getPgSql();
		}
	}//getDmlOperationStatement
	
	/**
	 * Binds the held element's values to ps in placeholder order and adds one batch row; the order
	 * must follow the template ps was prepared from: inserts and updates bind new values, deletes
	 * bind old values, and updates then bind their old values after the new ones.
	 */
	public void addBatchVariablesForStmt() {
		try {
			int i = 1;
			for (final DmlQueueTableColumn column : this.lastQueueElement.getTable().getColumns()) {
				switch (this.lastQueueElement.getSqlType()) {
					case "I":
						// A Java null value skips the column without using a parameter index; a
						// value that isNull reports as null is bound as SQL NULL typed VARCHAR.
						if (column.getPgNewValue() == null) continue;
						if (DmlQueueTableColumn.isNull(column.getPgNewValue())) {
							ps.setNull(i, java.sql.Types.VARCHAR);
						} else {
							ps.setString(i, DmlQueueTableColumn.getStringValue(column.getPgNewValue()));
						}
						break;
					case "U":
						if (column.getPgNewValue() == null) continue;
						if (DmlQueueTableColumn.isNull(column.getPgNewValue())) {
							ps.setNull(i, java.sql.Types.VARCHAR);
						} else {
							ps.setString(i, DmlQueueTableColumn.getStringValue(column.getPgNewValue()));
						}
						break;
					case "D":
						if (column.getPgOldValue() == null) continue;
						if (DmlQueueTableColumn.isNull(column.getPgOldValue())) {
							ps.setNull(i, java.sql.Types.VARCHAR);
						} else {
							ps.setString(i, DmlQueueTableColumn.getStringValue(column.getPgOldValue()));
						}
						break;
				}
				// Reached only for a bound column or an unknown type. Example for an update with
				// column a (new x, old y) and column b (new null, old z): parameter 1 is x, then
				// the second loop binds 2 as y and 3 as z.
				i++;
			}
			for (final DmlQueueTableColumn column : this.lastQueueElement.getTable().getColumns()) {
				switch (this.lastQueueElement.getSqlType()) {
					case "U":
						if (column.getPgOldValue() == null) continue;
						if (DmlQueueTableColumn.isNull(column.getPgOldValue())) {
							ps.setNull(i, java.sql.Types.VARCHAR);
						} else {
							ps.setString(i, DmlQueueTableColumn.getStringValue(column.getPgOldValue()));
						}
						break;
				}
				i++;
			}
			this.ps.addBatch();
		} catch (SQLException ex) {
			LOGGER.severe("Error occured while batching parameters: " + ex.getMessage());
		}
	}//addBatchVariablesForStmt
}
