/*
 * Holds the JMS server configuration: queue, topic and gateway definitions, role maps and action
 * permissions, each kept as an array that may be null when nothing is defined. Most mutators are
 * synchronized on the instance. The add and remove methods build a new array and never edit the
 * current one in place. Queue and topic names share one namespace, so a name may be used by at
 * most one of the two. checkPermission and isUnchecked act on the first action permission whose
 * type is "all" or equals the requested type; roles are resolved through isUserInRole against the
 * role maps and the groups from FSBroker.getPrincipals(). save writes the object as XML to
 * FSBroker.configFile and keeps the previous file with a ".bak" suffix.
 */
package zenvizo.jms.server.conf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.MalformedURLException;

import zenvizo.convert.JavaXML;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.FSBroker;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.LogConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.util.LoadedObject;
import zenvizo.util.URLParser;

/** 
 * This class describes the JMS server configuration. If you do
 * not define any action permissions in your configuration, every
 * action is unchecked and the security will be wide open.
 */
public class JmsServer extends ServerDefinition implements LoadedObject, Serializable
{
	/**
	 * Fixed stream identifier for Java serialization; changing it stops earlier serialized
	 * instances from deserializing.
	 */
	static final long serialVersionUID = -5627358437135885281L;

   /** @supplierCardinality 0..* */
   /** @associates RoleMap */
   RoleMap roleMap[];
   
   // specific to server
   LogConfig logConfig;
   /**
    * Null means no queues are defined; the lookup and remove methods treat null as empty.
    */
   QueueDefinition queueDefinition[];
   TopicDefinition topicDefinition[];
   /**
    * Gateway names are unique among gateways only and are not checked against queue or topic
    * names.
    */
   GatewayDefinition gatewayDefinition[];
   /**
    * Null means unset; getActionPermission then returns a single unchecked "all" entry, so every
    * action is allowed.
    */
   ActionPermission actionPermission[];
   /**
    * Set by save just before conversion, so the stamp is part of the written XML.
    */
   long lastModified;
   /**
    * Transient, so it is left out of Java serialization and keeps its default of 0 after
    * deserialization.
    */
   public transient long loadTime;
   WebApp httpGateway;
   /** work path can be set in cmd line */
   public transient boolean workPathSet=false;
   /** instance specific work path */
   public transient String instanceWorkPath;
   
   /** @param l set log configuration */
   public void setLogConfig(LogConfig l) {logConfig=l;}
   /** @return log configuration */
   public LogConfig getLogConfig() {return logConfig;}

   /** @param l set HTTP gateway descriptor */
   public void setHttpGateway(WebApp l) {httpGateway=l;}
   /** @return HTTP gateway descriptor */
   public WebApp getHttpGateway() {return httpGateway;}
   
   /** @return queue definitions */
   public synchronized QueueDefinition[] getQueueDefinition() {return queueDefinition;}
   /** @param qd set queue definitions */
   public synchronized void setQueueDefinition(QueueDefinition[] qd) {
      // First pass: every entry needs a name and a path; the exception message is the index of the
      // first entry that lacks one.
      if(qd!=null) {
         for(int i=0;i<qd.length;i++) {
            if(qd[i].getName()==null || qd[i].getPath()==null) {
               throw new IllegalArgumentException(Integer.toString(i));
            }                  
         }
      }
      // Assigned before the second pass because getQueueDefinition(String) searches this field.
      queueDefinition=qd;
      if(queueDefinition!=null) {
         for(int i=0;i<qd.length;i++) {
            // The lookup returns the first entry with that name, so a different object means an
            // earlier duplicate; for [A "x", B "x"] the check at i=1 finds A and rejects the
            // array.
            QueueDefinition def=getQueueDefinition(qd[i].getName());
            if(def!=qd[i]) {
               // On failure the field is left null, not restored to the previous array.
               queueDefinition=null;
               throw new IllegalArgumentException(qd[i].getName()); 
            }
            // Rejects a queue whose name is already used by a topic.
            if(getTopicDefinition(qd[i].getName())!=null) {
               queueDefinition=null;
               throw new IllegalArgumentException(qd[i].getName()); 
            }
         }
      }
   }


