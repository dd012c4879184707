/*
 * Declares the contract for a store of mail accounts and per-user UIDL records. connect and close
 * throw SQLException, so implementations work against a database. Accounts are read, with
 * notifications before and after each read and on user errors. UIDLs are added, cleaned up or
 * removed per user name. Deletion and maintenance run through a Pop3Checker.
 */
package zenvizo.jms.gw;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.util.MailAccount;

public interface MailAccounts
{
	/**
	 * Each flag is a distinct bit, so flags combine with OR; DEBUG_LOG | DEBUG_GW gives 5.
	 */
	public final int DEBUG_LOG=0x00000001;
	public final int DEBUG_STDERR=0x00000002;
	public final int DEBUG_GW=0x00000004;
	public final int DEBUG_MAIL=0x00000008;

	public void connect() throws SQLException;
	public void close() throws SQLException;
	public MailAccount[] getMailAccount() throws Exception;
	public void notifyBeforeRead(MailAccount ma);
	public void notifyAfterRead(MailAccount ma);
	public void notifyUserError(MailAccount ma, Exception e, boolean deleteUidls);
	public boolean isSpamWars();
	public boolean isDebug();
	public String getRegistrationAddress();
	public void addReceivedMail(String id);
	public void createReadMailList(MailAccount ma, String subFolder, boolean retrieve);
	public void populateDatabaseMailList(String userName, ArrayList<String> uidls);
	public String getSpamWarsLocalUserHeader();
	public String getSpamWarsRegistrationMailHeader();
	public HashMap<String, String> buildUildList(MailAccount ma) throws IOException;
	public void deleteMails(Pop3Checker poc,MailAccount ma) throws IOException;
	public void addUidl(String userName, String uidl);
	public void notifyRead();
	public boolean isFromMailerDaemon(String from);
	public void performMaintenanceOperation(Pop3Checker pop, MailAccount ma);
	public void cleanupUidls(String userName, HashMap<String, Integer> uidls);
	public void removeUidls(String userName, ArrayList<String> uidl);
}
