package zenvizo.jms;

import java.io.File;

import zenvizo.jms.filter.StableMessageVerifier;

/**
 * Accepts every file and buffer as stable. It never rejects content.
 */
public class DummyStableMessageVerifier implements StableMessageVerifier {
    public DummyStableMessageVerifier() {
    }
    
    /**
     * method to verify stabilty of the file which is store on the disk.
     * @param file path to the file to be verified.
     */
    public boolean verify (File file) {
    	return true;
    }	
    
    /**
     * method to verify stabilty of the content to be stored.
     * @param buff content to be verified.
     */
    public boolean verify (byte [] buff) {
    	return true;
    }

}