   /** @param qd add queue definition */
   public synchronized void addQueueDefinition(QueueDefinition qd) {
      // A null definition or one without a name or path is rejected before any state changes.
      if(qd==null) {throw new NullPointerException();}
      if(qd.getName()==null||qd.getPath()==null) {throw new IllegalArgumentException();}
      int len=1;
      if(queueDefinition!=null) {
         // Duplicate queue names are refused; this check is needed only when queues already exist.
         if(getQueueDefinition(qd.getName())!=null) {
            throw new IllegalArgumentException(qd.getName());
         }
         len+=queueDefinition.length;
      }
      // Checked even when no queues exist, because the topic array may already use the name.
      if(getTopicDefinition(qd.getName())!=null) {
         throw new IllegalArgumentException(qd.getName());
      }
      // Builds an array one larger, copies the old entries and puts the new one last; for three
      // queues the new one ends up at index 3.
      QueueDefinition newQD[]=new QueueDefinition[len];
      if(queueDefinition!=null) {
         System.arraycopy(queueDefinition,0,newQD,0,queueDefinition.length);
      }
      newQD[len-1]=qd;
      queueDefinition=newQD;
   }


   /** remove named queue definition */
   public synchronized boolean removeQueueDefinition(String name) {
      // Also covers a null array, because the lookup returns null when no queues exist.
      if(getQueueDefinition(name)==null) {
         return false;
      }
      // Sized for exactly one removal; the set and add methods keep names unique. Removing the
      // last queue leaves an empty array, not null.
      QueueDefinition[] newQD=new QueueDefinition[queueDefinition.length-1];
      int j=0;
      for(int i=0;i<queueDefinition.length;i++) {
         // Calls equals on each stored name, so every stored definition must have a non-null name.
         if(queueDefinition[i].getName().equals(name)) {} else {
            newQD[j++]=queueDefinition[i];            
         }
      }
      queueDefinition=newQD;
      return true;
   }

   /** get named queue definition */
   public synchronized QueueDefinition getQueueDefinition(String name) {
      if(queueDefinition!=null) {
         for(int i=0;i<queueDefinition.length;i++) {
            // A null argument matches no entry and the method returns null.
            if(queueDefinition[i].getName().equals(name)) {return queueDefinition[i];}
         }
      }
      return null;
   }

   /** @return topic definitions */
   public synchronized TopicDefinition[] getTopicDefinition() {return topicDefinition;}
   /** @param qd set topic definitions */
   public synchronized void setTopicDefinition(TopicDefinition[] qd) {
      // Same checks as setQueueDefinition: a name and a path for each entry, no duplicates, and no
      // clash with a queue name; on failure the field is set to null.
      if(qd!=null) {
         for(int i=0;i<qd.length;i++) {
            if(qd[i].getName()==null || qd[i].getPath()==null) {
               throw new IllegalArgumentException(Integer.toString(i));
            }                  
         }
      }
      topicDefinition=qd;
      if(topicDefinition!=null) {
         for(int i=0;i<qd.length;i++) {
            TopicDefinition def=getTopicDefinition(qd[i].getName());
            if(def!=qd[i]) {
               topicDefinition=null;
               throw new IllegalArgumentException(qd[i].getName()); 
            }
            if(getQueueDefinition(qd[i].getName())!=null) {
               topicDefinition=null;
               throw new IllegalArgumentException(qd[i].getName()); 
            }
         }
      }
   }

   /** @param qd add topic definition */
   public synchronized void addTopicDefinition(TopicDefinition qd) {
      // Mirrors addQueueDefinition, including the rule that a queue may not already have the name.
      if(qd==null) {throw new NullPointerException();}
      if(qd.getName()==null||qd.getPath()==null) {throw new IllegalArgumentException();}
      int len=1;
      if(topicDefinition!=null) {
         if(getTopicDefinition(qd.getName())!=null) {
            throw new IllegalArgumentException(qd.getName());
         }
         len+=topicDefinition.length;
      }
      if(getQueueDefinition(qd.getName())!=null) {
         throw new IllegalArgumentException(qd.getName());
      }

      TopicDefinition newQD[]=new TopicDefinition[len];
      if(topicDefinition!=null) {
         System.arraycopy(topicDefinition,0,newQD,0,topicDefinition.length);
      }
      newQD[len-1]=qd;
      topicDefinition=newQD;
   }

   /** remove named topic definition */
   public synchronized boolean removeTopicDefinition(String name) {
      if(topicDefinition==null) {return false;}
      if(getTopicDefinition(name)==null) {
         return false;
      }
      // Sized for exactly one removal; removing the only topic leaves an empty array.
      TopicDefinition[] newQD=new TopicDefinition[topicDefinition.length-1];
      int j=0;
      for(int i=0;i<topicDefinition.length;i++) {
         if(topicDefinition[i].getName().equals(name)) {} else {
            newQD[j++]=topicDefinition[i];            
         }
      }
      topicDefinition=newQD;
      return true;
   }
  
