/*
 * Stand-in for the old selector API's fr.dyade.aaa.mom.selectors.Selector. It hands the work on to
 * joram-shared's org.objectweb.joram.shared.selectors.Selector.
 */
package fr.dyade.aaa.mom.selectors;

import org.objectweb.joram.shared.excepts.SelectorException;

import fr.dyade.aaa.mom.messages.Message;

/**
 * JMS message selector: syntax check and evaluation against a message.
 */
public class Selector
{
  /**
   * Checks the syntax of a selector.
   * @exception SelectorException when the selector is not valid
   */
  public static boolean checks(String selector) throws SelectorException
  {
    return org.objectweb.joram.shared.selectors.Selector.checks(selector);
  }

  /**
   * Tells whether the message matches the selector (an empty or null selector matches; an error
   * while evaluating does not).
   */
  public static boolean matches(Message message, String selector)
  {
    return org.objectweb.joram.shared.selectors.Selector.matches(message.getSharedMessage(), selector);
  }
}
