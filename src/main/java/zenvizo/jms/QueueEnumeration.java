/*
 * Adapts the browser's id-keyed message calls to an Enumeration. Each instance gets a unique id
 * from Delegate, which it sends along with its selector and queue on every browser call. noMore
 * latches once the browsing ends or fails. After that, hasMoreElements returns false and
 * nextElement throws. finalize releases the browser's state for this id only while noMore is
 * unset.
 */
package zenvizo.jms;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * A QueueEnumeration is returned by a call to 
 * QueueBrowser getEnumeration() method.
 */
public class QueueEnumeration implements Enumeration
{
	FSQueueBrowser browser;
	String selector;
	Queue queue;
	String id;
	boolean noMore;

	QueueEnumeration(FSQueueBrowser browser, String selector, Queue queue)
	{
		this.browser = browser;
		this.selector = selector;
		this.queue = queue;
		id = Delegate.createUniqueId();
	}

	String getId() { return id; }

	public boolean hasMoreElements()
	{
		if (noMore)
			return false;
		try
		{
			return browser.hasMoreMessages(id,selector,queue);
		}
		catch(JMSException x)
		{
			// A browsing error is reported as the end of the enumeration, without setting noMore.
			return false;
		}
	}

	public Object nextElement()
	{
		if (noMore)
			throw new NoSuchElementException();
		try
		{
			Message msg = browser.nextMessage(id,selector,queue);
			if (msg==null)
			{
				// A null message marks the end, so the browser's state for this id is not closed
				// again in finalize.
				noMore = true;
				throw new NoSuchElementException();
			}
			return msg;
		}
		catch(JMSException x)
		{
			noMore = true;
			throw new NoSuchElementException();
		}
	}

	public void finalize()
	{
		if (!noMore)
			browser.closeEnumeration(id);
	}
}
