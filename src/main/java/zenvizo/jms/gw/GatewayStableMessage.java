package zenvizo.jms.gw;

/**
 * Lets a read be held back until the file is judged complete.
 */
public interface GatewayStableMessage {
    /**
     * Callback interface to tell if the file is complete or not.
     *
     * @param msg         data from a JMS file read
     * @param readdir     read file and directory
     * 
     * @return  true if the file is complete.
     */
    boolean verify( Object msg, String readdir );
}
