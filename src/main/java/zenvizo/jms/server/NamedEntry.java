package zenvizo.jms.server;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import zenvizo.jms.filter.StableMessage;
import zenvizo.jms.server.conf.DelegateConf;

/**
 * Classe qui permet de definir a quelle information les objets sont
 * associes dans le cas des travaux de notification
 *
 */
public class NamedEntry {
	/* Different states possible */
	public static final int UNSTABLE=0;
	/**
	 * Indexes into stateNames, so the numeric values must stay dense from 0 and in the same order
	 * as the names.
	 */
	public static final int STABLE=1;
	public static final int USABLE=2;
	public static final int PROCESSING=3;
	public static final int CONSUMED=4;
	public static final int USELESS=5;
	public static final int EXPIRED=6;
	static final long STABLE_DELAY = 2000L;
	public static final String[] stateNames = {
			"UNSTABLE","STABLE","USABLE","PROCESSING","CONSUMED","USELESS","EXPIRED"
	};

	/** Identifiant de message */
String name;
/** Nom de la destination */
String destName;
/** Chemin du fichier */
Object value;
/** Le fichier correspondant a ce destinataire */
File file;
/** Date de la derniere modification */
long modified;
/** Controle du message */
MessageControl control;
/**
 * Default quiet time in milliseconds; getState compares against STABLE_DELAY directly, not this
 * field.
 */
int stableDelay=(int)STABLE_DELAY;
volatile int available=0;
LinkedList processing;
int state=UNSTABLE;
boolean debug=false;
PrintWriter debugWriter = new PrintWriter(System.err,true);

/** Creation de l'entre avec le nom */
NamedEntry(File f, MessageControl ctrl, String dName) {
  this.file=f;
  // Snapshot of the file date; checkChanged only reacts when the file date moves past this value.
  this.modified=file.lastModified();
  if (ctrl!=null)
    this.name=ctrl.getMessageId();
  this.value=file.getAbsolutePath();
  this.control=ctrl;
  this.destName=dName;
}
NamedEntry(String n, Object v) {
  this.name=n;
  this.value=v;
}
/** Valeur de debug pour la destination */
void setDebug(int dl) {
	// Only bit 4 of the destination debug level turns entry tracing on, e.g. level 5 enables it
	// and level 3 does not.
	if ( (dl&4) > 0 ) debug=true;
	else debug=false;
}
void setDebugWriter(PrintWriter pw) {
	debugWriter=pw;
}
public File getFile() {
  return file;
}
/** Verificaiton changement de ce fichier */
boolean checkChanged() {
  // Only STABLE or USABLE entries are reset; a newer file date sends the entry back to UNSTABLE
  // and drops all processing codes.
  if (state!=STABLE && state!=USABLE || file==null || modified>=file.lastModified()) return false;
  setState(NamedEntry.UNSTABLE);
  if (processing!=null)
  	processing.clear();
  modified=file.lastModified();
  return true;
}

/** Date de la derniere modification */
public long getModified() {
  return modified;
}
void setModified(long m) {
  modified=m;
}
public String getName() {
  return name;
}
/** MessageId du message de controle */
void setControl(MessageControl ctrl) {
  control=ctrl;
  name=control.getMessageId();
}
public MessageControl getControl() {
  return control;
}
/** Modification de l'etat de cette entree */
void setState(int st) {
	if (file!=null && debug) {
		debugWriter.println("JeeFS.S> "+new Date()+" Entry state changed for : "+destName+" file : "+file.getAbsolutePath()+" old state : "+stateNames[state]+" new state : "+stateNames[st]+" processing : "+processing);
	}
  // An expired entry is never relabelled as consumed, so expiry wins over a late consume.
  if (st==CONSUMED && state==EXPIRED) return;
  state=st;
  // Requires a non-null file; moving to STABLE refreshes the stored date so checkChanged does not
  // fire on the same write.
  if (state==STABLE)
    modified=file.lastModified();
}
public boolean isUnstable() {
  return state==UNSTABLE;
}
/** Recuperation de l'etat pour ce identifiant */
public int getState(int id) {
	// Stability is evaluated lazily here; with no rule the file must be untouched for more than
	// STABLE_DELAY, e.g. modified 2500 ms ago.
	if ( state==UNSTABLE ) {
		StableMessage[] sm = DelegateConf.getStableMessage(FSBroker.getDestinationDefinition(destName));
		if ( sm==null ) {
			if (System.currentTimeMillis()-file.lastModified()>STABLE_DELAY)
				setState(STABLE);
		} else {
			// Any single matching rule is enough to make the entry STABLE; type 1 is a quiet time
			// in ms, type 2 a minimum length in bytes.
			for ( int i=0; i<sm.length; i++ ) {
				switch ( sm[i].getType() ) {
				case StableMessage.TYPE_DELAY : 
					if (System.currentTimeMillis()-file.lastModified()>sm[i].getLongValue())
						setState(STABLE);
					break;
				case StableMessage.TYPE_SIZE :
					if (file.length()>=sm[i].getLongValue())
						setState(STABLE);
					break;
				default :
					boolean ok = sm[i].verify(file);
					if ( ok ) setState(STABLE);
				}
			}
		}
	}
	else if (state==USABLE && id!=0) {
		// A caller whose id is in the processing list sees PROCESSING while others still see
		// USABLE; id 0 never matches.
		if (processing!=null && processing.contains(new Integer(id))) {
			return PROCESSING;
		}
	} else if (state==STABLE && !control.isUsable()) {
		// Le message n'est plus valable d'une transaction a une autre
	  return UNSTABLE;
	}
  return state;
}
public String toString() {
  StringBuffer sb = new StringBuffer();
  sb.append(getName());
  sb.append('@');
  sb.append(super.toString());
  return sb.toString();
}
/**
 * Synchronized because processing codes are added and removed from several threads; PROCESSING
 * adds the code, any other value removes it.
 */
synchronized void setProcessing(int code, int how) {
	if (file!=null && debug) {
		debugWriter.println("JeeFS.S> "+new Date()+" Entry processing changed for : "+destName+" file : "+file.getAbsolutePath()+" old state : "+stateNames[state]+" new state : "+stateNames[how]+" code : "+code);
	}
	if (processing==null)
		processing = new LinkedList();
	if ( how==PROCESSING )
		processing.add(new Integer(code));
	else processing.remove(new Integer(code));
}
}
