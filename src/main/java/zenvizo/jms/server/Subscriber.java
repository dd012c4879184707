/*
 * Record of one subscriber. A durable subscriber keeps its name in name, and a non-durable one
 * keeps it only in the transient consumerId, so isDurable just tests name. The id joins
 * destination, name and, for a durable subscriber, the client id. Its hashCode is cached in hash,
 * returned by hashCode and shown in hex by getHashHexa. The consumer id and the listener are
 * transient, so Java serialization leaves them out.
 */
package zenvizo.jms.server;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stockage d'un subscriber sur disque
 */
public class Subscriber implements Serializable {
  static final long serialVersionUID = -4285118346917552582L;
	long creationTime;
	String name;
	String clientId;
	String destination;
	String selector;
	int hash;
	boolean noLocal;
	String id;
	public transient String consumerId; // Client subscriber temporaire
	public transient ServerMessageListener listener; // Appel direct
	
	/**
	 * Hour 1 to 24, then minutes and seconds, followed by day, month and year.
	 */
	static SimpleDateFormat formatFr = new SimpleDateFormat("kk:mm:ss dd:MM:yyyy");
	
	/**
	 * Leaves every field at its default; the setters fill them afterwards.
	 */
	public Subscriber() {
	}
	Subscriber(String cid, String name, String dest, String sel, boolean nl, boolean durable) {
		this.clientId=new String(cid);
		if ( durable ) this.name=new String(name);
		else this.consumerId=new String(name);
		this.destination=new String(dest);
		// A null selector is stored as an empty string, here and in setSelector.
		if ( sel==null ) selector="";
		else selector=new String(sel);
		creationTime=System.currentTimeMillis();
		noLocal=nl;
		// The id is computed from the selector after it has been normalized, but computeId does
		// not use the selector, so two subscriptions that differ only by selector get the same id.
		id=computeId(cid,name,dest,selector,durable);
		hash = id.hashCode();
	}
	
	/**
	 * With dest Q1, name s1 and client c1, a durable subscriber gets Q1:s1:c1 and a non-durable
	 * one gets Q1:s1.
	 */
	static String computeId(String cid, String name, String dest, String sel, boolean durable) {
		StringBuffer sb = new StringBuffer(dest);
		if ( durable ) {
			sb.append(':').append(name);
			sb.append(':').append(cid);
		} else {
			sb.append(':').append(name);
		}
		return sb.toString();
	}
	public void setName(String s) {
		name=new String(s);
	}
	public String getName() {
		return name;
	}
	public synchronized void setConsumerId(String s) {
		if ( s==null ) consumerId=null;
		else consumerId=new String(s);
	}
	public synchronized String getConsumerId() {
		return consumerId;
	}
	/**
	 * hash is never recomputed, so after setId or setHash this returns whichever value was stored
	 * last.
	 */
	public int hashCode() {
		return hash;
	}
	public void setHash(int h) {
		hash=h;
	}
	public int getHash() {
		return hash;
	}
	public String getHashHexa() {
		return MessageControl.toHex(hash);
	}
	public void setSelector(String s) {
		if ( s==null ) selector="";
		else selector=new String(s);
	}
	public String getSelector() {
		return selector;
	}
	public boolean isDurable() {
		return name!=null ;
	}
	public ServerMessageListener setMessageListener(ServerMessageListener lst) {
		ServerMessageListener old = listener;
		listener=lst;
		return old;
	}
	public ServerMessageListener getMessageListener() {
		return listener;
	}
	public void setNoLocal(boolean nl) {
		noLocal=nl;
	}
	public boolean getNoLocal() {
		return noLocal;
	}
	public void setClientId(String id) {
		this.clientId=new String(id);
	}
	public String getClientId() {
		return clientId;
	}
	public void setCreationTime(long ct) {
		this.creationTime=ct;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public String getCreationDate() {
		return formatFr.format(new Date(creationTime));
	}
	public String getId() {
		return id;
	}
	public void setId(String s) {
		id=s;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String s) {
		destination=s;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer("Subscriber:");
		// The hash follows the client id with no separator, for example Subscriber:s1:c1123.
		sb.append(name).append(":").append(clientId).append(hash);
		return sb.toString();
	}
}
