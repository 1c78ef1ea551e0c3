/*
 * Holds the HTTP and HTTPS port numbers, a CRLF line terminator, a logger, and two server-socket
 * fields.
 */
package newagent.proxy;

import java.net.ServerSocket;

import org.apache.log4j.Logger;

public class ProxyServer {
	
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	static Logger log=Logger.getLogger("agent_log");
	
	static final String CRLF ="\r\n";
	
	public ServerSocket sso = null;
	public ServerSocket sslsso = null;

}
