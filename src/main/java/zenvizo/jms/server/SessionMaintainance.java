package zenvizo.jms.server;

import java.net.InetAddress;

/**
 * Interface de maintenance des session
 * 
 */
public interface SessionMaintainance {
	/**
	 * Verifie les temps d'inactivite des Sessions
	 * @return true si on doit fermer les connections associees
	 */
	public boolean checkUnused();

	/**
	 * Abandon des travaux de cette session
	 * et fermeture de la connection basee dessous et de ses statuts
	 */
	public void abort();
	
	/**
	 * Host of the client owning the session.
	 */
	public InetAddress getClientHost();

	/**
	 * Time of the last activity seen on the session.
	 */
	public long getLastExec();
}
