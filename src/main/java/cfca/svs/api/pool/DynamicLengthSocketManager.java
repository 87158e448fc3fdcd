package cfca.svs.api.pool;

import cfca.svs.api.ClientEnvironment;
import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.MultiServerSocketFoctory;
import cfca.svs.api.util.XmlUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * socket连接动态管理器
 * 
 */
public class DynamicLengthSocketManager<E> implements ISocketManager<SocketConnection> {
	
	/**
	 * 连接池管理队列
	 */
	public static BlockingQueue<SocketConnection> socketBlockingQueue;
	
	/**
	 * 初始化扩展SOCKET连接池
	 * 
     * @param maxSize 连接池大小  
	 */
	public void setMaxSize(int maxSize) throws Exception {
		// 关闭旧连接池中的空闲连接
		if (null != socketBlockingQueue) {
			destory();
		}
		// 初始化连接池大小
		socketBlockingQueue = new ArrayBlockingQueue<SocketConnection>(maxSize);
		// 初始化系统连接池
		try {
			// Each new connection passes through returnObject so it enters the queue marked idle
			// (state 0); a null socket aborts setup and leaves the queue only partly filled.
			for (int i = 0; i < maxSize; i++) {
				Socket socket = MultiServerSocketFoctory.createSocket();
				if (socket == null) {
					throw new Exception("当前没有可以用的服务器");
				} else {
					SocketConnection socketConnection = new SocketConnection(socket);
					// 设置连接状态
					returnObject(socketConnection);
				}
			}
		} catch (Exception e) {
			System.err.println("初始化动态SOKCET连接池失败");
			e.printStackTrace();
			throw new Exception(e);
		}
    }
	
	/**
	 * 获取可用的 socket连接
	 * @return socketConnection
	 */
	public SocketConnection borrowObject() throws Exception{
		// 获取有效连接，队列为空时继续等待
		SocketConnection socketConnection = null;
		// poll returns null on timeout, so the loop keeps waiting until some connection is queued.
		while (null == socketConnection) {
			socketConnection = socketBlockingQueue.poll(ClientEnvironment.connectTimeout, TimeUnit.MILLISECONDS);
			// 连接失效，重新创建
			if (null != socketConnection && !checkValidation(socketConnection)) {
				// A stale connection's socket is closed and a fresh socket replaces it, handed out
				// marked in use (state 1); with no server the closed one is queued again, keeping
				// its place in the pool.
				closeConnection(socketConnection.getSocket());
				Socket socket = MultiServerSocketFoctory.createSocket();
				if (null == socket) {
					returnObject(socketConnection);
					throw new Exception("现在没有可用的服务器");
				} else {
					socketConnection = new SocketConnection(socket);
					// 设置连接状态
					socketConnection.setState(1);
					break;
				}
			}
		}
		return socketConnection;

	}
	
	/**
	 * socket连接放回管理器
	 * @param socketConnection
	 */
	public boolean returnObject(SocketConnection socketConnection) {
		// Connections beyond poolSize are closed instead of queued; offer also returns false when
		// the queue, sized maxSize at setup, is full.
		if (socketBlockingQueue.size() > ClientEnvironment.poolSize) {
			// 连接池超出限定大小，关闭连接
			closeConnection(socketConnection.getSocket());
			socketConnection = null;
			return false;
		} else {
			// 设置连接状态
			socketConnection.setState(0);
			return socketBlockingQueue.offer(socketConnection);
		}
	}
	
	/**
	 * 关闭socket连接
	 * @param socket 待关闭标准socket
	 */
	private void closeConnection(Socket socket) {
		try {
			socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 检测连接是否有效
	 * 
	 * @param socketConnection 待检测的连接
	 * 
	 * @return true:该socket连接有效   false:该socket连接无效
	 */
	public boolean checkValidation(SocketConnection socketConnection){
		// 连接是否有效
		boolean valid = true;	
		Socket socket = socketConnection.getSocket();
		// With forceSocketCheck "1", a heartbeat (TxCode 0000) must get ErrorCode "0" back; any
		// send, read or parse error counts as invalid.
		if ("1".equals(ClientEnvironment.forceSocketCheck)) {
			String request = "<Request><Head><TxCode>0000</TxCode></Head></Request>";
			try {
				IoUtil.sendLengthValue(
						socket.getOutputStream(),
						request.getBytes("UTF-8"));
				String response = new String(IoUtil.readLengthValue(socket
						.getInputStream()), "UTF-8");
				valid = "0".equals(XmlUtil.getNodeText(response,
						"ErrorCode"));
			} catch (Exception ex) {
				valid = false;
			}
			return valid;
		} else {
			// Otherwise only the local socket state is checked, which does not show a link the
			// peer has dropped.
			if (null != socket && socket.isConnected() && !socket.isClosed()) {
				return true;
			} else {
				return false;
			}
		}
	}

	
	public void destory() {
		// Closes the queued sockets and empties the queue.
		for (SocketConnection socketConnection : socketBlockingQueue) {
			closeConnection(socketConnection.getSocket());
		}
		socketBlockingQueue.clear();
	}

}