   /** get named topic definition */
   public synchronized TopicDefinition getTopicDefinition(String name) {
      if(topicDefinition!=null) {
         for(int i=0;i<topicDefinition.length;i++) {
            if(topicDefinition[i].getName().equals(name)) {
               return topicDefinition[i];
            }
         }
      }
      return null;
   }

   /** @return gateway definitions */
   public synchronized GatewayDefinition[] getGatewayDefinition() {return gatewayDefinition;}
   /** @param qd set gateway definitions */
   public synchronized void setGatewayDefinition(GatewayDefinition[] qd) {
      // Gateways need only a name; duplicates found in the second pass clear the field to null.
      if(qd!=null) {
         for(int i=0;i<qd.length;i++) {
            if(qd[i].getName()==null) {
               throw new IllegalArgumentException(Integer.toString(i));
            }                  
         }
      }
      gatewayDefinition=qd;
      if(gatewayDefinition!=null) {
         for(int i=0;i<qd.length;i++) {
            GatewayDefinition def=getGatewayDefinition(qd[i].getName());
            if(def!=qd[i]) {
               gatewayDefinition=null;
               throw new IllegalArgumentException(qd[i].getName()); 
            }
         }
      }
   }

   /** @param qd add gateway definition */
   public synchronized void addGatewayDefinition(GatewayDefinition qd) {
      // Each rejection is also printed to standard error before the exception is thrown.
      if(qd==null) {
         System.err.println("QD null");
         throw new NullPointerException();
      }
      if(qd.getName()==null) {
         System.err.println("QD name null");
         throw new IllegalArgumentException("Gateway name null");
      }
      int len=1;
      if(gatewayDefinition!=null) {
         if(getGatewayDefinition(qd.getName())!=null) {
            System.err.println("getGatewayDefinition "+qd.getName()+" not null");
            throw new IllegalArgumentException("Name not unique "+qd.getName());
         }
         len+=gatewayDefinition.length;
      }
      GatewayDefinition newQD[]=new GatewayDefinition[len];
      if(gatewayDefinition!=null) {
         System.arraycopy(gatewayDefinition,0,newQD,0,gatewayDefinition.length);
      }
      newQD[len-1]=qd;
      gatewayDefinition=newQD;
   }

   /** remove named gateway definition */
   public synchronized boolean removeGatewayDefinition(String name) {
           // Handles a null array too, because the lookup returns null when no gateways exist.
           if(getGatewayDefinition(name)==null) {
              return false;
           }
    
           GatewayDefinition[] newQD=new GatewayDefinition[gatewayDefinition.length-1];
           int j=0;
           for(int i=0;i<gatewayDefinition.length;i++) {
              if(gatewayDefinition[i].getName().equals(name)) {} else {
                 newQD[j++]=gatewayDefinition[i];            
              }
           }
           gatewayDefinition=newQD;
           return true;
   }

