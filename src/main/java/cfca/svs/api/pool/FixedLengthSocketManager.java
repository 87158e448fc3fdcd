package cfca.svs.api.pool;

import cfca.svs.api.ClientEnvironment;
import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.MultiServerSocketFoctory;
import cfca.svs.api.util.XmlUtil;

import java.net.Socket;

/**
 * socket连接固定管理器
 * 
 */
public class FixedLengthSocketManager<E> implements ISocketManager<SocketConnection> {
	/**
	 * 连接池数组
	 */
	private static volatile SocketConnection[] connectionArray;
	
	/**
	 * 连接池指针
	 */
	private static volatile Integer pointer = 0;
	
	/**
	 * 初始化固定SOCKET连接池
	 * 
     * @param maxSize 连接池大小  
	 */
	public void setMaxSize(int maxSize) throws Exception {
		// 关闭旧连接池中的空闲连接
		for (int i = 0; null != connectionArray && i < connectionArray.length; i++) {
			if (null != connectionArray[i] && 0 == connectionArray[i].getState()) {
				connectionArray[i].getSocket().close();
			}
		}
		connectionArray = new SocketConnection[maxSize];
		// 初始化系统连接池
		for (int i = 0; i < maxSize; i++) {
			Socket socket = MultiServerSocketFoctory.createSocket();
			if (socket == null) {
				throw new Exception("当前没有可以用的服务器");
			} else {
				SocketConnection socketConnection = new SocketConnection(socket);
				connectionArray[i] = socketConnection;
			}
		}
	}
	
	/**
	 * 获取可用的 socket连接，并设置状态为1
	 * @return socketConnection
	 */
	public SocketConnection borrowObject() throws Exception {
		// 获取有效连接
		SocketConnection connection = null;
		// The array and pointer are static, so the class lock makes slot selection and the state
		// change atomic across all instances.
		synchronized (FixedLengthSocketManager.class) {
			while (true) {
				if (null == connectionArray || connectionArray.length <= 0) {
					continue;
				} else {
					// Wraps the pointer into range; e.g. length 4 and pointer 5 give slot 1. Busy
					// slots (state not 0) are skipped, so the scan keeps cycling until one frees.
					pointer = pointer % connectionArray.length;
					SocketConnection tmpSocketConnection = connectionArray[pointer];
					if (null == tmpSocketConnection || 0 != tmpSocketConnection.getState()) {
						pointer++;
						continue;
					} else {
						// Claimed before the check; an invalid connection keeps its slot and only
						// gets a new socket, its old one closed; with no server the slot is freed
						// again. The pointer stays here, so the next borrow skips this busy slot.
						tmpSocketConnection.setState(1);
						if (!checkValidation(tmpSocketConnection)) {
							tmpSocketConnection.getSocket().close();
							Socket socket = MultiServerSocketFoctory.createSocket();
							if (null == socket) {
								tmpSocketConnection.setState(0);
								throw new Exception("现在没有可用的服务器");
							} else {
								tmpSocketConnection.setSocket(socket);
							}
						}
						connection = tmpSocketConnection;
						break;
					}
				}
			}
		}
		return connection;
	}
	
	/**
	 * 返回设置状态为0
	 * @param socketConnection
	 */
	public boolean returnObject(SocketConnection socketConnection) {
		// Only resets the flag; the socket stays open in its slot for reuse.
		socketConnection.setState(0);
		return true;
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
		if ("1".equals(ClientEnvironment.forceSocketCheck)) {
			// 心跳检测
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
			// 被动检测
			if (null != socket && socket.isConnected() && !socket.isClosed()) {
				return true;
			} else {
				return false;
			}
		}
	}

	
	public void destory() {
	}
	
}
