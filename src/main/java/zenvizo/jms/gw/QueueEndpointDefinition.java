/*
 * Serializable settings for a JMS queue endpoint: the queue name, message selector, maximum
 * message count, listener-or-sender role and a set of alternate URLs, users, passwords, queue
 * names and selectors held as separate arrays. equals() compares the inherited endpoint fields and
 * then this class's fields. clone() builds a fresh instance and copies every field, placing the
 * arrays in new arrays.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.util.Arrays;

import zenvizo.jms.server.conf.WriteComplete;

public class QueueEndpointDefinition extends EndpointDefinition implements Serializable {
    /**
     * Fixed so that serialized instances stay readable; changing it makes previously serialized
     * definitions fail to deserialize.
     */
    static final long serialVersionUID=4506738911583454785L;

    String queueName;
    String selector;
    /**
     * Used when no maximum is configured.
     */
    int maxMessages=16;
    // listener=true, sender=false.
    boolean listener=true;
    
    String[] alternateUrl;
    String[] alternateUser;
    String[] alternatePassword;
    String[] alternateQueueName;
    String[] alternateSelector;
    
    public void setListener(boolean b){this.listener=b;}
    public boolean getListener(){return listener;}
    
    public void setAlternateUrl(String[] t){this.alternateUrl=t;}
    public String[] getAlternateUrl(){return alternateUrl;}

    public void setAlternateUser(String[] t){this.alternateUser=t;}
    public String[] getAlternateUser(){return alternateUser;}
    
    public void setAlternatePassword(String[] t){this.alternatePassword=t;}
    public String[] getAlternatePassword(){return alternatePassword;}

    public void setAlternateQueueName(String[] t){this.alternateQueueName=t;}
    public String[] getAlternateQueueName(){return alternateQueueName;}

    public void setAlternateSelector(String[] t){this.alternateSelector=t;}
    public String[] getAlternateSelector(){return alternateSelector;}
    
    public void setSelector(String x){selector=x;}
    public String getSelector(){return selector;}
    
    public void setQueueName(String x){queueName=x;}
    public String getQueueName(){return queueName;}
 
    public void setMaxMessages(int i){this.maxMessages=i;}
    public int getMaxMessages(){return maxMessages;}
    
    /**
     * listener is not compared, so two definitions that differ only there count as equal.
     */
    @Override public boolean equals(Object o){
        // instanceof is already false for null, and subclass instances pass this check.
        if (o==null || !(o instanceof QueueEndpointDefinition)) return false;
        QueueEndpointDefinition c=(QueueEndpointDefinition) o;
        if (!super.equals(c)) return false;
        // Null-safe comparison: two null selectors are equal, and null against a value is not.
        if (selector==null?c.getSelector()!=null:!selector.equals(c.getSelector())) return false;
        if (queueName==null?c.getQueueName()!=null:!queueName.equals(c.getQueueName())) return false;
        if (this.maxMessages!=c.getMaxMessages()) return false;
        // Arrays.equals compares element by element; two null arrays match, but a null array does
        // not match an empty one.
        if (!Arrays.equals(alternateUrl,c.getAlternateUrl()) || !Arrays.equals(alternateUser,c.getAlternateUser())
                || !Arrays.equals(alternatePassword,c.getAlternatePassword()) || !Arrays.equals(alternateQueueName,c.getAlternateQueueName())
                || !Arrays.equals(alternateSelector,c.getAlternateSelector())) return false;
        return true;
    }
    
    /**
     * Builds the copy with the constructor and setters instead of super.clone(), so a field added
     * to this class or to EndpointDefinition stays at its default in the copy unless it is also
     * copied here. The array copies are new arrays that share the same String elements.
     */
    @Override public Object clone(){
        QueueEndpointDefinition ed=new QueueEndpointDefinition();
        ed.setUrl(getUrl());
        ed.setUser(getUser());
        ed.setPassword(getPassword());
        ed.setAutoEnable(getAutoEnable());
        if (getWriteComplete()!=null) ed.setWriteComplete((WriteComplete) getWriteComplete().clone());
        // Copied into a fresh array so that later changes to the original's flags do not show in
        // the clone.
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

        ed.setQueueName(this.queueName);
        ed.setSelector(this.selector);
        ed.setMaxMessages(this.maxMessages);
        ed.setListener(this.listener);

        // A null array stays null in the copy, which keeps equals() true between the original and
        // its clone.
        if (this.alternateUrl!=null){
            String[] str=new String[alternateUrl.length];
            for (int i=0;i<str.length;i++) str[i]=this.alternateUrl[i];
            ed.setAlternateUrl(str);
        }
        if (this.alternateUser!=null){
            String[] str=new String[alternateUser.length];
            for (int i=0;i<str.length;i++) str[i]=this.alternateUser[i];
            ed.setAlternateUser(str);
        }
        if (this.alternatePassword!=null){
            String[] str=new String[alternatePassword.length];
            for (int i=0;i<str.length;i++) str[i]=this.alternatePassword[i];
            ed.setAlternatePassword(str);
        }
        if (this.alternateQueueName!=null){
            String[] str=new String[alternateQueueName.length];
            for (int i=0;i<str.length;i++) str[i]=this.alternateQueueName[i];
            ed.setAlternateQueueName(str);
        }
        if (this.alternateSelector!=null){
            String[] str=new String[alternateSelector.length];
            for (int i=0;i<str.length;i++) str[i]=this.alternateSelector[i];
            ed.setAlternateSelector(str);
        }
        return ed;
    }
}