   /** get named gateway definition */
   public synchronized GatewayDefinition getGatewayDefinition(String name) {
      if(gatewayDefinition!=null) {
         for(int i=0;i<gatewayDefinition.length;i++) {
            if(gatewayDefinition[i].getName().equals(name)) {
               return gatewayDefinition[i];
            }
         }
      }
      return null;
   }
   // common to both
   /** @param rm set role maps */
   public synchronized void setRoleMap(RoleMap[] rm) {roleMap=rm;}
   /** @return role maps */
   public synchronized RoleMap[] getRoleMap() {return roleMap;}
   /** @param name role name
    * @return role map */
   public synchronized RoleMap getRoleMap(String name) {
      // Matches on the role name; a null name matches nothing.
      if(roleMap!=null) {
         for(int i=0;i<roleMap.length;i++) {
            if(roleMap[i].getRoleName().equals(name)) {
               return roleMap[i];
            }
         }
      }
      return null;
   }
   /** add role map */
   public synchronized void addRoleMap(RoleMap rm) {
      // A role map whose role name already exists is refused; a null argument throws
      // NullPointerException here.
      if(getRoleMap(rm.getRoleName())!=null) {
         throw new IllegalArgumentException("exists:"+rm.getRoleName());
      }
      int size=1;
      RoleMap newRole[]=null;
      if(roleMap!=null) {
         size+=roleMap.length;
         newRole=new RoleMap[size];
         System.arraycopy(roleMap,0,newRole,0,roleMap.length);
      } else {
         newRole=new RoleMap[size];
      }
      newRole[size-1]=rm;
      roleMap=newRole;
   }
   /** remove named role map
    * @param name role name */
   public synchronized boolean removeRoleMap(String name) {
      if(getRoleMap(name)==null) {
         return false;
      } 
      RoleMap newRole[]=null;
      // Removing the last role map sets the field back to null rather than to an empty array.
      if(roleMap.length==1) {
         roleMap=null;
      } else {
         newRole=new RoleMap[roleMap.length-1];
         int j=0;
         for(int i=0;i<roleMap.length;i++) {
            if(roleMap[i].getRoleName().equals(name)) {} else {
               newRole[j++]=roleMap[i];
            }
         }
         roleMap=newRole;
      }
      return true;
   }
   /**
    * @param user user name
    * @param role role name
    */
   public synchronized boolean isUserInRole(String user, String role) {
      // With no role maps nobody is in any role.
      if(roleMap==null) {return false;}
      // Group names from the role maps are resolved against the broker's principals.
      Principals pri=FSBroker.getPrincipals();
      for(int i=0;i<roleMap.length;i++) {
         // A user is in the role if listed by name or if a member of one of the listed groups;
         // unknown groups are skipped.
         if(roleMap[i].getRoleName().equals(role)) {
            String[] usr=roleMap[i].getUser();
            if(usr!=null) {
               for(int j=0;j<usr.length;j++) {
                  if(usr[j].equals(user)) {return true;}
               }
            }
            String[] grp=roleMap[i].getGroup();
            if(grp!=null) {
               for(int j=0;j<grp.length;j++) {
                  Group group=pri.getGroup(grp[j]);
                  if(group!=null && group.hasMember(user)) {return true;}
               }
            }
            // Only the first role map with the matching name is examined; later maps with that
            // name are never consulted.
            break;
         }
      }
      return false;
   }

   /** @param ap set action permissions */
   public synchronized void setActionPermission(ActionPermission[] ap) {
      actionPermission=ap;
   }
   /** @return action permissions
    * <p>
    * If not set return a default
    */
   public synchronized ActionPermission[] getActionPermission() {
      // The default is built anew on each call and is not stored, so adding a permission later
      // replaces it.
      if(actionPermission==null) {
         ActionPermission ap[]=new ActionPermission[1];
         ap[0]=new ActionPermission();
         ap[0].setType("all");
         ap[0].setUnchecked(true);
         return ap;
      }
      return actionPermission;
   }
   /** lookup single action permission
    * @param type type
    * @return matching permission, or the default if none are set */
   public synchronized ActionPermission getActionPermission(String type) {
      // Scans in order and returns the first entry that matches the type or has type "all"; with
      // [all, send], a lookup of "send" returns the "all" entry.
      if(actionPermission!=null) {
         for(int i=0;i<actionPermission.length;i++) {
            if(type!=null && type.equals(actionPermission[i].getType())) {return actionPermission[i];}
            if("all".equals(actionPermission[i].getType())) {return actionPermission[i];}
         }
         // Once permissions are set, a type matched by no entry and no "all" entry yields null
         // instead of the default.
         return null;
      }
      return getActionPermission()[0];
   }
   /** add action permission
    * @param ap permission
    */
   public synchronized void addActionPermission(ActionPermission ap) {
      // The lookup also matches an "all" entry, so once one exists every further add throws.
      if(actionPermission!=null && getActionPermission(ap.getType())!=null) {
         throw new IllegalArgumentException("exists:"+ap.getType());
      }
      int size=1;
      if(actionPermission!=null) {size+=actionPermission.length;}
      ActionPermission[] newAp=new ActionPermission[size];
      if(actionPermission!=null) {
         System.arraycopy(actionPermission,0,newAp,0,actionPermission.length);
      }
      newAp[size-1]=ap;
      actionPermission=newAp;
   }
   /** remove named action permission
    * @param type permission type */
   public synchronized boolean removeActionPermission(String type) {
      // A null type or an unset list removes nothing and returns false.
      if(actionPermission==null) {return false;}
      if(type==null) {return false;}
      boolean has=false;
      for(int i=0;i<actionPermission.length;i++) {
         if(type!=null && type.equals(actionPermission[i].getType())) {
            has=true;
            break;        
         } 
      }
      if(has==false) {return false;}
      
      // Removing the only entry returns the list to unset, which brings back the unchecked
      // default.
      if(actionPermission.length==1) {
         actionPermission=null; // revert to default
      } else {
         ActionPermission[] newAp=new ActionPermission[actionPermission.length-1];
         int j=0;
         for(int i=0;i<actionPermission.length;i++) {
            // Keeps every entry whose type differs; the new array has room for exactly one
            // removal.
            if(type.equals(actionPermission[i].getType())) {} else {
               newAp[j++]=actionPermission[i];
            }
         }
         actionPermission=newAp;
      }
      return true;
   }
   
