/*
 * Tests the administration API of a broker rooted in a temporary folder. Each test starts a broker
 * on its own RMI port and drives it through FSAdmin. It then checks both the returned objects and
 * jeefs.xml, the file every change is saved to. The first test covers server, destination and
 * gateway definitions and the running state of destinations and gateways. The second replaces the
 * action permissions and role maps, then checks who may log in. Each test shuts its broker down in
 * finally, so the port is free for later tests.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;

import javax.jms.JMSSecurityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.util.FastObjectLoader;

public class AdminTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ISO-8859-1 maps every byte to one char, so the contains checks below work on any file
     * content without a decoding error.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void definitionsAndStatesThroughFSAdmin() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 24111, 0);
        File conf = new File(dir, "jeefs.xml"), bak = new File(dir, "jeefs.xml.bak");
        try {
            TestBroker.startDestination(broker, "QUEUE1");
            // The host, port and name "jeefs" make up the registry URL asserted just below.
            FSAdmin adm = new FSAdmin("localhost", 24111, "jeefs", "admin", "admin");
            adm.authenticate();
            assertTrue(adm.isAlive());

            ServerDefinition sd = adm.getServerDefinition();
            assertEquals("rmi://localhost:24111/jeefs", sd.getRegistryUrl());
            // 1234567 is distinctive enough that the contains checks on jeefs.xml cannot match
            // anything else; the backup must not hold it, since its assertions expect the content
            // from before the latest save.
            sd.setAckTimeout(1234567);
            adm.setServerDefinition(sd);
            assertEquals(1234567, adm.getServerDefinition().getAckTimeout());
            assertTrue(read(conf).contains("<ack-timeout>1234567</ack-timeout>"));
            assertFalse(read(bak).contains("1234567"));

            QueueDefinition q = new QueueDefinition();
            q.setName("ADMQ");
            q.setPath(new File(dir, "dest/ADMQ").getPath());
            q.setCreate(true);
            adm.addDestinationDefinition(q);
            assertTrue(read(conf).contains("<name>ADMQ</name>"));
            // The new queue is saved to the file but is not running after the add.
            assertFalse(adm.isDestinationRunning("ADMQ")); // licence refused
            DestinationDefinition dd = adm.getDestinationDefinition("ADMQ");
            dd.setPollInterval(777);
            adm.setDestinationDefinition(dd);
            assertEquals(777, adm.getDestinationDefinition("ADMQ").getPollInterval());
            assertTrue(read(conf).contains("<poll-interval>777</poll-interval>"));
            adm.removeDestinationDefinition("ADMQ");
            assertNull(adm.getDestinationDefinition("ADMQ"));
            // The three definitions the broker started with remain once ADMQ is removed.
            assertEquals(3, adm.listDestinationDefinition().length);
            assertFalse(read(conf).contains("ADMQ"));
            assertTrue(read(bak).contains("ADMQ"));

            // a running destination (behind the licence check): status, stop, start refused by the licence
            Admin remote = (Admin) Naming.lookup("rmi://localhost:24111/jeefs/FSBrokerAdmin");
            assertTrue(adm.isDestinationRunning("QUEUE1"));
            assertTrue(remote.getDestinationStatus("QUEUE1").startsWith("1."));
            adm.stopDestination("QUEUE1");
            assertFalse(adm.isDestinationRunning("QUEUE1"));
            assertNull(remote.getDestinationStatus("QUEUE1"));
            // The start call returns normally even though the destination stays stopped; the
            // refusal shows only as the start-error line in logs/jeefs.log.
            adm.startDestination("QUEUE1");
            assertFalse(adm.isDestinationRunning("QUEUE1"));
            assertTrue(read(new File(dir, "logs/jeefs.log")).contains("jeefs.dest.start-error queue=\"QUEUE1\""));
            // QUEUE1 is started again through TestBroker so the gateway added next has a running
            // queue.
            TestBroker.startDestination(broker, "QUEUE1");

            GatewayDefinition gd = TestBroker.queueToDirectory(dir, "rmi://localhost:24111/jeefs/FSQueueConnectionFactory");
            adm.addGatewayDefinition(gd);
            assertTrue(read(conf).contains("<name>GW1</name>"));
            // The gateway list holds GW1 as its first entry.
            assertEquals("GW1", adm.listGatewayDefinition()[0].getName());
            assertFalse(adm.isGatewayRunning("GW1"));
            adm.startGateway("GW1");
            assertTrue(adm.isGatewayRunning("GW1"));
            assertTrue(remote.getGatewayStatus("GW1").startsWith("1."));
            adm.stopGateway("GW1");
            assertFalse(adm.isGatewayRunning("GW1"));
            gd = adm.getGatewayDefinition("GW1");
            gd.setPollingTimeout(999);
            adm.setGatewayDefinition(gd);
            assertEquals(999, adm.getGatewayDefinition("GW1").getPollingTimeout());
            assertTrue(read(conf).contains("<polling-timeout>999</polling-timeout>"));
            // Removing GW1 takes it out of jeefs.xml, while the backup written before that save
            // still names it.
            adm.removeGatewayDefinition("GW1");
            assertNull(adm.getGatewayDefinition("GW1"));
            assertFalse(read(conf).contains("GW1"));
            assertTrue(read(bak).contains("GW1"));
        } finally {
            broker.shutdown();
        }
    }

    /** Role maps and action permissions are saved like the other definitions, and a refused login stays refused. */
    @Test
    public void roleMapsAndPermissionsAreSavedAndGuardTheLogin() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 24112, 0);
        File conf = new File(dir, "jeefs.xml");
        try {
            FSAdmin adm = new FSAdmin("localhost", 24112, "jeefs", "admin", "admin");
            // from whatever conf/jeefs.xml holds to: only the members of role "admins" may administrate
            for (ActionPermission p : adm.getActionPermissions())
                adm.removeActionPermissions(p.getType());
            RoleMap rm = new RoleMap();
            rm.setRoleName("admins");
            rm.setUser(new String[] { "guest" });
            adm.addRoleMap(rm);
            assertTrue(read(conf).contains("<role-name>admins</role-name>"));
            // setRoleMap replaces the whole map: the saved file must then have no user and only
            // the group "system".
            rm.setUser(null);
            rm.setGroup(new String[] { "system" });
            adm.setRoleMap(rm);
            ActionPermission ap = new ActionPermission();
            ap.setType("admin");
            ap.setUnchecked(true);
            adm.addActionPermissions(ap);
            // The same object is changed and saved again, so the file must show the checked form
            // with role "admins", not the unchecked one first added.
            ap.setUnchecked(false);
            ap.setRole(new String[] { "admins" });
            adm.setActionPermissions(ap);
            // FastObjectLoader reads jeefs.xml back into a JmsServer, so these assertions check
            // what was written to disk rather than the broker's memory.
            JmsServer saved = (JmsServer) FastObjectLoader.load(conf.getPath());
            assertEquals("system", saved.getRoleMap("admins").getGroup()[0]);
            assertNull(saved.getRoleMap("admins").getUser());
            assertEquals("admins", saved.getActionPermission("admin").getRole()[0]);
            assertFalse(saved.getActionPermission("admin").getUnchecked());

            new FSAdmin("localhost", 24112, "jeefs", "admin", "admin").authenticate();
            // Both guest/guest and admin with a wrong password must be refused with
            // JMSSecurityException; reaching fail names the pair that got in.
            for (String[] up : new String[][] { { "guest", "guest" }, { "admin", "wrong" } }) {
                try {
                    new FSAdmin("localhost", 24112, "jeefs", up[0], up[1]).authenticate();
                    fail(up[0] + "/" + up[1]);
                } catch (JMSSecurityException expected) {
                }
            }
            FSAdmin guest = new FSAdmin("localhost", 24112, "jeefs", "guest", "guest");
            // Calling twice checks that the second call on the same FSAdmin is refused as well,
            // not only the first.
            for (int i = 0; i < 2; i++) {
                try {
                    guest.getServerDefinition();
                    fail("call " + i);
                } catch (JMSSecurityException expected) {
                }
            }

            adm.removeActionPermissions("admin");
            adm.removeRoleMap("admins");
            saved = (JmsServer) FastObjectLoader.load(conf.getPath());
            assertNull(saved.getRoleMap("admins"));
            // With the "admin" permission removed, getActionPermission("admin") on the saved
            // server yields a permission of type "all".
            assertEquals("all", saved.getActionPermission("admin").getType());
        } finally {
            broker.shutdown();
        }
    }
}
