package cfca.svs.api.pool;

import java.net.Socket;

/**
 * 连接池中的socket连接及其状态(0:空闲，1:使用中)
 * 
 */
public class SocketConnection {
	
	private Socket socket;
	
	/**
	 * volatile: the fixed pool reads the state under its lock while returnObject sets it from
	 * other threads.
	 */
	private volatile int state;
	
	public SocketConnection(Socket socket) {
		this.socket = socket;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
}