   /** check if type is unchecked */
   public boolean isUnchecked(String type) {
      // The first entry whose type is "all" or equal to type decides; with no such entry the
      // action counts as checked.
      ActionPermission[] ap=getActionPermission();
      for(int i=0;i<ap.length;i++) {
         String t=ap[i].getType();
         if("all".equals(t) || type.equals(t)) {
            return ap[i].getUnchecked();
         }
      }
      return false; // no permission!
   }
   
   /** check permission
    * @param type type
    * @param user user
    */
   public boolean checkPermission(String type, String user) {
      // The first matching entry decides: unchecked grants access; otherwise the user must hold
      // one of its roles. With [send roles=admin, all unchecked], "send" for a non-admin user is
      // refused even though the later entry is unchecked.
      ActionPermission[] ap=getActionPermission();
      for(int i=0;i<ap.length;i++) {
         String t=ap[i].getType();
         if("all".equals(t) || type.equals(t)) {
            if(ap[i].getUnchecked()) {return true;}
            
            String roles[]=ap[i].getRole();
            if(roles!=null) {
               for(int j=0;j<roles.length;j++) {
                  if(isUserInRole(user,roles[j])) {return true;}
               }
            }
            // A matching entry that has no roles, or whose roles the user lacks, refuses access
            // without looking at later entries.
            return false;
         }
      }
      return false;
   }
   
   
   /** @return last modified time of the given file */
   public static long lastModified(String file) {
      // File.lastModified returns 0 when the file does not exist or cannot be read.
      File conf=new File(file);
      return conf.lastModified();      
   }

   /** save config */
   public synchronized void save() throws Exception {
      JavaXML conv=new JavaXML();
      conv.setFormat("allow-java-encodings=false");
      conv.setFormat("class-comments=true");
      // Stamped before convert so the saved XML carries the time of this save.
      lastModified=System.currentTimeMillis();
      String content=(String)conv.convert(this);
      // The current file is renamed to the backup name before the new content is written; the
      // result of renameTo is not checked.
      File old=new File(FSBroker.configFile+".bak");
      File cur=new File(FSBroker.configFile);
      cur.renameTo(old);
      // FileWriter writes with the platform default charset.
      BufferedWriter wr=new BufferedWriter(new FileWriter(FSBroker.configFile));
      wr.write(content,0,content.length());
      wr.close();
   }

  /** @return updated work path */
   public synchronized String getInstanceWorkPath() 
   {
      // Computed once and cached; later changes to the work path or server name do not refresh it.
      if(instanceWorkPath==null) {
         try {
            URLParser parsed=new URLParser(workPath);
            // The instance path is the file part of the work path URL, then the server name, each
            // followed by the platform separator; if the file part is /var/jms and the name is s1,
            // a Unix system gives /var/jms/s1/.
            StringBuffer stringbuffer=new StringBuffer(parsed.getFile());
            stringbuffer.append(java.io.File.separatorChar);
            stringbuffer.append(getName());
            stringbuffer.append(java.io.File.separatorChar);
            instanceWorkPath = stringbuffer.toString().replace('/', File.separatorChar);
         } catch(MalformedURLException x) {
            // A work path that cannot be parsed as a URL is reported as IllegalArgumentException
            // with that path as the message.
            throw new IllegalArgumentException(workPath);
         } 
      }
      return instanceWorkPath;
   }
   
   /**
    * The registry URL can be set only while it is still null; a second call throws.
    */
   public void setRegistryUrl(String s) {if(registryUrl!=null) {
      throw new IllegalStateException("Can't override");
   }registryUrl=s;}

   /** cannot be changed once the work path is in use
    * @param s work path
    */
   public void setWorkPath(String s) {  // local URL only
      // Refused once the inherited wpUsed flag is set.
      if(wpUsed) {throw new IllegalStateException("Can't override");}
      
      try {
         URLParser parsed=new URLParser(s);
         // Only file URLs are accepted; other protocols and unparsable strings throw
         // IllegalArgumentException.
         if(!parsed.getProtocol().equals("file")) {
            throw new IllegalArgumentException(s);               
         }
      } catch(MalformedURLException x) {throw new IllegalArgumentException(s);}   
      
      workPath=new String(s);
      // Records that the work path was set explicitly; isWorkPathSet reports this flag.
      workPathSet=true;
   }
   /** @return work path */
   @Override
   public String getWorkPath() {return workPath;}
   /** @return true if work path set at cmd line */
   public boolean isWorkPathSet() {return workPathSet;}

