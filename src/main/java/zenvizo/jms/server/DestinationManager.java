/*
 * Keeps the server's registry of active queues and topics, mapping each Destination key both to
 * the Interaction serving it and to the license string obtained for it. initialize must run first:
 * it creates the work directory, the shared static maps and the error listener, then starts each
 * auto-enabled definition through add. add builds, starts and binds an Interaction, and remove
 * undoes this and frees the license. An Interaction error reaches remove through
 * DestinationErrorListener. Lookups lock on the destinations map, and remove guards the license
 * map with its own lock.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.PrintWriter;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSTopic;
import zenvizo.jms.server.conf.DelegateConf;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.license.LicenseException;
import zenvizo.util.SimpleLogRecord;

public class DestinationManager {
	/**
	 * Static, so every instance shares one registry, which each initialize call replaces.
	 */
	static HashMap destinations;
    static HashMap licenses;
    ErrorListener errorListener;
    FSBroker broker;

    void initialize(FSBroker brk) {
        this.broker = brk;
        JmsServer conf = broker.getServerConfig();
        // Slashes in the configured path become the platform separator before the directory tree
        // is created.
        String wp = conf.getInstanceWorkPath().replace('/', File.separatorChar);
        File dir = new File(wp);
        dir.mkdirs();
        destinations = new HashMap();
        licenses = new HashMap();
        errorListener = new DestinationErrorListener(this);
        QueueDefinition[] qd = conf.getQueueDefinition();
        // Definitions without autoEnable are skipped here and stay unstarted.
        if (qd != null) {
            for (int i = 0 ; i < qd.length ; i++)
                if (qd[i].getAutoEnable())
                    add(qd[i]);
        }
        TopicDefinition[] td = conf.getTopicDefinition();
        if (td != null) {
            for (int i = 0 ; i < td.length ; i++)
                if (td[i].getAutoEnable())
                    add(td[i]);
        }
    }

    void add(DestinationDefinition q) {
        String licenseString = null;
        // Lookups that lock this map wait until this start finishes or fails.
        synchronized (destinations) {
            try {
                if (q.getName() == null)
                    throw new IllegalArgumentException("Queue name null.");
                Interaction interact = null;
                Destination dest = null;
                if (q instanceof QueueDefinition) {
                    dest = Delegate.createQueue(q.getName());
                    // A license is requested before the Interaction is built and is held until
                    // remove or the failure path below frees it.
                    licenseString = broker.licenseClient.request(100);
                    interact = new FSQueueInteraction(broker, (QueueDefinition) q);
                } else {
                    dest = Delegate.createTopic(q.getName());
                    licenseString = broker.licenseClient.request(100);
                    interact = new FSTopicInteraction(broker, (TopicDefinition) q);
                }
                // Entries go into both maps before initialize and start, so a failure in those
                // steps is undone in the catch below.
                destinations.put(dest, interact);
                licenses.put(dest, licenseString);
                interact.setErrorListener(errorListener);
                interact.initialize();
                interact.start();
                DelegateConf.setRunning(q, true);
                broker.bind(q.getName(), (Remote) dest);
            } catch (LicenseException x) {
                PrintWriter logWriter = broker.getLogWriter();
                if (logWriter != null) {
                    SimpleLogRecord logRecord = new SimpleLogRecord();
                    logRecord.fill("error", "jeefs.dest.start-error");
                    String what = "topic";
                    if (q instanceof QueueDefinition)
                        what = "queue";
                    logRecord.addField(what, q.getName());
                    logRecord.addField("path", q.getPath());
                    logRecord.setError(x);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            } catch (Exception x) {
                // licenseString is non-null only after request succeeded, so a license is freed
                // only when one was obtained.
                if (licenseString != null)
                    broker.licenseClient.free(licenseString);
                // The key is rebuilt from the name, so removal matches only when Delegate yields a
                // key equal to the one stored above.
                Destination failed = q instanceof QueueDefinition
                        ? (Destination) Delegate.createQueue(q.getName())
                        : (Destination) Delegate.createTopic(q.getName());
                destinations.remove(failed);
                licenses.remove(failed);
                x.printStackTrace();
                PrintWriter logWriter = broker.getLogWriter();
                if (logWriter != null) {
                    SimpleLogRecord logRecord = new SimpleLogRecord();
                    logRecord.fill("error", "jeefs.dest.start-error");
                    String what = "topic";
                    if (q instanceof QueueDefinition)
                        what = "queue";
                    logRecord.addField(what, q.getName());
                    logRecord.addField("path", q.getPath());
                    logRecord.setError(x);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            }
        }
    }

    public void remove(DestinationDefinition qd) {
        if (qd instanceof QueueDefinition) {
            FSQueue queue = (FSQueue) Delegate.createQueue(qd.getName());
            remove(queue);
        } else {
            FSTopic topic = (FSTopic) Delegate.createTopic(qd.getName());
            remove(topic);
        }
    }

    public boolean remove(Destination dest) {
        boolean ret = false;
        Interaction interact = null;
        synchronized (destinations) {
            interact = (Interaction) destinations.get(dest);
            if (interact != null) {
                // A destination with listeners attached is not removed; the exception leaves it
                // registered and its license held.
                if (interact.hasMessageListener())
                    throw new IllegalArgumentException(interact.getDestinationName() + " has active message listeners!");
                try {
                    // Unbind failures are ignored so the Interaction is still closed and its files
                    // removed.
                    broker.unbind(interact.getDestinationName());
                } catch (Exception x) {
                }
                interact.close();
                FileOperations.removeInstance(interact.getPath());
                destinations.remove(dest);
                ret = true;
            }
        }
        // The license is freed even when no Interaction was registered for dest.
        synchronized (licenses) {
            String licenseString = (String) licenses.remove(dest);
            if (licenseString != null)
                broker.licenseClient.free(licenseString);
        }
        return ret;
    }

    /**
     * The queue is tried first; only when no queue of that name is registered is a topic of the
     * same name removed.
     */
    public void remove(String name) {
        FSQueue queue = (FSQueue) Delegate.createQueue(name);
        if (!remove(queue)) {
            FSTopic topic = (FSTopic) Delegate.createTopic(name);
            remove(topic);
        }
    }

    public Interaction getInteraction(DestinationDefinition dest) throws JMSException {
        if (dest instanceof QueueDefinition) {
            FSQueue queue = (FSQueue) Delegate.createQueue(dest.getName());
            return getInteraction(queue);
        } else {
            FSTopic topic = (FSTopic) Delegate.createTopic(dest.getName());
            return getInteraction(topic);
        }
    }

	public Interaction getInteraction(Destination dest)
			throws JMSException {
        if (dest == null)
            throw new InvalidDestinationException("null");
        // temporary destinations are kept under their plain queue or topic
        if (dest instanceof TemporaryQueue)
            dest = Delegate.createQueue(((Queue) dest).getQueueName());
        else if (dest instanceof TemporaryTopic)
            dest = Delegate.createTopic(((Topic) dest).getTopicName());
        Interaction inter;
        synchronized (destinations) {
            inter = (Interaction) destinations.get(dest);
            if (inter == null) {
                // On a miss, the same name of the other kind is looked up so the error can report
                // a wrong type: asking for queue orders while only topic orders exists gives a
                // message naming the first interface of the topic object's class.
                Destination alterDest = null;
                if (dest instanceof Queue)
                    alterDest = Delegate.createTopic(((Queue)dest).getQueueName());
                else if (dest instanceof Topic)
                    alterDest = Delegate.createQueue(((Topic)dest).getTopicName());
                JMSException idx = null;
                if (destinations.get(alterDest) != null)
                    idx = new InvalidDestinationException(dest.toString() + " : wrong type, must be " + alterDest.getClass().getInterfaces()[0].getName());
                else
                    idx = new InvalidDestinationException(dest.toString() + " : not found");
                PrintWriter logWriter = broker.getLogWriter();
                if (logWriter != null) {
                    SimpleLogRecord logRecord = new SimpleLogRecord();
                    logRecord.fill("error", "jeefs.destination-error");
                    String n = dest.toString();
                    if (dest instanceof FSQueue)
                        n = ((FSQueue) dest).getQueueName();
                    else if (dest instanceof FSTopic)
                        n = ((FSTopic) dest).getTopicName();
                    logRecord.addField("name", n);
                    logRecord.setError(idx);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
                // Each missed lookup is logged before the exception is thrown.
                throw idx;
            }
        }
        return inter;
    }

    public TopicInteraction getSubscriberInteraction(String cliId, String name) {
        synchronized (destinations) {
            // Linear scan over topic interactions; the first one that knows subscriber name for
            // client cliId is returned, otherwise null.
            Iterator it = destinations.values().iterator();
            while (it.hasNext()) {
                Interaction inter = (Interaction) it.next();
                if (inter instanceof QueueInteraction)
                    continue;
                TopicInteraction topInter = (TopicInteraction) inter;
                if (topInter.getSubscriber(cliId, name) != null)
                    return topInter;
            }
            return null;
        }
    }

    /**
     * Returns the live static map itself, which the methods here lock on whenever they read or
     * change it.
     */
    public Map getDestinations() {
        return destinations;
    }

}
