package zenvizo.jms.server;

import java.io.File;
import java.io.PrintWriter;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSMessageListener;
import zenvizo.util.SimpleLogRecord;

/**
 * Base thread that turns one directory entry into a JMS message. createMessage loads the entry's
 * data file and control, picks a message class, builds the message with its header from the
 * control and sets its destination; subclasses supply run.
 */
public abstract class MessageProcessor extends Thread {
	FSMessageListener	listener	= null;
	MessageControl		ctrl		= null;
	FSMessage			msg			= null;
	File				candidate	= null;
	FSInteraction		interact;
	NamedEntry		    entry;
	
	MessageProcessor(NamedEntry ent, FSInteraction inter) {
		entry = ent;
		interact = inter;
		setName("PROC-" + inter.getDestinationName());
	}
	
	FSMessage createMessage()
	throws Exception {
		FSMessage fsmsg = null;
		
		candidate = entry.getFile();
		ctrl = entry.getControl();
		
		// An entry without a File carries the path in value.
		if (candidate == null) {
			candidate = new File((String)entry.value);
		}

		// The class comes from the control, then the destination definition, before the size rule
		// below.
		String className = ctrl.getMessageClass();
		if (className == null) {
			className = interact.getDefinition().getMessageClass();
		}
		// With no class set anywhere, files above 64 KB become bytes messages; smaller ones
		// become text messages.
		if (className == null) {
			if (candidate.length() > 65536L) {
				className = "zenvizo.jms.FSBytesMessage";
			} else {
				className = "zenvizo.jms.FSTextMessage";
			}
		}

		// Text uses the destination charset, else the server charset. Map and object messages read
		// content from the file; stream and bytes messages get the file attached with setContent.
		if (className.equals("zenvizo.jms.FSTextMessage")) {
			fsmsg = Delegate.createTextMessage();
			ctrl.getMessageHeader(fsmsg);
			String charSet = interact.getDefinition().getCharset();
			if (charSet == null) {
				charSet = interact.getServerConfif().getCharset();
			}
			Delegate.readContent(fsmsg, candidate, charSet);
		} else if (className.equals("zenvizo.jms.FSMapMessage")) {
            fsmsg = Delegate.createMapMessage();
            ctrl.getMessageHeader(fsmsg);
			Delegate.readContent(fsmsg, candidate);
		} else if (className.equals("zenvizo.jms.FSObjectMessage")) {
            fsmsg = Delegate.createObjectMessage();
            ctrl.getMessageHeader(fsmsg);
			Delegate.readContent(fsmsg, candidate);
		} else if (className.equals("zenvizo.jms.FSStreamMessage")) {
            fsmsg = Delegate.createStreamMessage();
			ctrl.getMessageHeader(fsmsg);
			Delegate.setContent(fsmsg, candidate);
		} else if (className.equals("zenvizo.jms.FSBytesMessage")) {
            fsmsg = Delegate.createBytesMessage();
			ctrl.getMessageHeader(fsmsg);
			Delegate.setContent(fsmsg, candidate);
		}

		// The control timestamp is set to the file's last-modified time when they differ.
		if (ctrl.getTimestamp() != candidate.lastModified()) {
			ctrl.setTimestamp(candidate.lastModified());
		}

        fsmsg.setJMSDestination(interact.getDestination());

		return fsmsg;
	}
	
    public abstract void run();
	
	/**
	 * Writes only when the broker has a log writer; the record is labelled "queue" for a queue
	 * interaction, "topic" otherwise, with destination and data file names.
	 */
	void logError(String key, Exception x) {
		PrintWriter logWriter = FSBroker.getLogWriter();
		if (logWriter != null) {
			SimpleLogRecord logRecord = new SimpleLogRecord();
			logRecord.fill("error", key);
			String type = "topic";
			if (interact instanceof FSQueueInteraction) {
				type = "queue";
			}
			logRecord.addField(type, interact.getDefinition().getName());
			logRecord.addField("message", candidate.getName());
			logRecord.setError(x);
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}
}
