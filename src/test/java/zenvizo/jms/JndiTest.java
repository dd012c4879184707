/*
 * Starts the port-11099 test broker, runs the Jndi command with no arguments while standard error
 * is captured, and expects the output to begin with the server definition line: the jeefs name,
 * its RMI registry URL and a file work path.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.client.Jndi;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

public class JndiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTheServerDefinitionOfTheBrokerOn11099() throws Exception {
        FSBroker broker = TestBroker.start11099(tmp.getRoot());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream e = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Jndi.main(new String[0]);
        } finally {
            // Restoring standard error and stopping the broker in finally means a throwing main
            // still leaves later tests the real stream and a free port.
            System.setErr(e);
            broker.shutdown();
        }
        assertTrue(err.toString(), err.toString().startsWith("ServerDefinition name=jeefs registryUrl=rmi://localhost:11099/jeefs workPath=file:"));
    }
}
