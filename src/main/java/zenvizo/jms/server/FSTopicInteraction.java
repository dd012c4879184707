/*
 * Delivers topic messages stored as files, where each message file's MessageControl records the
 * subscribers, keyed by Subscriber hashCode, that still have to consume or acknowledge it.
 * Subscribers live in a synchronized map keyed by consumer id while attached and by their computed
 * id when loaded from disk or detached, and durable ones are also kept in a SubscribersList saved
 * to subscribers.xml. addSubscribers stamps matching subscribers onto a message's control,
 * fireMessagePresent hands each usable entry to a TopicMessageProcessor per subscriber, and
 * acknowledge, recover and checkRedeliver update the control and waitAckMap until no consumer
 * remains. The file then goes to processAcnowledgedFile. receive turns this into a blocking read
 * by attaching a ReceiveListener and waiting on this object's monitor, which the delivery and
 * listener methods notify.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import zenvizo.jms.FSMessageListener;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.util.FastObjectLoader;

/**
 * TopicInteraction implementation which use file system to store messages sent
 * to topic. Subscribers are kept in subscribers.xml in the work directory.
 */

public class FSTopicInteraction extends FSInteraction implements
		TopicInteraction {
	/**
	 * Keys are consumer ids for attached subscribers and Subscriber ids for durable ones loaded in
	 * initialize or parked by freeSubscriber. After a durable reattach, the same object can sit
	 * under both keys.
	 */
	Map subscribers = Collections.synchronizedMap(new HashMap());
	/**
	 * Stays null until initialize runs, so createSubscriber, removeSubscriber and getSubscriber
	 * need initialize first.
	 */
	SubscribersList subscribersList;
	/**
	 * Changed only inside addMessageListener's synchronized block, but volatile because
	 * hasMessageListener reads it without the lock.
	 */
	volatile int listenersNumber = 0;

	FSTopicInteraction(FSBroker _broker, TopicDefinition _destDefinition) {
		super(_broker, _destDefinition);
	}

	/**
	 * Startup order matters: the subscriber list must be loaded and its subscribers registered
	 * before checkRedeliver(true, true) rewrites the controls, dropping temporary consumers and
	 * expired messages left from a previous run.
	 */
	@Override
	public void initialize() throws Exception {
		// The file path is the work directory, then the platform separator, then subscribers.xml.
		StringBuffer sb = new StringBuffer(workPath);
		sb.append(File.separatorChar);
		sb.append("subscribers.xml");

		try {
			subscribersList = (SubscribersList) FastObjectLoader.load(sb
					.toString());
			// The file reference is set after loading so that later save calls on the loaded list
			// have a path to write to.
			subscribersList.setFile(new File(sb.toString()));
		} catch (FileNotFoundException x) {
			File f = new File(sb.toString());
			// A missing file is not an error: initialize starts with an empty list, and only a
			// failing first save makes initialize throw.
			subscribersList = new SubscribersList(f);
			// need first save to setup new created file as XML
			try {
				subscribersList.save();
			} catch (Exception xx) {
				logError("create-subscriber-list", x);
				throw x;
			}
		}
		// Loaded durable subscribers are registered under their computed id, because no consumer
		// id is known until createSubscriber reattaches one.
		Subscriber subs[] = subscribersList.getSubscriber();
		if (subs != null) {
			for (int i = 0; i < subs.length; i++) {
				subscribers.put(subs[i].getId(), subs[i]);
			}
		}
		// remove not durable consumers
		checkRedeliver(true, true);
	}

	@Override
	int listenersSize() {
		// This counts map entries, so durable subscribers with no listener attached are included.
		return subscribers.size();
	}

	// fill subscribers for control state
	@Override
	boolean addSubscribers(File candidate, MessageControl ctrl) {
		// If have consumers skip it
		if (ctrl.hasConsumers()) {
			if (debugFire()) {
				debugWriter.println("JeeFS.F> " + new Date()
						+ " Skip skip add consumers for : " + destName
						+ " file " + candidate + " has consumers "
						+ ctrl.values[12]);
			}
			// A control that already lists consumers (e.g. one still pending for a durable
			// subscription from an earlier run) is left as it is, and stays to be delivered.
			return true;
		}
		// Becomes true as soon as one subscriber is stamped onto the control, so false means no
		// subscriber matched this file.
		boolean ret = false;

		Iterator it = subscribers.values().iterator();
		while (it.hasNext()) {
			Subscriber sub = (Subscriber) it.next();
			// Local consumers are not added here
			if (sub.getNoLocal()
					&& sub.getClientId().equals(ctrl.getProducerID())) {
				if (debugFire()) {
					debugWriter
							.println("JeeFS.F> "
									+ new Date()
									+ " Skip add local consumer for : "
									+ destName + " subscriber : " + sub
									+ " file : " + candidate);
				}
				// A noLocal subscriber is skipped only when its client id equals the producer id
				// stored in the control.
				continue;
			}
			// Skip files written more than one second before the
			// subscriber was created
			if (((Subscriber) sub).getCreationTime()
					- candidate.lastModified() > 1000) {
				// For example, a subscriber created at 5000 ms skips a file modified at 3500 ms
				// (difference 1500 > 1000), but takes one modified at 4200 ms (difference 800).
				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Skip add consumer for : " + destName
							+ " subscriber : " + sub + " file is more recent : "
							+ candidate);
				}
				continue;
			}

			// Topic has separate message for each consumer

			// Do not notify subscribers which filters do not checked
			if (filterAccepted(sub.getSelector(), candidate, ctrl)) {
				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Add consumer for : " + destName
							+ " subscriber : " + sub + " file : " + candidate);
				}
				// The consumer key is the Subscriber hashCode, and fireMessagePresent,
				// acknowledge, recover and removeCtrlSubscription later look it up by that same
				// value. The type char must match what fireMessagePresent passes to toConsumer.
				if (sub.isDurable()) {
					ctrl.addConsumer(sub.hashCode(), 'D');
				} else {
					ctrl.addConsumer(sub.hashCode(), 'T');
				}
				ret = true;
			} else if (debugFire()) {
				debugWriter.println("JeeFS.F> " + new Date()
						+ " Skip add consumer for : " + destName
						+ " subscriber : " + sub + " file : " + candidate
						+ " filter doesn't check");
			}
		}
		if (debugFire()) {
			debugWriter.println("JeeFS.F> " + new Date()
					+ " Result add consumer for : " + destName + " file : "
					+ candidate + " returns : " + ret);
		}
		return ret;
	}

	// Main routine for topic processing presented messages
	@Override
	synchronized boolean fireMessagePresent() {
		// Collects subscribers that cannot take a message right now. Once it holds every
		// subscriber, scanning more files is pointless.
		List processing = new ArrayList();
		// Returned as true only when the scan stopped because every subscriber was blocked.
		boolean stillHave = false;
		try {
			if (debugFire()) {
				debugWriter.println("JeeFS.F> " + new Date()
						+ " Fire for : " + destName + " files : " + files);
			}
			// Files are visited in list order, and vanished ones are dropped through the iterator
			// so the list can be changed during the walk.
			ListIterator lit = files.listIterator();
			loop: while (lit.hasNext()) {
				// With more than eight pending entries, the thread yields before each one so that
				// other threads waiting on the destination get CPU time.
				if (files.size() > 8) {
					yield();
				}
				NamedEntry fent = (NamedEntry) lit.next();
				File candidate = fent.getFile();
				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Check fire for : " + destName + " candidate : "
							+ candidate);
				}
				MessageControl ctrl = fent.getControl();
				// Index 0 reads the entry-wide state, while later calls read each subscriber's own
				// state by its hashCode.
				int state = fent.getState(0);

				// unprocessed only here
				if (state != 2) {
					if (debugFire()) {
						debugWriter.println("JeeFS.F> " + new Date()
								+ " Check fire failed for : " + destName
								+ " candidate : " + candidate + " state:"
								+ NamedEntry.stateNames[fent.getState(0)]);
					}
					continue;
				}
				// the file can already be removed
				if (!candidate.exists()) {
					if (debugFire()) {
						debugWriter.println("JeeFS.F> " + new Date()
								+ " Check fire failed for : " + destName
								+ " candidate : " + candidate + " exists:"
								+ false);
					}
					lit.remove();
					continue;
				}
				Iterator it = subscribers.values().iterator();
				while (it.hasNext()) {
					Subscriber sub = (Subscriber) it.next();
					// The same file can be delivered to one subscriber and still be pending for
					// another.
					state = fent.getState(sub.hashCode());
					if (state != 2) {
						if (debugFire()) {
							debugWriter.println("JeeFS.F> " + new Date()
									+ " Check fire failed for : " + destName
									+ " candidate : " + candidate + " state:"
									+ NamedEntry.stateNames[fent
											.getState(sub.hashCode())]
									+ " for subscriber : " + sub);
						}

						// With strict ordering a subscriber still busy with
						// a message blocks further delivery to it
						if (destDefinition.getStrictOrder()
								&& state == 3) {
							// Only state 3 counts as busy, and only under strict ordering. Other
							// non-2 states just move on to the next subscriber.
							if (!processing.contains(sub)) {
								processing.add(sub);
							}
							// Can't deliver until receiver finish processing
							if (processing.size() == subscribers.size()) {
								stillHave = true;
								break loop;
							}
						}
						continue;
					}
					// The type must match the one stored by addSubscribers so that toConsumer
					// finds the right consumer slot.
					char subType = 'T';
					if (sub.isDurable()) {
						subType = 'D';
					}
					ServerMessageListener sml = sub.getMessageListener();
					// A subscriber with no listener, such as a detached durable one, is passed
					// over and its state is left as is for a later run.
					if (sml == null) {
						continue;
					}
					// The transacted flag is passed to toConsumer as 1 or 0.
					int tx = 0;
					if (sml.getTransacted()) {
						tx = 1;
					}
					// can't be processed now
					if (!ctrl.hasConsumer(sub.hashCode())) {
						if (debugFire()) {
							debugWriter.println("JeeFS.F> " + new Date()
									+ " Check fire failed for : " + destName
									+ " candidate : " + candidate
									+ " doesn't have subscriber :" + sub);
						}
						continue;
					}
					// A wrapper has a message limit. Under strict order it also refuses while any
					// message is still in progress.
					if (sml instanceof MessageListenerWrapper) {
						MessageListenerWrapper mlw = (MessageListenerWrapper) sml;
						// Exceed processing limit - skip to next receiver,
						// with strict order also skip while it is processing
						if ((destDefinition.getStrictOrder()
								&& mlw.getProcessing() > 0)
								|| !mlw.testAccept()) {
							if (debugFire()) {
								debugWriter.println("JeeFS.F> " + new Date()
										+ " Check fire failed for : "
										+ destName + " candidate : " + candidate
										+ " full subscriber :" + sub + " max : "
										+ mlw.getMaxMessages() + " processing "
										+ mlw.getProcessing());
							}
							if (!processing.contains(sub)) {
								processing.add(sub);
							}

							// Can't deliver until receiver finish processing
							if (processing.size() == subscribers.size()) {
								stillHave = true;
								break loop;
							}

							continue;
						}
						// Binds the wrapper to this interaction before it receives a message.
						mlw.setInteraction(this);
					}
					// now check transfer
					if (ctrl.toConsumer(sub.hashCode(), subType, tx)) {
						// The control is saved before the processor runs, so the handover to this
						// consumer is on disk before delivery starts.
						fileOper.saveControl(ctrl);
						// A new processor is created for each subscriber that is handed this file.
						TopicMessageProcessor mp = new TopicMessageProcessor(
								fent, this);
						if (debugFire()) {
							debugWriter.println("JeeFS.F> " + new Date()
									+ " Check fire ok for : " + destName
									+ " subscriber : " + sub + " candidate : "
									+ candidate + " processor :" + mp);
						}
						// remove the listener when the processor reports
						// completion
						if (mp.process(sub)) {
							addMessageListener(null, null, sub.getConsumerId());
						}
					} else {
						// A refused transfer is followed by unprocess on wrapper listeners, which
						// pairs with the testAccept that let it through.
						if (sml instanceof MessageListenerWrapper) {
							MessageListenerWrapper mlw = (MessageListenerWrapper) sml;
							mlw.unprocess();
						}
						if (debugFire()) {
							debugWriter.println("JeeFS.F> " + new Date()
									+ " Check fire failed for : " + destName
									+ " candidate : " + candidate
									+ " already processed by subscriber " + sub);
						}
					}
				}
			}
			// This runs even after an early break, so receive's wait on getChecked can always
			// finish.
			Iterator it = subscribers.values().iterator();
			while (it.hasNext()) {
				Subscriber sub = (Subscriber) it.next();
				FSMessageListener listener = sub.getMessageListener();
				if (listener instanceof ReceiveListener) {
					((ReceiveListener) listener).setChecked(true);
				}

			}
		} catch (Exception x) {
			// Any failure is printed to the debug writer, and the flag is returned as it stood.
			x.printStackTrace(debugWriter);
		}
		return stillHave;
	}

	// ------------------------------------------------------------------
	// Subscriber methods
	// ------------------------------------------------------------------
	@Override
	public synchronized Subscriber createSubscriber(String cliId, String name,
			String sel, boolean noLoc, String consId) throws JMSException {
		// A non-null name means a durable subscription. Otherwise a temporary subscriber is
		// created.
		Subscriber sub;
		if (name != null) {
			// The selector is part of the id, so a changed selector misses the map lookup.
			String id = Subscriber.computeId(cliId, name, destName, sel, true);
			sub = (Subscriber) subscribers.get(id);
			if (sub == null) {
				// A stored subscription with the same client id and name but a different id is
				// replaced by a new one carrying the current selector and noLocal.
				sub = subscribersList.getSubscriber(cliId, name);
				boolean replace = false;
				if (sub != null) {
					subscribersList.removeSubscriber(sub);
					replace = true;
				}
				sub = new Subscriber(cliId, name, destName, sel, noLoc, true);
				subscribersList.addSubscriber(sub);
				if (debugFire()) {
					if (replace == false) {
						debugWriter
								.println("JeeFS.F> "
										+ new Date()
										+ " Add durable subscriber for : "
										+ destName + " name : " + name
										+ " selector : " + sel + " cli-id : "
										+ cliId + " consumer-id : " + consId);
					} else {
						debugWriter
								.println("JeeFS.F> "
										+ new Date()
										+ " Replace durable subscriber for : "
										+ destName + " name : " + name
										+ " selector : " + sel
										+ " cli-id : " + cliId
										+ " consumer-id : " + consId);
					}
				}
				try {
					// The list in memory has already changed when the save fails. The failure
					// reaches the caller as a JMSException.
					subscribersList.save();
				} catch (Exception x) {
					logError("save-subscriber", x);
					throw new JMSException(x.toString());
				}
			} else {
				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Subscribe durable for : " + destName
							+ " name : " + name + " selector : " + sel
							+ " cli-id : " + cliId + " consumer-id : "
							+ consId);
				}
			}
			// consumer id can be changed after new connection
			sub.setConsumerId(consId);
		} else {
			// For a temporary subscriber the consumer id takes the name's place, so each consumer
			// gets its own subscriber.
			sub = new Subscriber(cliId, consId, destName, sel, noLoc, false);
			if (debugFire()) {
				debugWriter.println("JeeFS.F> " + new Date()
						+ " Add temporary subscriber for : " + destName
						+ " name : " + name + " selector : " + sel
						+ " cli-id : " + cliId + " consumer-id : " + consId);
			}
		}
		// We will can't receive or activate for topic again if not
		// add here !!!
		subscribers.put(consId, sub);
		return sub;
	}

	/**
	 * Only the persisted list is searched, so this finds durable subscriptions by client id and
	 * name. Its control entries are removed only if the subscriber is still in the map.
	 */
	@Override
	public synchronized Subscriber removeSubscriber(String cliId, String name) {
		if (debugFire()) {
			debugWriter.println("JeeFS.F> " + new Date()
					+ " Remove durable subscriber for : " + destName
					+ " name : " + name + " cli-id : " + cliId);
		}
		// the subscriber type is not checked here
		Subscriber sub = getSubscriber(cliId, name);
		// An unknown subscription returns null and changes nothing.
		if (sub == null) {
			return null;
		}
		sub.setMessageListener(null);
		// cleanup control  files for this client/subscriber
		String key = sub.getConsumerId();
		// A detached durable subscriber has no consumer id, so the map key falls back to its id,
		// which is where initialize and freeSubscriber put it.
		if (key == null) {
			key = sub.getId();
		}

		if (subscribers.remove(key) != null) {
			removeCtrlSubscription(sub.hashCode());
		}
		subscribersList.removeSubscriber(sub);

		try {
			// A failed save is only logged here, and the removed subscriber is still returned.
			subscribersList.save();
		} catch (Exception x) {
			logError("save-subscriber", x);
			x.printStackTrace(debugWriter);
		}
		return sub;
	}

	/**
	 * free temporary subscriber (and subscription to it) or detach some
	 * consumer from it to get ability to attach another (for durable
	 * subscriptions (as ending part))
	 */
	@Override
	public synchronized Subscriber freeSubscriber(String consId) {
		// Keyed by consumer id. An unknown id returns null and changes nothing.
		Subscriber sub = (Subscriber) subscribers.remove(consId);

		if (sub != null) {
			if (!sub.isDurable()) {
				// temporary subscriber: drop its subscriptions from the
				// control files
				removeCtrlSubscription(sub.hashCode());
			} else {
				// Can be other consumerId in next session
				sub.setConsumerId(null);
				// Re-registering under the id keeps the durable subscriber in the map, so
				// createSubscriber finds it again and its consumer entries in control files wait
				// for it.
				subscribers.put(sub.getId() , sub);
			}
		}
		return sub;
	}
	/**
	 * Each control is reloaded from disk before the consumer with this hash is removed. A file
	 * left with no consumers leaves the list and goes to processAcnowledgedFile. Otherwise its
	 * control is saved.
	 */
	public synchronized void removeCtrlSubscription(int hash) {
		ListIterator it = files.listIterator();
		while (it.hasNext()) {
			NamedEntry fent = (NamedEntry) it.next();
			MessageControl ctrl = fent.getControl();
			ctrl.load(fileOper);

			if (ctrl.removeConsumer(hash) == true) {
				// The wait-for-acknowledge entry is dropped only once no remaining consumer still
				// owes an acknowledgement.
				NamedEntry went = (NamedEntry) waitAckMap.get(fent.getName());
				if (went != null && !ctrl.hasConsumersToAck()) {
					waitAckMap.remove(fent.getName());
				}

				if (!ctrl.hasConsumers()) {
					// The entry is removed through the iterator before the file is handed on, so
					// the walk stays valid.
					it.remove();
					processAcnowledgedFile(fent);
				} else {
					try {
						ctrl.save(fileOper);
					} catch (IOException x) {
						// non fatal
						x.printStackTrace(debugWriter);
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// MessageListener methods
	// ------------------------------------------------------------------
	@Override
	public boolean hasMessageListener() {
		// True when at least one subscriber currently has a listener attached.
		return listenersNumber > 0;
	}

	// Add a listener, or remove it when lst is null
	@Override
	public void addMessageListener(ServerMessageListener lst, String sel,
			String id) throws JMSException {
		// The selector is used only in debug output here. The subscriber is looked up by the id
		// argument, which is a consumer id.
		if (sel == null) {
			sel = "";
		}
		// subscriber already defined
		synchronized (this) {
			Subscriber sub = (Subscriber) subscribers.get(id);
			if (lst == null) {
				if (sub == null) {
					return;
				}
				// stop receive if wait in progress
				Object listen = sub.getMessageListener();
				// A blocked receive for this subscriber is ended, and waiters on this monitor are
				// woken so it can return.
				if (listen != null && listen instanceof ReceiveListener) {
					ReceiveListener rl = (ReceiveListener) listen;
					if (rl.getEnd() == false) {
						rl.setEnd(true);
						notifyAll();
					}
				}
				// The counter drops only when a listener was actually attached, so removing twice
				// does not count twice.
				if (sub.setMessageListener(null) != null) {
					listenersNumber--;
				}
				// With no listeners left, the destination switches to long polling. Adding one
				// calls resetPoll instead.
				if (listenersNumber == 0) {
					this.setLongPoll();
				}

				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Remove listener for : " + destName + " selector : "
							+ sel + " subscriber : " + sub);
				}
			} else {
				// createSubscriber must have registered the consumer id first.
				if (sub == null) {
					throw new JMSException("No such subscriber !");
				}
				sub.setMessageListener(lst);
				listenersNumber++;
				resetPoll();
				// Notify main thread may be already waiting
				notifyAll();
				if (debugFire()) {
					debugWriter.println("JeeFS.F> " + new Date()
							+ " Add listener for : " + destName + " selector : "
							+ sel + " subscriber : " + sub);
				}
			}

		}
	}

	/**
	 * With to = 500 and a first wait of 120 ms, the inner loop waits up to 380 ms more and stops
	 * when a message arrives, the listener is ended, or 500 ms have passed.
	 */
	@Override
	public Message receive(long to, String sel, ReceiveListener lst)
			throws JMSException {
		// wait at least 100 ms before check completition and check not busy
		// if no given timeout to avoid too busy loop
		if (to == 0) {
			to = 100;
		}
		long start = System.currentTimeMillis();
		// Attaching the listener makes fireMessagePresent deliver into it, so the subscriber must
		// already exist under this consumer id.
		addMessageListener(lst, sel, lst.getConsumerID());
		synchronized (this) {
			// wait check will pass one time as minimum
			long period = 100;
			while (true) {
				try {
					// This first wait is always at most 100 ms, whatever the timeout.
					wait(period);
				} catch (InterruptedException x) {
					// method completed if message received or timeout reached
				}
				// wait until the subscribers were checked at least once
				if (!lst.getChecked()) {
					// Until fireMessagePresent has marked the listener checked, other threads
					// waiting on this object are woken and the 100 ms wait repeats.
					notifyAll();
					continue;
				}
				while (lst.getMessage() == null && lst.getEnd() != true) {
					if (to > 0) {
						// The remaining time is the timeout minus time already spent since start.
						period = to - (System.currentTimeMillis() - start);
					}
					if (period <= 0 || to == 0) {
						break;
					}
					try {
						wait(period);
					} catch (InterruptedException x) {
					}
					if (lst.getMessage() != null || to >= 0
							&& System.currentTimeMillis() - start >= to) {
						break;
					}
				}
				break;
			}
		}
		// Remove listener before both timeout or receive case
		// to avoid useless processing
		addMessageListener(null, sel, lst.getConsumerID());
		// This is null when the wait ended by timeout or by the listener being ended.
		Message msg = lst.getMessage();
		return msg;
	}

	@Override
	public void acknowledge(String id, String consId) throws JMSException {
		// A message missing from waitAckMap has three outcomes: a quiet return if this subscriber
		// already acknowledged it, "recovered" if the subscriber is still a consumer, and "message
		// not found" otherwise.
		NamedEntry ent = null;
		synchronized (this) {
			// fast entry find
			ent = (NamedEntry) waitAckMap.get(id);

			if (ent == null) {
				debugWriter.println("Not found for acknowledge : " + id);
				ent = getEntryById(id);
				if (ent != null) {
					Subscriber sub = (Subscriber) subscribers.get(consId);
					if (sub != null) {
						MessageControl ctrl = ent.getControl();
						if (ctrl.isConsumerAknowledged(sub.hashCode())) {
							// already acknowledged by this subscriber
							return;
						}
						if (ctrl.hasConsumer(sub.hashCode())) {
							throw new javax.jms.IllegalStateException(
									"recovered");
						}
					}
				}
				logError("acknowledge", new FileNotFoundException(id));
				throw new javax.jms.IllegalStateException(
						"message not found");
			}
			Subscriber sub = (Subscriber) subscribers.get(consId);
			// When the consumer is no longer registered, the acknowledgement is ignored and the
			// control stays unchanged.
			if (sub == null) {
				// consumer already closed: its pending deliveries are handled by freeSubscriber
				debugWriter.println("Subscriber not found for acknowledge : " + id
						+ " consumer id : " + consId);
				return;
			}
			MessageControl ctrl = ent.getControl();
			if (debugFire()) {
				debugWriter.println("JeeFS.F> " + new Date()
						+ " Acknowledge for : " + destName + " id : " + id
						+ " subscriber : " + sub + " file : " + ent.file);
			}
			// The subscriber's state on the entry goes back to USABLE before its acknowledgement
			// is recorded in the control.
			ent.setProcessing(sub.hashCode(), NamedEntry.USABLE);
			ctrl.consumerAck(sub.hashCode());
			if (!ctrl.hasConsumersToAck()) {
				waitAckMap.remove(id);
			}
			// The last consumer triggers processAcnowledgedFile instead of saving the control.
			if (!ctrl.hasConsumers()) {
				processAcnowledgedFile(ent);
				return;
			}
			try {
				ctrl.save(fileOper);
			} catch (IOException x) {
				x.printStackTrace(debugWriter);
				throw new JMSException(x.toString());
			}
		}
	}

	/**
	 * Only messages still in waitAckMap are recovered. With a consumer id, only that subscriber is
	 * redelivered. Without one, all consumers are.
	 */
	@Override
	public void recover(String id, String consId) throws JMSException {
		if (debugFire()) {
			debugWriter.println("JeeFS.F> R" + new Date() + " Recover for : "
					+ destName + " id : " + id + " consumer id : " + consId);
		}
		NamedEntry ent = null;
		synchronized (this) {
			// fast entry find
			ent = (NamedEntry) waitAckMap.get(id);

			if (ent == null) {
				logError("recover", new FileNotFoundException(id));
				debugWriter.println("Not found for recover : " + id);
				return;
			}
			MessageControl ctrl = ent.getControl();
			// reload the control state from its file
			ctrl.load(fileOper);
			// The entry is found in the file list by absolute path. -1 means the file is not
			// listed, and no per-entry state is reset.
			int idx = indexOfValue(files, ent.getFile().getAbsolutePath());
			if (consId != null) {
				Subscriber sub = (Subscriber) subscribers.get(consId);
				if (idx != -1 && sub != null) {
					NamedEntry fent = (NamedEntry) files.get(idx);
					ent.setControl(ctrl);

					fent.setProcessing(sub.hashCode(), NamedEntry.USABLE);
				}

				// Nothing more happens when the control reports a consumed value or the subscriber
				// is unknown.
				if (ctrl.getConsumed() != null || sub == null) {
					return;
				}
				// The control is saved, and possibly removed from waitAckMap, only when
				// redeliverConsumer reports a change.
				if (ctrl.redeliverConsumer(sub.hashCode()) == true) {
					if (!ctrl.hasConsumersToAck()) {
						waitAckMap.remove(id);
					}
					try {
						ctrl.save(fileOper);
					} catch (IOException x) {
						x.printStackTrace(debugWriter);
						throw new JMSException(x.toString());
					}
				}
			} else {
				if (idx == -1) {
					return;
				}

				// no consumer given: redeliver to all consumers
				ent.setControl(ctrl);
				NamedEntry fent = (NamedEntry) files.get(idx);
				// A timeout of 0 is passed. The returned consumer hashes each get USABLE state,
				// and the message leaves waitAckMap as a whole.
				int cons[] = ctrl.redeliverConsumers(0);
				if (cons != null) {
					waitAckMap.remove(id);
					for (int i = 0; i < cons.length; i++) {
						fent.setProcessing(cons[i], NamedEntry.USABLE);
					}
					try {
						ctrl.save(fileOper);
					} catch (IOException x) {
						x.printStackTrace(debugWriter);
						throw new JMSException(x.toString());
					}
				}
			}
		}
	}

	/**
	 * The closed flag makes repeat calls do nothing. Pending receives are ended and marked checked
	 * before notifyAll, so their wait loops exit, and only then are subscribers cleared and the
	 * base close runs.
	 */
	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		Iterator cit = subscribers.values().iterator();
		while (cit.hasNext()) {
			Object listener = ((Subscriber) cit.next()).getMessageListener();
			if (listener instanceof ReceiveListener) {
				((ReceiveListener) listener).setEnd(true);
				((ReceiveListener) listener).setChecked(true);
			}
		}
		notifyAll();
		subscribers.clear();
		super.close();
	}

	/**
	 * Run by initialize with cleanTemp and expire both true, where temporary consumers are dropped
	 * and the timeout is 0. Otherwise the acknowledge timeout is passed to redeliverConsumers.
	 */
	@Override
	void checkRedeliver(boolean cleanTemp, boolean expire) {
		File dir = new File(destPath);
		int ackTimeout = getAckTimeout();

		File list[] = fileOper.listFiles(dir);
		for (int i = 0; i < list.length; i++) {
			try {
				// The control is loaded by file name through ctrlReceived. Expired files are
				// skipped before any redelivery.
				MessageControl ctrl = fileOper.loadControl(ctrlReceived, list[i]
						.getName());
				// skip expired messages
				if (expire && checkExpired(ctrlReceived, list[i], ctrl)) {
					continue;
				}
				boolean changed = false;
				boolean redeliver = false;
				int to = 0;
				if (cleanTemp) {
					changed = ctrl.cleanTemporaryConsumers();
				} else {
					to = ackTimeout;
				}

				int reds[] = null;

				// A non-null result lists the consumer hashes to redeliver, which marks the
				// control as changed.
				if ((reds = ctrl.redeliverConsumers(to)) != null) {
					if (debugFire()) {
						debugWriter.print("JeeFS.F> " + new Date()
								+ " Redeliver for : " + destName + " file : "
								+ list[i].getAbsolutePath() + " to : ");
						for (int ir = 0; ir < reds.length; ir++) {
							debugWriter.print(reds[ir] + " ");
						}
						debugWriter.println();
					}
					changed = true;
					redeliver = true;
					// Only in timeout mode is waitAckMap updated, either dropped or given the
					// fresh control.
					if (to > 0) {
						// may be not exist in set as temporary initialized one
						// or
						// may be it is not ready to ack
						NamedEntry ent = (NamedEntry) waitAckMap.get(ctrl
								.getMessageId());
						if (ent != null) {
							if (!ctrl.hasConsumersToAck()) {
								waitAckMap.remove(ctrl.getMessageId());
							} else {
								ent.setControl(ctrl);
							}
						}
					}
				}
				// The in-memory entry, if listed, takes the fresh control, and each redelivered
				// consumer is reset to USABLE.
				int idx = indexOfValue(files, list[i].getAbsolutePath());
				if (idx != -1) {
					NamedEntry ent = (NamedEntry) files.get(idx);
					ent.setControl(ctrl);
					if (redeliver) {
						for (int j = 0; j < reds.length; j++) {
							ent.setProcessing(reds[j], NamedEntry.USABLE);
						}
					}
				}
				// The control is written back only when something changed.
				if (changed) {
					ctrl.save(fileOper);
				}
			} catch (Exception x) {
				// A failure on one file is printed, and the scan continues with the next file.
				x.printStackTrace(debugWriter);
			}
		}
	}

	/**
	 * Only the persisted durable list is searched. Temporary subscribers are never found here.
	 */
	@Override
	public Subscriber getSubscriber(String cliId, String name) {
		return subscribersList.getSubscriber(cliId, name);
	}

}
