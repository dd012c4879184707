/*
 * Plain bean describing one action: a type, link, sub-link, id, an array of string parameters and
 * a timeout, plus two boolean flags; it only stores and returns values and has no behaviour of its
 * own.
 */
package zenvizo.jms.client;

public class Action {
    /**
     * Flags start with execute on and continueOnError off; timeout stays 0 until set.
     */
    boolean execute = true;
    boolean continueOnError = false;
    String type;
    String link;
    String subLink;
    String id;
    String param[];
    int timeout;

    public Action() {
    }

    public void setExecute(boolean how) {
        execute = how;
    }

    public boolean getExecute() {
        return execute;
    }

    public void setContinueOnError(boolean how) {
        continueOnError = how;
    }

    public boolean getContinueOnError() {
        return continueOnError;
    }

    public void setType(String t) {
        type = t;
    }

    public String getType() {
        return type;
    }

    public void setId(String l) {
        id = l;
    }

    public String getId() {
        return id;
    }

    public void setLink(String l) {
        link = l;
    }

    public String getLink() {
        return link;
    }

    public void setSubLink(String l) {
        subLink = l;
    }

    public String getSubLink() {
        return subLink;
    }

    /**
     * Stores the caller's array itself, and getParam hands back that same array, so a change made
     * through either reference shows in both.
     */
    public void setParam(String[] p) {
        param = p;
    }

    public String[] getParam() {
        return param;
    }

    public void setTimeout(int t) {
        timeout = t;
    }

    public int getTimeout() {
        return timeout;
    }

}
