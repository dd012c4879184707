/*
 * Serializable settings for an SMB endpoint: the domain, delete-on-read flag, message type and
 * field separator, stable-message value, a list of ConfigProperty entries, a post command, and
 * thread settings. Host and port are not stored but parsed from the inherited url on each call,
 * with 445 when no port is given. equals() compares the inherited fields, then these fields, with
 * equalsProperties() checking the property list. clone() rebuilds a new instance field by field.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Arrays;

import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.URLParser;

public class SmbEndpointDefinition extends EndpointDefinition implements Serializable {
    static final long serialVersionUID= -4292430186110985276L;
    String domain;
    boolean deleteOnRead;
    
    String[] ftpActionOnRead;
    
    String stableMessage;
    String messageType;
    String fieldSeparator;
    ConfigProperty[] properties;
    String postCommand;
    public long getMinSizeBeforeLaunchThread() {
        return minSizeBeforeLaunchThread;
    }
    public void setMinSizeBeforeLaunchThread(long minSizeBeforeLaunchThread) {
        this.minSizeBeforeLaunchThread = minSizeBeforeLaunchThread;
    }

    /**
     * Default of 4096 until setMinSizeBeforeLaunchThread is called; equals() compares it.
     */
    long minSizeBeforeLaunchThread=4096L ;
    /**
     * Default of 50 until setMaxTxThread is called.
     */
    int maxTxThread=50;
    
    public int getMaxTxThread() {
        return maxTxThread;
    }
    public void setMaxTxThread(int maxTxThread) {
        this.maxTxThread = maxTxThread;
    }
    
    /**
     * Parses url again on every call; a malformed url prints the stack trace and becomes an
     * IllegalArgumentException whose message is the url.
     */
    public String getHost(){
        try {
            URLParser parsed=new URLParser(url);
            return parsed.getHost();
        } catch (MalformedURLException x){
            x.printStackTrace();
            throw new IllegalArgumentException(url);
        }
    }
    public int getPort(){
        try {
            URLParser parsed=new URLParser(url);
            // When the URL has no port, 445 is returned.
            if (parsed.getPort()==-1)return 445;
            return parsed.getPort();
        } catch (MalformedURLException x){
            throw new IllegalArgumentException(url);
        }
    }
    
    public void setDomain(String x){domain=x;}
    public String getDomain(){return domain;}
    
    
    public void setDeleteOnRead(boolean x){deleteOnRead=x;}
    public boolean getDeleteOnRead(){return deleteOnRead;}

    /**
     * Reads and writes the inherited filter field directly.
     */
    @Override public void setFilter(String[] x){filter=x;}
    @Override public String[] getFilter(){return filter;}
    
    public void setStableMessage(String x){stableMessage=x;}
    public String getStableMessage(){return stableMessage;}
    
    public void setMessageType(String x){messageType=x;}
    public String getMessageType(){return messageType;}
    
    public void setFieldSeparator(String x){fieldSeparator=x;}
    public String getFieldSeparator(){return fieldSeparator;}
    
    public void setProperties(ConfigProperty[] x){properties=x;}
    public ConfigProperty[] getProperties(){return properties;}
    
    public void setPostCommand(String s){postCommand=s;}
    public String getPostCommand(){return postCommand;}
    
    /**
     * Two null lists are equal, and null against non-null is not; lists of different length
     * differ. The entries are then compared position by position on name, type and value, so the
     * same properties in another order count as different.
     */
    public boolean equalsProperties(ConfigProperty[] c){
        if (properties==null) {
            if (c!=null) return false;
        } else {
            if (c==null || properties.length!=c.length) return false;
        }
        // The properties!=null test covers the case where both lists are null, and the loop does
        // not run.
        for (int i=0;properties!=null&&i<properties.length;i++){
            if (!properties[i].getConfigPropertyName().equals(c[i].getConfigPropertyName()) ||
                    !properties[i].getConfigPropertyType().equals(c[i].getConfigPropertyType()) ||
                    !properties[i].getConfigPropertyValue().equals(c[i].getConfigPropertyValue())
            ) return false;
        }
        return true;
    }
    
    @Override public boolean equals(Object o){
        if (o==null || !(o instanceof SmbEndpointDefinition)) return false;
        SmbEndpointDefinition c=(SmbEndpointDefinition) o;
        // The inherited fields are compared first, so a mismatch there returns before any SMB
        // field is checked.
        if (!super.equals(c)) return false;
        if (this.deleteOnRead!=c.getDeleteOnRead()) return false;
        if (!Arrays.equals(filter,c.getFilter())) return false;
        
        // Each string field is compared null-safely: both null is equal, and null against a value
        // is not.
        if (domain==null?c.getDomain()!=null:!domain.equals(c.getDomain())) return false;
        if (stableMessage==null?c.getStableMessage()!=null:!stableMessage.equals(c.getStableMessage())) return false;
        if (messageType==null?c.getMessageType()!=null:!messageType.equals(c.getMessageType())) return false;
        if (fieldSeparator==null?c.getFieldSeparator()!=null:!fieldSeparator.equals(c.getFieldSeparator())) return false;
        if (!equalsProperties(c.getProperties())) return false;
        if (this.minSizeBeforeLaunchThread!=c.getMinSizeBeforeLaunchThread()) return false;
        if (maxTxThread!=c.getMaxTxThread()) return false;
        return true;
    }
    
    /**
     * Copies field by field through the setters on a new instance; a new field left out here keeps
     * its default in the clone. Filter and sufficient are copied into new arrays, and properties
     * go through ConfigProperty.arrayClone.
     */
    @Override public Object clone(){
        SmbEndpointDefinition ed=new SmbEndpointDefinition();
        ed.setUrl(getUrl());
        ed.setUser(getUser());
        ed.setPassword(getPassword());
        ed.setAutoEnable(getAutoEnable());
        if (getWriteComplete()!=null) ed.setWriteComplete((WriteComplete) getWriteComplete().clone());
        if (getSufficient()!=null) {
            boolean[] bb=new boolean[getSufficient().length];
            for (int i=0;i<bb.length;i++) bb[i]=getSufficient()[i];
            ed.setSufficient(bb);
        }
        if (getFilter()!=null) {
            String[] ff=new String[getFilter().length];
            for (int i=0;i<ff.length;i++) ff[i]=getFilter()[i];
            ed.setFilter(ff);
        }
        
        ed.setDomain(getDomain());
        ed.setDeleteOnRead(getDeleteOnRead());
        ed.setStableMessage(getStableMessage());
        ed.setMessageType(getMessageType());
        ed.setFieldSeparator(getFieldSeparator());
        ed.setProperties(ConfigProperty.arrayClone(getProperties()));
        ed.setPostCommand(getPostCommand());
        ed.setMaxTxThread(getMaxTxThread());
        ed.setMinSizeBeforeLaunchThread(getMinSizeBeforeLaunchThread());
        return ed;
    }
}
