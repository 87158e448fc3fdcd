package cfca.svs.api.pool;

/**
 * Implementations mark a borrowed connection 1 and a returned one 0; fixed pools reuse only state
 * 0.
 */
public interface ISocketManager<E> {
	/**
	 * 初始化SOCKET连接池
	 * 
	 * @param maxSize 连接池大小
	 */
    public void setMaxSize(int maxSize) throws Exception;
    
    /**
	 * 获取可用的 socket连接
	 * @return socketConnection
	 */
	public E borrowObject() throws Exception;

	/**
	 * socket连接放回管理器
	 * @param client
	 */
	public boolean returnObject(E client);
	
	/**
	 * 检测连接是否有效
	 * @param client 待检测的连接
	 * @return 
	 * true:该socket连接有效;
	 * false:该socket连接无效;
	 */
	public boolean checkValidation(E client);
	
	/**
	 * 清空连接池
	 */
	public void destory();
}
