/*
 * Decides whether a received mail is accepted by looking up the sender in the AS_SENDER table
 * through three statements prepared once in the constructor. The lookup order is exact sender and
 * recipient, sender domain and recipient, exact sender with the '*' recipient, then domain with
 * '*'; the first row found wins. Only a status of "KO" rejects: the message is flagged DELETED and
 * LAST_SENT is updated for the sender and recipient. Any exception, including one from statements
 * the constructor failed to prepare, makes the check accept the mail.
 */
package zenvizo.jms.gw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.Flags;
import javax.mail.Message;

import zenvizo.server.Manager;

public class AntiSpamMailChecker implements MailChecker {

	Connection conn;
	PreparedStatement ps1;
	PreparedStatement ps2;
	PreparedStatement ps3;

	public AntiSpamMailChecker() {
		try {
			conn = Manager.getInstance().getConnection("jdbc/sp4mwars");
			ps1 = conn
					.prepareStatement("select STATUS from AS_SENDER where FROM_ADDR=? and TO_ADDR=?");
			ps2 = conn
					.prepareStatement("select STATUS from AS_SENDER where FROM_ADDR=? and TO_ADDR='*'");
			ps3 = conn
					.prepareStatement("update AS_SENDER set LAST_SENT=? where FROM_ADDR=? and TO_ADDR=?");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkMail(Message msg, String to) {
		try {
			String status = null;
			String from = getEmailAddress(msg.getFrom()[0].toString());
			int at = from.indexOf('@');
			// This takes the part after '@'. An address with no '@' gives -1 and the whole
			// address is used.
			String fromDomain = from.substring(at + 1);
			ps1.setString(1, from);
			ps1.setString(2, to);
			ResultSet rs = ps1.executeQuery();
			if (!rs.next()) {
				ps1.setString(1, fromDomain);
				ps1.setString(2, to);
				rs = ps1.executeQuery();
				if (rs.next()) {
					status = rs.getString(1);
				}
			} else {
				status = rs.getString(1);
			}

			// Wildcard rows are consulted only when neither recipient-specific lookup produced a
			// status.
			if (status == null) {
				ps2.setString(1, from);
				rs = ps2.executeQuery();
				if (!rs.next()) {
					ps2.setString(1, fromDomain);
					rs = ps2.executeQuery();
					if (rs.next()) {
						status = rs.getString(1);
					}
				} else {
					status = rs.getString(1);
				}
			}

			// A missing row and any status other than "KO" both accept the mail.
			if (!"KO".equals(status)) {
				return true;
			}
			msg.setFlag(Flags.Flag.DELETED, true);
			ps3.setLong(1, System.currentTimeMillis());
			ps3.setString(2, from);
			ps3.setString(3, to);
			ps3.executeUpdate();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	private String getEmailAddress(String s) {
		int x = s.indexOf('<');
		if (x != -1) {
			s = s.substring(x + 1);
		}
		x = s.indexOf('>');
		if (x != -1) {
			s = s.substring(0, x);
		}
		return s;
	}
}
