/*
 * Callback that accepts or rejects a mail Message, given its sender.
 */
package zenvizo.jms.gw;

import javax.mail.Message;

public interface MailChecker
{
	public boolean checkMail(Message message, String from);
}
