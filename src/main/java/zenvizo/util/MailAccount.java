package zenvizo.util;

/**
 * One mail box read by the mail gateway: server, protocol, login and reading options.
 * The password is kept in clear; toString masks it.
 */
public class MailAccount
{
	private String user;
	private String password;
	private String proto;
	private String host;
	/**
	 * -1 means not set, and describe then leaves the port out. Any other value, 0 included, is
	 * printed.
	 */
	private int port = -1;
	private String mbox;
	private String email;
	private boolean leaveMessagesOnServer;
	private boolean ssl;
	private boolean securedAuth;
	private int debugLevel;
	/**
	 * Write-only apart from the verbose description, where it is printed.
	 */
	private long pollingTimeout;
	private int timeout;
	/**
	 * time, pause, webmailMode, domainId and sp4mwarsUser have no setter in this class, so they
	 * keep the field defaults: 0, false and null.
	 */
	private long time;
	private boolean pause;
	private boolean webmailMode;
	private String domainId;
	private String sp4mwarsUser;

	public MailAccount()
	{
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	/** @return the clear password */
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/** @return "pop3" or "imap" */
	public String getProto()
	{
		return proto;
	}

	public void setProto(String proto)
	{
		this.proto = proto;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/** @return the server port, -1 when not set */
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/** @return the folder to read */
	public String getMbox()
	{
		return mbox;
	}

	public void setMbox(String mbox)
	{
		this.mbox = mbox;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isLeaveMessagesOnServer()
	{
		return leaveMessagesOnServer;
	}

	public void setLeaveMessagesOnServer(boolean b)
	{
		leaveMessagesOnServer = b;
	}

	public boolean isSsl()
	{
		return ssl;
	}

	public void setSsl(boolean b)
	{
		ssl = b;
	}

	/** @return whether APOP authentication is wanted */
	public boolean isSecuredAuth()
	{
		return securedAuth;
	}

	public void setSecuredAuth(boolean b)
	{
		securedAuth = b;
	}

	/** @return debug bits: 1 log record, 2 stderr, 4 nothing, 8 mail */
	public int getDebugLevel()
	{
		return debugLevel;
	}

	public void setDebugLevel(int debugLevel)
	{
		this.debugLevel = debugLevel;
	}

	/** @param t polling period of the gateway reading this account, in milliseconds */
	public void setPollingTimeout(long t)
	{
		pollingTimeout = t;
	}

	/** @return socket timeout in milliseconds, 0 for the reader's default */
	public int getTimeout()
	{
		return timeout;
	}

	/** @return time of the last recorded read, 0 when never read */
	public long getTime()
	{
		return time;
	}

	public boolean isPause()
	{
		return pause;
	}

	public boolean isWebmailMode()
	{
		return webmailMode;
	}

	public String getDomainId()
	{
		return domainId;
	}

	public String getSp4mwarsUser()
	{
		return sp4mwarsUser;
	}

	/** @return account description, password masked */
	@Override
	public String toString()
	{
		return describe(false, false);
	}

	/**
	 * @param verbose true adds every option of the account
	 * @return account description, password masked
	 */
	public String toString(boolean verbose)
	{
		return describe(verbose, false);
	}

	/** @return account description with the clear password */
	public String toStringClear()
	{
		return describe(false, true);
	}

	private String describe(boolean verbose, boolean clear)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(proto).append("://").append(user).append(':');
		// Masked unless clear is set, so toString and toString(boolean) never show the password;
		// only toStringClear does.
		sb.append(clear ? password : "****");
		sb.append('@').append(host);
		if (port != -1)
			sb.append(':').append(port);
		if (mbox != null)
			sb.append('/').append(mbox);
		if (email != null)
			sb.append(" <").append(email).append('>');
		if (verbose)
		{
			sb.append(" ssl=").append(ssl);
			sb.append(" securedAuth=").append(securedAuth);
			sb.append(" leaveMessagesOnServer=").append(leaveMessagesOnServer);
			sb.append(" debugLevel=").append(debugLevel);
			sb.append(" pollingTimeout=").append(pollingTimeout);
			sb.append(" timeout=").append(timeout);
			sb.append(" pause=").append(pause);
			sb.append(" webmailMode=").append(webmailMode);
			// Null values are left out here rather than printed as "null".
			if (domainId != null)
				sb.append(" domainId=").append(domainId);
			if (sp4mwarsUser != null)
				sb.append(" sp4mwarsUser=").append(sp4mwarsUser);
		}
		return sb.toString();
	}
}
