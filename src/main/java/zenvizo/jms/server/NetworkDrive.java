/*
 * Prints to standard error the file-system roots this JVM can read, and whether the Z: drive path
 * exists and is readable, spelled three ways. Before that it can install a security policy read
 * from the conf directory, so the same checks can be run with and without a policy in force.
 */
package zenvizo.jms.server;

import java.io.File;
import java.security.Policy;

public class NetworkDrive {
	public static void main(String[] args) throws Exception {
		NetworkDrive nd = new NetworkDrive();
		// Any command-line argument turns the policy on; the values of the arguments are never
		// read.
		nd.checkDrives("Standalone",args.length>0);
	}
	public void checkDrives(String label, boolean security) {
		System.err.println("CheckDrives "+label);
		if ( security ) {
			// Requires the zenvizo.base property; the policy file is expected under its conf
			// directory.
			String zenvizoHome = System.getProperty("zenvizo.base");
			StringBuffer sb = new StringBuffer(zenvizoHome);
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar);
			sb.append("security.policy");
			System.setProperty("java.security.policy",sb.toString());
			// Setting the property alone does not change the policy already in force; refresh
			// makes it reload its configuration so the new file takes effect.
			Policy.getPolicy().refresh();
			System.err.println(sb.toString());
			System.err.println(Policy.getPolicy());
 		}
		File[] roots = File.listRoots();
		for ( int i=0; i<roots.length; i++ ) {
			System.err.println("Root ["+roots[i]+"] can read "+roots[i].canRead());
		}
		// The three paths differ only in their trailing separator, which shows which spelling of
		// the drive resolves as an existing, readable path.
		File zfile = new File("Z:");
		System.err.println("Net drive "+zfile+" exists "+zfile.exists()+" can read "+zfile.canRead());
		zfile = new File("Z:/");
		System.err.println("Net drive "+zfile+" exists "+zfile.exists()+" can read "+zfile.canRead());
		zfile = new File("Z:\\");
		System.err.println("Net drive "+zfile+" exists "+zfile.exists()+" can read "+zfile.canRead());
	}
}
