/*
 * Each borrow opens a fresh socket and marks it in use with state 1, and each return sets state 0
 * and closes that socket, so no pool is kept and setMaxSize and destory do nothing.
 */
package cfca.svs.api.pool;

import cfca.svs.api.util.MultiServerSocketFoctory;

import java.io.IOException;
import java.net.Socket;

/**
 * socket连接短连接管理器
 * 该管理不维持socket连接池
 */
public class ShortSocketManager<E> implements ISocketManager<SocketConnection> {
	
	/**
	 * 短连接不初始化SOCKET连接池
	 */
	public void setMaxSize(int maxSize) {
		// do nothing
	}
	
	/**
	 * 获取一个新 socket连接
	 * @return socketConnection
	 */
	public SocketConnection borrowObject() throws Exception{
		Socket socket = MultiServerSocketFoctory.createSocket();
		// A null socket means createSocket could not connect to any configured host, so the borrow
		// fails instead of handing out a connection with no socket.
		if (null == socket) {
			throw new Exception("现在没有可用的服务器");
		}
		SocketConnection socketConnection = new SocketConnection(socket);
		// 设置连接状态
		socketConnection.setState(1);
		return socketConnection;
	}
	
	/**
	 * socket连接用完关闭连接，并设置连接状态
	 */
	public boolean returnObject(SocketConnection client) {
		client.setState(0);
		Socket socket = client.getSocket();
		try {
			socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 检测连接是否有效
	 */
	public boolean checkValidation(SocketConnection socketConnection){
		Socket socket = socketConnection.getSocket();
		if (null != socket && socket.isConnected() && !socket.isClosed()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void destory() {
	}
	
}
