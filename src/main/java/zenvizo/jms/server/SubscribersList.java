/*
 * Keeps the subscribers of one destination in an array that each add or remove replaces with a new
 * one rather than editing in place. Subscribers are looked up by name and client id, or by hash
 * code. The list is read from and written to a file as XML through XMLJava and JavaXML. All
 * operations on the array lock on this object.
 */
package zenvizo.jms.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * Stockage de la liste des subscribers pour la Dest
 */
public class SubscribersList implements Serializable {
  static final long serialVersionUID = -5975263583738131577L;
	Subscriber[] subscriber;
	public transient File file;
	
	public SubscribersList() {
	}
	public SubscribersList(File f) {
		file=f;
	}
	public synchronized void setSubscriber(Subscriber[] s) {
		subscriber=s;
	}
	public synchronized Subscriber[] getSubscriber() {
		return subscriber;
	}
	/**
	 * With two subscribers, a new array of three is made, both are copied, and the new one goes at
	 * index 2; duplicates are not checked.
	 */
	public synchronized void addSubscriber(Subscriber s) {
		int size = 0;
		if ( subscriber!=null ) size = subscriber.length+1;
		else size = 1;
		Subscriber[] newSub = new Subscriber[size];
		if ( subscriber!=null ) System.arraycopy(subscriber,0,newSub,0,subscriber.length);
		newSub[size-1]=s;
		subscriber=newSub;
	}
	/**
	 * Keeps every subscriber whose name or client id differs, and replaces the array only when at
	 * least one was dropped.
	 */
	public synchronized void removeSubscriber(Subscriber s) {
		if ( subscriber!=null ) {
			String name=s.getName();
			String cliId=s.getClientId();
			ArrayList upd=new ArrayList();
			for ( int i=0; i<subscriber.length; i++ ) {
				if ( !subscriber[i].getName().equals(name) || !subscriber[i].getClientId().equals(cliId) ) upd.add(subscriber[i]);
			}
			if ( upd.size()<subscriber.length ) {
				subscriber=(Subscriber[])upd.toArray(new Subscriber[0]);
			}
		}
	}
	public synchronized Subscriber getSubscriber(String cliId, String name) {
		if ( subscriber!=null ) {
			for ( int i=0; i<subscriber.length; i++ ) 
				if ( subscriber[i].getName().equals(name) && subscriber[i].getClientId().equals(cliId)) 
					return subscriber[i];
		}
		return null;
	}
	public synchronized Subscriber getSubscriber(int hash) {
		if ( subscriber!=null ) {
			for ( int i=0; i<subscriber.length; i++ ) {
				int sh = subscriber[i].hashCode();
				if ( sh==hash ) return subscriber[i];
				else sh=sh&(int)0xFFFFFFFFL; // Compatibilite negatif
				if ( sh==hash ) return subscriber[i];
			}
		}
		return null;
	}
	/**
	 * The file is remembered even when reading it fails; the IOException is swallowed, so the list
	 * keeps its previous content and a later save writes to this path.
	 */
	public void load(String s) throws Exception {
		XMLJava xmljava = new XMLJava();
		xmljava.setFormat("package.1=zenvizo.jms.server");
		file=new File(s);
		byte[] content = null;
		try { 
			content = FileContent.getContent(file);
			xmljava.convert(content,this);
		} catch ( IOException x ) {}
	}
	public void setFile(File f) {
		file=f;
	}
	/**
	 * Overwrites the whole file with the current list converted to XML.
	 */
	public synchronized void save() throws Exception {
		JavaXML conv = new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		String content = (String)conv.convert(this);
		BufferedWriter wr = new BufferedWriter(new FileWriter(file));
		wr.write(content,0,content.length());
		wr.close();
	}
	public static void main(String[] args) throws Exception {
		if ( args==null ) return;
		String file = args[0];
		SubscribersList sl = new SubscribersList();
		sl.load(file);
		for ( int i=1; i<args.length; i++ ) {
			// Reads each remaining argument as hex and keeps its low 32 bits, so FFFFFFFE gives
			// 4294967294 and then the int -2, matching a negative subscriber hash.
			int hash = (int)(Long.parseLong(args[i],16)&(int)0xFFFFFFFFL);
			Subscriber sub = sl.getSubscriber(hash);
			if ( sub!=null ) {
				JavaXML conv = new JavaXML();
				conv.setFormat("allow-java-encodings=false");
				conv.setFormat("class-comments=false");
				// Each matching subscriber is printed as XML under a header that repeats its hex
				// code; codes with no match print nothing.
				String content = (String)conv.convert(sub);
				System.err.println("CODE "+args[i]+" -----------------------------------------");
				System.err.println(content);
			}
		}
	}
}
