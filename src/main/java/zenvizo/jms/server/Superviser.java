/*
 * Runs as a background thread that wakes once per supervisor period, sweeps the broker's
 * connection table and then hot-reloads configuration. run waits on this object, calls each
 * connection's exception listener, cleans connections and drops empty or unreachable ones, then
 * calls reconfigure. reconfigure reloads the server config and the principals file when their
 * modification times are newer than their load times. It applies the differences in destinations
 * and gateways, then deletes work directories that no longer match a destination. The config
 * reload, the diffing and configChanged all synchronize on this instance, so a reload and an
 * external update never overlap.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Iterator;

import zenvizo.jms.FSExceptionListener;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.JmsGateway;
import zenvizo.jms.server.conf.DelegateConf;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.SimpleLogRecord;

public class Superviser extends Thread
{
    static final String threadName = "FS-Superviser";

    FSBroker broker;
    String configFile;
    /**
     * Set by mustStop() and checked both before and after each wait, so a stop request made during
     * the wait ends run without a further sweep.
     */
    boolean mustStop;
    String workPath;
    FileOperations foper;

    Superviser(FSBroker jeefs)
    {
        broker = jeefs;
        configFile = FSBroker.configFile;
        this.setName(threadName);
        // The work directory is read from the server config once, at construction, with '/'
        // converted to the platform separator; later config reloads do not change it.
        workPath = FSBroker.getServerConfig().getInstanceWorkPath().replace('/', File.separatorChar);
        foper = FileOperations.getInstance("/");
    }

    void cleanUnusedDirs(File file)
    {
       String name;

       // listFiles returns null when the path is not a readable directory, in which case nothing
       // is cleaned.
       File[] files = file.listFiles();
       if (files != null)
       {
            for(int i = 0; i < files.length; i++)
            {
                name = files[i].getName();
                // "tmp" is descended into rather than kept or deleted, so its children are checked
                // against destination names too; e.g. with no destination named "orders", both
                // work/orders and work/tmp/orders are removed recursively.
                if("tmp".equals(name))
                    cleanUnusedDirs(files[i]);
                else if(FSBroker.getDestinationDefinition(name) == null)
                    foper.deleteRecursive(files[i]);
            }
       }
    }

    /**
     * Synchronized so that notifyAll can wake the wait in run; the woken thread sees mustStop and
     * returns without sweeping or reloading.
     */
    synchronized void mustStop()
    {
        mustStop = true;
        this.notifyAll();
    }

    public void run()
    {
      ConnectionContext cc;
      Iterator it;
      FSExceptionListener el;

        while(!mustStop)
        {
            synchronized (this)
            {
                // wait releases this monitor, so mustStop, configChanged and reconfigure(conf,
                // newConf) can run while the thread sleeps. The period is re-read each cycle, and
                // any exception from wait, including an interrupt, is ignored.
                try { this.wait(FSBroker.getServerConfig().getSuperviserPeriod()); }
                catch (Exception e){}
            }
            if(mustStop)
                return;

            FSBroker.getServerConfig();

            // The connections map is locked for the whole sweep, and entries are removed through
            // the iterator, so other holders of this lock cannot change the map mid-iteration.
            synchronized(FSBroker.connections)
            {
                for (it = FSBroker.connections.values().iterator(); it.hasNext();)
                {
                    cc = (ConnectionContext)it.next();
                    el = cc.getListener();
                    if (el != null)
                    {
                        try
                        {
                            // Every connection with a listener gets onException(null). A
                            // RemoteException from that call gets the connection cleaned and
                            // dropped even if it is not empty; otherwise it is kept until cleanup
                            // leaves it empty.
                            el.onException(null);
                            cc.cleanup();
                            if(cc.isEmpty())
                                it.remove();
                        }
                        catch (RemoteException e)
                        {
                            cc.cleanup();
                            it.remove();
                        }
                        continue;
                    }
                    cc.cleanup();
                    if(cc.isEmpty())
                        it.remove();
                }
            }

            reconfigure();
        }
    }

    void reconfigure()
    {
        File file;
        String principalsFile;
        Principals principals;
        User user;
        long lastModified;
        JmsServer conf = FSBroker.getServerConfig();
        // The config is reloaded only when the file is newer than the load time of the config in
        // use. The new config is installed only at the end of reconfigure(conf, newConf), so after
        // a failed load or diff the old config stays and the same comparison is made next cycle.
        long configModified = JmsServer.lastModified(configFile);
        JmsServer newConf = null;
        if (conf.getLoadTime() < configModified)
        {
            newConf = null;
            synchronized(this)
            {
                try
                {
                    newConf = (JmsServer)FastObjectLoader.load(configFile);
                    reconfigure(conf, newConf);
                }
                catch (Exception x)
                {
                }
            }
        }

        // Uses the principals file named by the config read at the start of this call, not by one
        // loaded just above.
        principalsFile = conf.getPrincipalsFile();
        if (principalsFile != null)
        {
            lastModified = JmsServer.lastModified(principalsFile);
            if (lastModified > broker.getPrincipals().getLoadTime())
            {
                principals = null;
                try
                {
                    principals = (Principals)FastObjectLoader.load(principalsFile);
                    // Reloaded principals always get an "anonymous" user with an empty password if
                    // the file lacks one, before they replace the broker's set; on any load error
                    // the previous principals stay.
                    if (principals.getUser("anonymous") == null)
                    {
                        user = new User();
                        user.setName("anonymous");
                        user.setPassword("");
                        principals.add(user);
                    }
                    broker.setPrincipals(principals);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        file = new File(workPath);
        cleanUnusedDirs(file);
    }

    /**
     * Applies the difference between the running and new config: destinations only in newConf are
     * added, those only in conf are removed, and for names in both the running flag moves onto the
     * new definition. E.g. old queues {A,B}, new {B,C}: C is added, A is removed, and B's new
     * definition is marked running if the old one was.
     */
    synchronized void reconfigure(JmsServer conf, JmsServer newConf)
    {
        try
        {
            int i;
            QueueDefinition qd[], tmp;
            String name;
            qd = newConf.getQueueDefinition();
            if (qd != null)
            {
                for(i = 0; i < qd.length; i++)
                {
                    name = qd[i].getName();
                    if(conf.getQueueDefinition(name) == null)
                    {
                        broker.getDestinationManager().add(qd[i]);
                    }
                }
            }
            qd = conf.getQueueDefinition();
            if (qd != null)
            {
                for(i = 0; i < qd.length; i++)
                {
                    name = qd[i].getName();
                    tmp = newConf.getQueueDefinition(name);
                    if( tmp == null )
                    {
                        broker.getDestinationManager().remove(qd[i]);
                    }
                    else if(DelegateConf.getRunning( qd[i] ))
                    {
                        DelegateConf.setRunning(tmp, true);
                    }
                }
            }

            TopicDefinition td[], tmpTopic;
            td = newConf.getTopicDefinition();
            if (td != null)
            {
                for(i = 0; i < td.length; i++)
                {
                    name = td[i].getName();
                    if(conf.getTopicDefinition(name) == null)
                    {
                        broker.getDestinationManager().add(td[i]);
                    }
                }
            }
            td = conf.getTopicDefinition();
            if (td != null)
            {
                for(i = 0; i < td.length; i++)
                {
                    name = td[i].getName();
                    tmpTopic = newConf.getTopicDefinition(name);
                    if( tmpTopic == null)
                    {
                        broker.getDestinationManager().remove(td[i]);
                    }
                    else if( DelegateConf.getRunning( td[i]))
                    {
                        DelegateConf.setRunning(tmpTopic, true);
                    }
                }
            }

            // Gateway changes are made under the gateways map lock. A gateway not yet in the map
            // is created, and started only if auto-enabled; an existing one is reconfigured in
            // place. Failures are logged per gateway and do not stop the others.
            synchronized(FSBroker.gateways)
            {
                JmsGateway gate;
                GatewayDefinition gwd[], tmpgwd;
                gwd = newConf.getGatewayDefinition();
                if (gwd != null)
                {
                    for(i = 0; i < gwd.length; i++)
                    {
                        name = gwd[i].getName();

                        gate = (JmsGateway)FSBroker.gateways.get(name);
                        if( gate == null )
                        {
                            try
                            {
                                gate = new JmsGateway(gwd[i], broker.getLogWriter(), newConf);
                                FSBroker.gateways.put( name, gate);
                                if(gwd[i].getAutoEnable())
                                {
                                    gate.start();
                                    gwd[i].setRunning(true);
                                }
                            }
                            catch(Exception x)
                            {
                                logGateError("start", gwd[i], x);
                                x.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                gate.reconfigure(gwd[i], newConf);
                            }
                            catch(Exception x)
                            {
                                logGateError("reconfigure", gwd[i], x);
                                x.printStackTrace();
                            }
                        }
                    }
                }

                gwd = conf.getGatewayDefinition();
                if (gwd != null)
                {
                    for(i = 0; i < gwd.length; i++)
                    {
                        name = gwd[i].getName();
                        tmpgwd = newConf.getGatewayDefinition(name);
                        if( tmpgwd == null)
                        {
                            // Gateways dropped from the new config are taken out of the map before
                            // close, so even a failing close leaves them unregistered.
                            gate = (JmsGateway)FSBroker.gateways.remove( name );
                            try
                            {
                                gate.close();
                            }
                            catch(Exception x)
                            {
                                logGateError("stop", gwd[i], x);
                                x.printStackTrace();
                            }
                        }
                        else
                        {
                            if( gwd[i].getRunning())
                            {
                                tmpgwd.setRunning( true );
                            }
                        }
                    }
                }
            }
            // Reached only if nothing above threw; newConf then becomes the config that run and
            // reconfigure read on the next cycle.
            broker.setServerConfig(newConf);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Edits the config file rather than the live config: the file is loaded, updated from
     * serverDefinition, and written back only when update reports a change.
     */
    synchronized void configChanged(ServerDefinition serverDefinition) throws Exception
    {
        JmsServer conf;
        conf = (JmsServer)FastObjectLoader.load(configFile);
        if(conf.update(serverDefinition))
            conf.save();
    }

    /**
     * Writes an error record with the gateway name and the exception to the broker's log writer
     * and flushes it at once; does nothing when no writer is set.
     */
    void logGateError(String operation, GatewayDefinition gw, Exception x)
    {
      SimpleLogRecord r;
      PrintWriter logWriter = FSBroker.getLogWriter();

        if (logWriter != null)
        {
            r = new SimpleLogRecord();
            r.fill("error", "jeefs.gw.error");
            r.addField("name", gw.getName());
            r.setError(x);
            logWriter.print(r);
            logWriter.flush();
        }
    }
}
