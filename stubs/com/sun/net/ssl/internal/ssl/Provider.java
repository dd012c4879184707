/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JDK 8 compatibility alias of the SunJSSE
 * provider, which JDK 17 no longer has. JSSE is always installed on JDK 17 under the name
 * "SunJSSE", so Security.addProvider(new Provider()) finds that name taken and adds nothing, as it
 * did on JDK 8.
 */
package com.sun.net.ssl.internal.ssl;

/**
 * The SunJSSE provider alias (holds no services of its own).
 */
public final class Provider extends java.security.Provider
{
  private static final long serialVersionUID = 1L;

  public Provider()
  {
    super("SunJSSE", 1.8, "Sun JSSE provider (alias of the installed SunJSSE)");
  }
}
