/*
 * Wraps an array of Action beans, stored and returned as the same array reference.
 */
package zenvizo.jms.client;

public class ActionList {
    Action action[];

    public ActionList() {
    }

    public void setAction(Action[] act) {
        action = act;
    }

    public Action[] getAction() {
        return action;
    }

}
