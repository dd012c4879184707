/*
 * Receives remote administrative calls for an AdminRem object and turns each one into a local
 * method call. dispatch maps the incoming call to an operation number, reads that operation's
 * arguments from the call's input stream, invokes the matching AdminRem method, and writes any
 * return value to the call's result stream. The numbers 0 to 30 link three places that must stay
 * aligned: the hash-to-number chain, the switch cases, and the order of the static operations
 * table returned by getOperations. Every case takes the same steps in the same order: read
 * arguments, release the input stream, invoke, then open the result stream for a normal return.
 */
package zenvizo.jms.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.security.Principal;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.server.deploy.runtime.RoleMap;

/**
 * Has no instance fields; its only state is the two static constants below, so the outcome of
 * dispatch depends only on its arguments and the target object.
 */
public final class AdminRem_Skel implements Skeleton {
	// Methods
	public Operation[] getOperations() {
		// Returns a copy so a caller that overwrites array slots cannot change the shared static
		// table. The copy is shallow, so the Operation entries themselves are the same objects.
		return (Operation[]) operations.clone();
	}

	/**
	 * obj must be an AdminRem, or the cast after number resolution throws ClassCastException
	 * before any argument is read. Exceptions thrown by the invoked AdminRem method pass out of
	 * dispatch unchanged. Only I/O and class-loading failures while reading or writing the streams
	 * are wrapped in RMI exceptions.
	 */
	public void dispatch(Remote obj, RemoteCall call,
			int opnum, long hash) throws Exception {
		// A negative operation number means the call is identified by its method hash
		if (opnum < 0) {
			// Each constant selects exactly one operation number. For example, a call arriving
			// with opnum -1 and hash 4880588628326872904L is rewritten to opnum 5 and handled by
			// the authenticate case. Adding an operation needs a new branch here, a new case
			// below, and a new table entry at the same index.
			if (hash == 471177497696754376L) {
				opnum = 0;
			} else if (hash == 3490073534987942674L) {
				opnum = 1;
			} else if (hash == -564589813665631038L) {
				opnum = 2;
			} else if (hash == -3725669356369901914L) {
				opnum = 3;
			} else if (hash == -5298931497588134551L) {
				opnum = 4;
			} else if (hash == 4880588628326872904L) {
				opnum = 5;
			} else if (hash == 5377800303464350639L) {
				opnum = 6;
			} else if (hash == -5402902159612952027L) {
				opnum = 7;
			} else if (hash == 1055215237767434913L) {
				opnum = 8;
			} else if (hash == 856776035024567125L) {
				opnum = 9;
			} else if (hash == 6034476289543074073L) {
				opnum = 10;
			} else if (hash == -6344055651174381516L) {
				opnum = 11;
			} else if (hash == -767936323043717703L) {
				opnum = 12;
			} else if (hash == -2124289822924602841L) {
				opnum = 13;
			} else if (hash == 311827151133415441L) {
				opnum = 14;
			} else if (hash == -6039094082700581265L) {
				opnum = 15;
			} else if (hash == 4428118156549374419L) {
				opnum = 16;
			} else if (hash == -7303976216051376434L) {
				opnum = 17;
			} else if (hash == -4358835894955865969L) {
				opnum = 18;
			} else if (hash == 8511139806614010468L) {
				opnum = 19;
			} else if (hash == -1792342474405662915L) {
				opnum = 20;
			} else if (hash == -5716726669263135389L) {
				opnum = 21;
			} else if (hash == 1009098213251820476L) {
				opnum = 22;
			} else if (hash == -1944195687831879065L) {
				opnum = 23;
			} else if (hash == -3408169726954645054L) {
				opnum = 24;
			} else if (hash == 270188980868512392L) {
				opnum = 25;
			} else if (hash == -6594989034533046387L) {
				opnum = 26;
			} else if (hash == 510124342478941134L) {
				opnum = 27;
			} else if (hash == -8965572557316046368L) {
				opnum = 28;
			} else if (hash == 7307200913932481832L) {
				opnum = 29;
			} else if (hash == -1795466624653009670L) {
				opnum = 30;
			} else {
				// A negative opnum whose hash matches none of the 31 constants is rejected here,
				// before the target object is cast or touched.
				throw new UnmarshalException("invalid method hash");
			}
		} else if (hash != INTERFACE_HASH) {
			// A non-negative opnum is used directly only when the caller's hash equals
			// INTERFACE_HASH. On a mismatch the caller was built against a different method list,
			// so its numbers cannot be relied on to mean the same operations.
			throw new SkeletonMismatchException("interface hash mismatch");
		}

		// The cast comes after number resolution, so a bad hash or a bad interface hash fails with
		// an RMI exception even if obj has the wrong type.
		AdminRem server = (AdminRem) obj;

		// A non-negative opnum that passed the interface hash check but lies outside 0 to 30 falls
		// through to the default branch.
		switch (opnum) {
		// The finally block gives the input stream back even when reading fails. The stream is
		// released before the server method runs, so all argument reading is finished before the
		// invocation.
		case 0:
			ActionPermission permission = null;
			try {
				ObjectInput in = call.getInputStream();
				// A null read from the stream is passed to the server method unchanged. A value of
				// the wrong class fails the cast with ClassCastException, which is not caught here
				// and so leaves dispatch unwrapped.
				permission = (ActionPermission) in.readObject();
			} catch (IOException e) {
				// IOException and ClassNotFoundException are both reported as UnmarshalException
				// with the original as cause. The caller therefore sees an argument-reading
				// failure rather than a raw stream error.
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			// Runs only after the argument is fully read and the input stream released. If it
			// throws, the result stream is never opened here and the exception leaves dispatch.
			server.addActionPermissions(permission);
			try {
				// For a void method the result stream is opened with true to mark a normal return,
				// but nothing is written to it.
				call.getResultStream(true);
			} catch (IOException ioe) {
				// A failure here happens after the server method has already run, so its effect
				// has taken place even though the caller sees a MarshalException.
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		// Cases 1 to 4 repeat the steps of case 0 with a different argument type and target
		// method; only the cast and the call differ.
		case 1:
			DestinationDefinition dd = null;
			try {
				ObjectInput in = call.getInputStream();
				dd = (DestinationDefinition) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.addDestinationDefinition(dd);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 2:
			GatewayDefinition gd = null;
			try {
				ObjectInput in = call.getInputStream();
				gd = (GatewayDefinition) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.addGatewayDefinition(gd);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 3:
			Principal principal = null;
			try {
				ObjectInput in = call.getInputStream();
				principal = (Principal) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.addPrincipal(principal);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 4:
			RoleMap rm = null;
			try {
				ObjectInput in = call.getInputStream();
				rm = (RoleMap) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.addRoleMap(rm);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 5:
			String name = null;
			String password = null;
			try {
				ObjectInput in = call.getInputStream();
				// Arguments are read in declaration order, name first and then password. The
				// caller must write them in that order, or the two strings arrive swapped with no
				// error.
				name = (String) in.readObject();
				password = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			// Declared void in the operations table, so the outcome reaches the caller only as a
			// normal return or as an exception thrown from this call.
			server.authenticate(name, password);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 6:
			ActionPermission[] result = null;
			// Operations without arguments still release the input stream before invoking, keeping
			// the same order of steps as cases that read arguments.
			call.releaseInputStream();
			result = server.getActionPermissions();
			try {
				ObjectOutput out = call.getResultStream(true);
				// The array is written as one object, so a null return reaches the caller as null
				// and an empty array as an empty array.
				out.writeObject(result);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 7:
			String destName = null;
			try {
				ObjectInput in = call.getInputStream();
				destName = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			DestinationDefinition tmpD = null;
			// The lookup result is written back with no check in this case, so a null return
			// reaches the caller as null.
			tmpD = server.getDestinationDefinition(destName);
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(tmpD);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 8:
			String gatewayName = null;
			try {
				ObjectInput in = call.getInputStream();
				gatewayName = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			GatewayDefinition tmpGD = null;
			tmpGD = server.getGatewayDefinition(gatewayName);
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(tmpGD);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 9:
			String principalName = null;
			try {
				ObjectInput in = call.getInputStream();
				principalName = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			Principal principalResult = null;
			// Takes a name string but returns a java.security.Principal, the same type that case 3
			// reads as its argument.
			principalResult = server.getPrincipal(principalName);
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(principalResult);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 10:
			Principal[] principals = null;
			call.releaseInputStream();
			// If any element of the returned array cannot be serialized, writeObject throws an
			// IOException. That becomes a MarshalException after getPrincipals has already run.
			principals = server.getPrincipals();
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(principals);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 11:
			RoleMap[] roleMaps = null;
			call.releaseInputStream();
			roleMaps = server.getRoleMaps();
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(roleMaps);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 12:
			ServerDefinition serverDefinition = null;
			call.releaseInputStream();
			serverDefinition = server.getServerDefinition();
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(serverDefinition);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 13:
			String destinationToCheck = null;
			try {
				ObjectInput in = call.getInputStream();
				destinationToCheck = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			boolean destinationRunning = false;
			// The boolean is computed before the result stream is opened, so a failing check
			// throws without any return value being started.
			destinationRunning = server.isDestinationRunning(destinationToCheck);
			try {
				ObjectOutput out = call.getResultStream(true);
				// Written with writeBoolean as a primitive rather than with writeObject, so the
				// caller must read it back as a primitive boolean.
				out.writeBoolean(destinationRunning);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 14:
			String gatewayToCheck = null;
			try {
				ObjectInput in = call.getInputStream();
				gatewayToCheck = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			boolean gatewayRunning = false;
			gatewayRunning = server.isGatewayRunning(gatewayToCheck);
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeBoolean(gatewayRunning);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 15:
			DestinationDefinition[] destinations = null;
			call.releaseInputStream();
			// Takes no argument although its name resembles the single-item lookups. Table entry
			// 15 records that it returns an array.
			destinations = server.listDestinationDefinition();
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(destinations);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 16:
			GatewayDefinition[] gateways = null;
			call.releaseInputStream();
			gateways = server.listGatewayDefinition();
			try {
				ObjectOutput out = call.getResultStream(true);
				out.writeObject(gateways);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 17:
			String permissionName = null;
			try {
				ObjectInput in = call.getInputStream();
				permissionName = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			// Removal cases 17 to 21 each read only a name string, whereas the add and set cases
			// read the whole object.
			server.removeActionPermissions(permissionName);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 18:
			String destinationToRemove = null;
			try {
				ObjectInput in = call.getInputStream();
				destinationToRemove = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.removeDestinationDefinition(destinationToRemove);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 19:
			String gatewayToRemove = null;
			try {
				ObjectInput in = call.getInputStream();
				gatewayToRemove = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.removeGatewayDefinition(gatewayToRemove);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 20:
			String principalToRemove = null;
			try {
				ObjectInput in = call.getInputStream();
				principalToRemove = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.removePrincipal(principalToRemove);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 21:
			String roleMapName = null;
			try {
				ObjectInput in = call.getInputStream();
				roleMapName = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.removeRoleMap(roleMapName);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 22:
			ActionPermission ap = null;
			try {
				ObjectInput in = call.getInputStream();
				ap = (ActionPermission) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			// Cases 22 to 26 use the same read, invoke and acknowledge steps as cases 0 to 4 and
			// differ only in the target method. setServerDefinition at 26 has no add counterpart.
			server.setActionPermissions(ap);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 23:
			DestinationDefinition dd1 = null;
			try {
				ObjectInput in = call.getInputStream();
				dd1 = (DestinationDefinition) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.setDestinationDefinition(dd1);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 24:
			GatewayDefinition gd1 = null;
			try {
				ObjectInput in = call.getInputStream();
				gd1 = (GatewayDefinition) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.setGatewayDefinition(gd1);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 25:
			RoleMap rm1 = null;
			try {
				ObjectInput in = call.getInputStream();
				rm1 = (RoleMap) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.setRoleMap(rm1);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 26:
			ServerDefinition sd = null;
			try {
				ObjectInput in = call.getInputStream();
				sd = (ServerDefinition) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.setServerDefinition(sd);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 27:
			String destinationToStart = null;
			try {
				ObjectInput in = call.getInputStream();
				destinationToStart = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			// Start and stop cases 27 to 30 pass the name read from the stream straight through;
			// any state change happens inside the server method.
			server.startDestination(destinationToStart);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 28:
			String gatewayToStart = null;
			try {
				ObjectInput in = call.getInputStream();
				gatewayToStart = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.startGateway(gatewayToStart);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 29:
			String destinationToStop = null;
			try {
				ObjectInput in = call.getInputStream();
				destinationToStop = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.stopDestination(destinationToStop);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		case 30:
			String gatewayToStop = null;
			try {
				ObjectInput in = call.getInputStream();
				gatewayToStop = (String) in.readObject();
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling arguments",
						e);
			} finally {
				call.releaseInputStream();
			}
			server.stopGateway(gatewayToStop);
			try {
				call.getResultStream(true);
			} catch (IOException ioe) {
				throw new MarshalException("error marshalling return", ioe);
			}
			break;
		default:
			// Reached only for non-negative numbers outside 0 to 30. Negative numbers never get
			// here, because the hash chain either remaps or rejects them.
			throw new UnmarshalException("invalid method number");
		}
	}

	// Fields
	private static final long INTERFACE_HASH = 3154418608965982609L;
	/**
	 * Entry i describes operation number i, with array returns written as a trailing [].
	 * Reordering entries without also reordering the cases and the hash mapping would make
	 * getOperations describe the wrong methods.
	 */
	private static final Operation[] operations = {
			new Operation("void addActionPermissions(zenvizo.jms.server.conf.ActionPermission)"),
			new Operation("void addDestinationDefinition(zenvizo.jms.server.conf.DestinationDefinition)"),
			new Operation("void addGatewayDefinition(zenvizo.jms.gw.GatewayDefinition)"),
			new Operation("void addPrincipal(java.security.Principal)"),
			new Operation("void addRoleMap(zenvizo.server.deploy.runtime.RoleMap)"),
			new Operation("void authenticate(java.lang.String, java.lang.String)"),
			new Operation("zenvizo.jms.server.conf.ActionPermission getActionPermissions()[]"),
			new Operation("zenvizo.jms.server.conf.DestinationDefinition getDestinationDefinition(java.lang.String)"),
			new Operation("zenvizo.jms.gw.GatewayDefinition getGatewayDefinition(java.lang.String)"),
			new Operation("java.security.Principal getPrincipal(java.lang.String)"),
			new Operation("java.security.Principal getPrincipals()[]"),
			new Operation("zenvizo.server.deploy.runtime.RoleMap getRoleMaps()[]"),
			new Operation("zenvizo.jms.server.conf.ServerDefinition getServerDefinition()"),
			new Operation("boolean isDestinationRunning(java.lang.String)"),
			new Operation("boolean isGatewayRunning(java.lang.String)"),
			new Operation("zenvizo.jms.server.conf.DestinationDefinition listDestinationDefinition()[]"),
			new Operation("zenvizo.jms.gw.GatewayDefinition listGatewayDefinition()[]"),
			new Operation("void removeActionPermissions(java.lang.String)"),
			new Operation("void removeDestinationDefinition(java.lang.String)"),
			new Operation("void removeGatewayDefinition(java.lang.String)"),
			new Operation("void removePrincipal(java.lang.String)"),
			new Operation("void removeRoleMap(java.lang.String)"),
			new Operation("void setActionPermissions(zenvizo.jms.server.conf.ActionPermission)"),
			new Operation("void setDestinationDefinition(zenvizo.jms.server.conf.DestinationDefinition)"),
			new Operation("void setGatewayDefinition(zenvizo.jms.gw.GatewayDefinition)"),
			new Operation("void setRoleMap(zenvizo.server.deploy.runtime.RoleMap)"),
			new Operation("void setServerDefinition(zenvizo.jms.server.conf.ServerDefinition)"),
			new Operation("void startDestination(java.lang.String)"),
			new Operation("void startGateway(java.lang.String)"),
			new Operation("void stopDestination(java.lang.String)"),
			new Operation("void stopGateway(java.lang.String)") };

}
