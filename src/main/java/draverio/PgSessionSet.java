package draverio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Maps transaction XIDs to sessions. An XID waits in pgStarts until its first DML and only then
 * gets a session, so transactions without DML never take a connection. One idle session is kept
 * between transactions for reuse; extra sessions are closed when their transaction ends.
 */
public class PgSessionSet {
	/**
	 * Shares PgSession's logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(PgSession.class.getName());
	private HashMap<String, PgSession> pgSessions = new HashMap<>();
	private HashMap<String, String> pgStarts = new HashMap<>();

	private final String pgDb;
	private final String pgUser;
	private final String pgPwd;
	
	private StringBuilder pgDml = new StringBuilder();

	public PgSessionSet(final String pDatabase, final String pUser, final String pPassword) {
		//Настройка логгера
		if (LOGGER.getUseParentHandlers()) { LOGGER.setUseParentHandlers(false); }
		if (LOGGER.getHandlers().length == 0) {
			LOGGER.addHandler(Main.getLoggerHandler().get());
		}
		LOGGER.setLevel(Main.getLoggerHandler().get().getLevel());

		this.pgDb = pDatabase;
		this.pgUser = pUser;
		this.pgPwd = pPassword;
	}//constructor
	
	public int getPgSessionsCount() {
		return this.pgSessions.size();
	}//getPgSessionsCount
	
	public int getXIDOpenedPgSessionsCount() {
		int i = 0;
		for (String key : this.pgSessions.keySet()) {
			if (this.pgSessions.get(key).isXIDOpened()) i++;
		}
		return i;
	}//getXIDOpenedPgSessionsCount
	
	/**
	 * Records the start only for an XID without a session; repeated starts for an XID that already
	 * has one are ignored.
	 */
	public void doStartOperation(final String pXID) {
			PgSession pgSession = this.pgSessions.get(pXID);
			if (pgSession == null) {
				this.pgStarts.put(pXID, "E");
			//Иначе сессия уже была открыта и еще видим кучу стартов
			} else {
				if (pgSession.isXIDOpened()) {
					LOGGER.finest("pgSession.XID=" + pXID + " is found and already opened.");
				//Иначе сессия ждет команду на обработку
				} else {
					LOGGER.finest("pgSession.XID=" + pXID + " is found and waiting for DML command.");
				}
			}
	}//doStartOperation
	
	public void doDmlOperation(final String pXID, final DmlQueue.DmlQueueElement pDmlQueueElem) {		
		PgSession pgSession = this.pgSessions.get(pXID);
		//Если пг-сессия не найдена в структуре на словарь транзакция, пытаемся её найти в стартах
		if (pgSession == null) {
			final String startsXID = this.pgStarts.get(pXID);
			//Если стартов транзакции нет, DML-команда не выполняется
			if (startsXID == null) {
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
				LOGGER.finest("Haven't found pg-session or start-command for transaction with XID=" + pXID + ". DML-command is not executed:\n" + dml);
			//Если стартов транзакции есть, значит это новая транзакция и нужно создавать новую сессию или переиспользовать свободную
			} else {
				//Если пг-сессия одна и она свободна, пытаемся использовать ее
				if (getPgSessionsCount() == 1) {
					Iterator<String> iter = this.pgSessions.keySet().iterator();
					if (iter.hasNext()) {
						final String key = iter.next();
						if (!this.pgSessions.get(key).isXIDOpened()) {
							pgSession = this.pgSessions.get(key);
						}
					}
				}
				//Если пг-сессию все еще не нашли, пытаемся создать новую
				if (pgSession == null) {
					pgSession = new PgSession(this.pgDb, this.pgUser, this.pgPwd);
					this.pgSessions.put(pXID, pgSession);
				}
				
				// getLastXID never returns null, so this re-keys the session from its previous XID
				// to the new one; a session just created under pXID is simply put again under the
				// same key.
				if (pgSession.getLastXID() == null || !pgSession.getLastXID().equals(pXID)) {
					this.pgSessions.remove(pgSession.getLastXID());
					this.pgSessions.put(pXID, pgSession);
				}
				
				pgSession.setLastXID(pXID);
				pgSession.openXID();
				// Start consumed; later DML for this XID finds the session directly.
				this.pgStarts.remove(pXID);
			}
		}
		
		if (pgSession != null) {
			pgSession.doDmlOperation(pDmlQueueElem);
		}
	}//doDmlOperation

	public void doCommitOperation(final String pXID) {
		final PgSession pgSession = this.pgSessions.get(pXID);
		//Если pgSession пустой, значит это завершение транзакции, с которой сразу после старта считали коммит-команду
		if (pgSession == null) {
			this.pgStarts.remove(pXID);
		//Иначе завершение транзакции, для которой были DML-команды
		} else {
			pgSession.doCommitOperation();
			//Если больше одной pg-сессии, закрываем текущую сессию и удаляем ее из структуры
			if (getPgSessionsCount() > 1) {
				pgSession.closeConn();
				this.pgSessions.remove(pXID);
			}
		}
	}//doCommitOperation
	
	public void doRollbackOperation(final String pXID) {
		final PgSession pgSession = this.pgSessions.get(pXID);
		//Если pgSession пустой, значит это завершение транзакции, с которой сразу после старта считали ролбэк-команду
		if (pgSession == null) {
			this.pgStarts.remove(pXID);
		//Иначе завершение транзакции, для которой были DML-команды
		} else {
			pgSession.doRollbackOperation();
			//Если больше одной pg-сессии, закрываем текущую сессию и удаляем ее из структуры
			if (getPgSessionsCount() > 1) {
				pgSession.closeConn();
				this.pgSessions.remove(pXID);
			}
		}
	}//doRollbackOperation

	public void close() {
		// Keys are collected first because removing from the map while iterating its keySet would
		// throw ConcurrentModificationException.
		final ArrayList<String> toRemoveKeys = new ArrayList<>();
		for (String key : this.pgSessions.keySet()) {
			PgSession pgSession = this.pgSessions.get(key);
			pgSession.closeConn();
			pgSession = null;
			toRemoveKeys.add(key);
		}
		for (String key : toRemoveKeys) {
			this.pgSessions.remove(key);
		}
	}//close
	
	public PgSession getPgSessionByXID(final String pXID) {
		return this.pgSessions.get(pXID);
	}//getPgSessionByXID
	
	public String getPgStartByXID(final String pXID) {
		return this.pgStarts.get(pXID);
	}//getPgStartByXID
}
