/*
 * Opens client sockets with both a connect timeout and a read timeout, frames messages as a
 * four-byte big-endian length followed by that many bytes, and reads files whole. sendLengthValue
 * and readLengthValue are the two halves of one framing, so a message written by one on a peer is
 * read back complete by the other.
 */
package cfca.svs.api.util;

import cfca.svs.api.ClientEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * socket与文件读写工具类
 * 
 */
public class IoUtil {
	
	/**
	 * 创建客户端SOCKET，连接超时connectTimeout，读超时ClientEnvironment.readTimeout
	 */
	public static Socket createNewSocket(String host, int port, int connectTimeout) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			socket.setSoTimeout(ClientEnvironment.readTimeout);
		} catch (IOException e) {
			// The caller never gets a reference to a socket that failed to connect or configure,
			// so it is closed here before the exception is rethrown.
			socket.close();
			throw e;
		}
		return socket;
	}
	
	/**
	 * 发送报文：4字节大端长度，然后是报文内容
	 */
	public static void sendLengthValue(OutputStream out, byte[] value) throws IOException {
		DataOutputStream dataOut = new DataOutputStream(out);
		// For example, a 10-byte message goes out as the bytes 00 00 00 0A followed by the 10
		// message bytes.
		dataOut.writeInt(value.length);
		dataOut.write(value);
		dataOut.flush();
	}
	
	/**
	 * 读取整条报文；流结束时抛出EOFException
	 */
	public static byte[] readLengthValue(InputStream in) throws IOException {
		DataInputStream dataIn = new DataInputStream(in);
		// The length comes from the peer. readFully then blocks until every byte has arrived,
		// throws EOFException if the stream ends first, or throws SocketTimeoutException once the
		// socket's read timeout passes.
		byte[] value = new byte[dataIn.readInt()];
		dataIn.readFully(value);
		return value;
	}
	
	/**
	 * 读取文件内容
	 */
	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
	
	/**
	 * 读取保存的Base64签名或数字信封文件文本
	 */
	public static String readTextFile(String path) throws IOException {
		// The trim drops surrounding whitespace, such as a trailing newline in a saved file,
		// before the text is used as Base64.
		return new String(readFile(path), ClientEnvironment.DEFAULT_CHARSET).trim();
	}
}