   /**
    * A null argument throws NullPointerException here.
    */
   public void setName(String s) {
      name=new String(s);
   }   
   
   /** selective update 
    * @param sd new config
    * @return true if something changed (only basic stuff)
    */
   public boolean update(ServerDefinition sd) {
      // Copies each basic field from sd only when it differs and reports whether anything changed;
      // definitions, role maps and permissions are not touched.
      boolean ret=false;
      // The current charset must be non-null, because equals is called on it.
      if(!charset.equals(sd.charset)) {
         ret=true;
         charset=sd.charset;
      }
      // Null-aware comparison: null against a value, or unequal values, counts as a change.
      if(principalsFile==null?sd.principalsFile!=null:
         !principalsFile.equals(sd.principalsFile)) {
         ret=true;
         principalsFile=sd.principalsFile;
      }
      if(ackTimeout!=sd.ackTimeout) {
         ret=true;
         ackTimeout=sd.ackTimeout;         
      }
      if(maxInactivity!=sd.maxInactivity) {
         ret=true;
         maxInactivity=sd.maxInactivity;         
      }
      if(superviserPeriod!=sd.superviserPeriod) {
         ret=true;
         superviserPeriod=sd.superviserPeriod;         
      }
      if(pollInterval!=sd.pollInterval) {
         ret=true;
         pollInterval=sd.pollInterval;         
      }
      if(licenseTimeout!=sd.licenseTimeout) {
         ret=true;
         licenseTimeout=sd.licenseTimeout;         
      }
      if(alertInterval!=sd.alertInterval) {
         ret=true;
         alertInterval=sd.alertInterval;         
      }
      if(licenseJndiName==null?sd.licenseJndiName!=null:
         !licenseJndiName.equals(sd.licenseJndiName)) {
         ret=true;
         licenseJndiName=sd.licenseJndiName;
      }
      if(licenseCategory==null?sd.licenseCategory!=null:
         !licenseCategory.equals(sd.licenseCategory)) {
         ret=true;
         licenseCategory=sd.licenseCategory;
      }
      // The alternate connection arrays are compared by length and then element by element; on any
      // difference the reference from sd is taken, not a copy.
      if(gatewayAlternateConnection==null) {
         if(sd.getGatewayAlternateConnection()!=null) {
            ret=true;
            gatewayAlternateConnection=sd.getGatewayAlternateConnection();
         }
      } else {
         if(sd.getGatewayAlternateConnection()==null) {
            gatewayAlternateConnection=null;
            ret=true;
         } else {
            // Equal lengths: the first differing element marks a change; equal contents keep the
            // current array.
            if(gatewayAlternateConnection.length==sd.getGatewayAlternateConnection().length) {
               boolean found=false;
               for(int i=0;i<gatewayAlternateConnection.length;i++) {
                  if(!gatewayAlternateConnection[i].equals(sd.getGatewayAlternateConnection()[i])) {
                     found=true;
                     break;
                  }
               }
               if(found) {
                  ret=true;
                  gatewayAlternateConnection=sd.getGatewayAlternateConnection();
               }
               
            } else { ret=true;
               gatewayAlternateConnection=sd.getGatewayAlternateConnection();
            }
         }
      }
      return ret;
   }

   /** @return last modified time */   
   public long getLastModified() {return lastModified;}
   /** @param l last modified time */
   public void setLastModified(long l) {lastModified=l;}
   /** @param lt load time */
   public void setLoadTime(long lt) {loadTime=lt;}
   /** @return load time */
   public long getLoadTime() {return loadTime;}
   
   /** cross reference queue and topic definitions */
   public void crossReference() throws Exception {
      // Delegates to each queue definition and then each topic definition; the first exception
      // stops the loop and propagates.
      if(queueDefinition!=null) {
         for(int i=0;i<queueDefinition.length;i++) {
            queueDefinition[i].crossReference();
         }
      }
      if(topicDefinition!=null) {
         for(int i=0;i<topicDefinition.length;i++) {
            topicDefinition[i].crossReference();
         }
      }
   }
}
