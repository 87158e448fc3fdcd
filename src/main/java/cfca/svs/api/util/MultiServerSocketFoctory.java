/*
 * Opens a client socket to the configured port, trying the host at the shared validateIndex first
 * and, on failure, retrying each host in turn under a lock.
 */
package cfca.svs.api.util;

import cfca.svs.api.ClientEnvironment;

import java.net.Socket;

/**
 * 创建客户端SOCKET的工具类
 * 
 *
 */
public class MultiServerSocketFoctory {
	/**
	 * 创建一个客户端的SOCKET
	 * 
	 */
	public static Socket createSocket() {
		try {
			return IoUtil.createNewSocket(ClientEnvironment.hosts[ClientEnvironment.validateIndex], ClientEnvironment.port, ClientEnvironment.connectTimeout);
		} catch (Exception e) {  // socket生成失败
			synchronized (ClientEnvironment.hosts) {
				int hostsSize = ClientEnvironment.hosts.length;
				for (int i = 0; i < hostsSize; i++) {
					int first = ClientEnvironment.validateIndex;
					String host = ClientEnvironment.hosts[first];
					try {
						System.out.println("connect again" + host);
						return IoUtil.createNewSocket(host, ClientEnvironment.port, ClientEnvironment.connectTimeout);
					} catch (Exception ex) {
						// A failed host moves the shared index on by one, wrapping; with 3 hosts,
						// index 2 becomes 0, and later calls start from that host.
						ClientEnvironment.validateIndex = (first + 1) % hostsSize;
					}
				}
			}
		}
		return null;
	}
}
