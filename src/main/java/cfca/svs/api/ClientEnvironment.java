/*
 * Holds the client settings in public static fields and fills them from one of two sources: a
 * client.ini file read with Properties, or a ResourceBundle looked up by base name. Both loaders
 * set the same fields in the same order, map rsaHashAlgChoice to a signature algorithm name, and
 * then call initConnectionStragegy. That last call builds the socket manager from the freshly
 * loaded connect_type and poolSize. A loader must therefore run before connectionStragegy is used,
 * since it stays null until then.
 */
package cfca.svs.api;

import cfca.svs.api.pool.DynamicLengthSocketManager;
import cfca.svs.api.pool.FixedLengthSocketManager;
import cfca.svs.api.pool.ISocketManager;
import cfca.svs.api.pool.ShortSocketManager;
import cfca.svs.api.pool.SocketConnection;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class ClientEnvironment
{
	public static final String CLIENT_FILE = "client.ini";
	public static final String DEFAULT_CHARSET = "UTF-8";

	//不检查
	public static final String VERIFY_CERT_NOT_VERIFY = "0";
	//本地CRL检查
	public static final String VERIFY_CERT_CRL = "1";
	//LDAP检查
	public static final String VERIFY_CERT_LDAP = "2";
	//OCSP检查
	public static final String VERIFY_CERT_OCSP = "3";


	/**
	 * Both loaders reset this to 0 whenever they replace hosts.
	 */
	public static volatile int validateIndex = 0;
	//服务地址
	public static String[] hosts = "127.0.0.1".split(",");
	//端口
	public static int port = 8000;
	//是否加密传输
	public static boolean cipher = false;
	//RSA账户号
	public static String serviceIdRSA = null;
	//SM2账户号
	public static String serviceIdSM2 = null;
	//要进行P7验签的包文件
	public static String srcFilePath = "";
	//包含数字签名P7的文件
	public static String signFilePath = "";
	//验证证书方式选择
	public static String verifyCertType = "";
	//p7验签RSA的签名方式
	public static String rsaHashAlg = "";

	public static int connectTimeout = 3000;
	public static int readTimeout = 3000;
	//连接类型
	public static int connect_type = 1;
	//连接池大小
	public static int poolSize = 5;
	//是否开启强制检查
	public static String forceSocketCheck = "0";

	//连接管理
	public static ISocketManager<SocketConnection> connectionStragegy;

	//上传证书文件
	public static String uploadCertFilePath = "";
	//替换证书文件
	public static String replaceCertFilePath = "";
	//下载证书的DN信息
	public static String downLoadCertDN = "";
	//删除证书DN信息
	public static String deleteCertDN = "";

	/**
	 * 加载客户端配置文件
	 */
	public static void initClientEnvironment(String configPath)
			throws Exception
	{
		System.out.print("连接客户端配置文件路径："+configPath );
		Properties properties = new Properties();
		// The file is expected directly inside configPath; for example, "conf" gives
		// conf/client.ini on Unix. Try-with-resources closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream(configPath + File.separatorChar
				+ CLIENT_FILE)) {
			properties.load(in);
		}
		// Every key read below is required: getProperty returns null for a missing key, so trim
		// throws NullPointerException. Fields assigned before the failure keep their new values.
		// Only the whole value is trimmed, so "a, b" yields "a" and " b".
		hosts = properties.getProperty("hosts").trim().split(",");
		validateIndex = 0;
		// A non-numeric value throws NumberFormatException and stops the load at this point.
		port = Integer.parseInt(properties.getProperty("port").trim());
		poolSize = Integer.parseInt(properties.getProperty("pool_size").trim());
		connect_type = Integer.parseInt(properties.getProperty("connect_type")
				.trim());
		serviceIdRSA = properties.getProperty("serviceIdRSA").trim();
		serviceIdSM2 = properties.getProperty("serviceIdSM2").trim();
		verifyCertType =properties.getProperty("verifyCertType").trim();
		srcFilePath = properties.getProperty("srcFilePath").trim();
		signFilePath = properties.getProperty("signFilePath").trim();
		connectTimeout = Integer.parseInt(properties.getProperty("ConnectTimeout").trim());
		readTimeout = Integer.parseInt(properties.getProperty("ReadTimeout").trim());
		forceSocketCheck = properties.getProperty("forceSocketCheck").trim();

		uploadCertFilePath = properties.getProperty("uploadCertFilePath").trim();
		replaceCertFilePath = properties.getProperty("replaceCertFilePath").trim();
		downLoadCertDN = properties.getProperty("downLoadCertDN").trim();
		deleteCertDN = properties.getProperty("deleteCertDN").trim();
		
		String rsaHashAlgChoice = properties.getProperty("rsaHashAlgChoice").trim();
		// An empty value or "0" selects SHA-1. Any value other than 0, 1, 2 or empty leaves
		// rsaHashAlg at its previous value, which starts as "".
		if(rsaHashAlgChoice.equals("0") || rsaHashAlgChoice.equals(""))
		{
			rsaHashAlg = "SHA1withRSAEncryption";
		}
		else if(rsaHashAlgChoice.equals("1"))
		{
			rsaHashAlg = "SHA256withRSAEncryption";
		}
		else if(rsaHashAlgChoice.equals("2"))
		{
			rsaHashAlg = "SHA512withRSA";
		}
		System.out.println("是不是强迫检查："+forceSocketCheck.equals("1")+""+rsaHashAlg);
		// This runs last so that the manager is built from the connect_type and poolSize just
		// read.
		initConnectionStragegy();
	}


	/**
	 * 加载客户端配置文件
	 */
	public static void initClientEnvironmentForWeb(String configPath, boolean isUpdate)
			throws Exception
	{
		System.out.println("连接客户端配置文件路径："+configPath );
		if(isUpdate)
			ResourceBundle.clearCache(); //手动清空ResourceBundle缓存
		// configPath is a bundle base name resolved by the class loader with the China locale, not
		// a directory. A missing key makes getString throw MissingResourceException.
		ResourceBundle properties = ResourceBundle.getBundle(configPath, Locale.CHINA);
		hosts = properties.getString("hosts").trim().split(",");
		validateIndex = 0;
		port = Integer.parseInt(properties.getString("port").trim());
		poolSize = Integer.parseInt(properties.getString("pool_size").trim());
		connect_type = Integer.parseInt(properties.getString("connect_type")
				.trim());
		serviceIdRSA = properties.getString("serviceIdRSA").trim();
		serviceIdSM2 = properties.getString("serviceIdSM2").trim();
		verifyCertType =properties.getString("verifyCertType").trim();
		srcFilePath = properties.getString("srcFilePath").trim();
		signFilePath = properties.getString("signFilePath").trim();
		connectTimeout = Integer.parseInt(properties.getString("ConnectTimeout").trim());
		readTimeout = Integer.parseInt(properties.getString("ReadTimeout").trim());
		forceSocketCheck = properties.getString("forceSocketCheck").trim();

		uploadCertFilePath = properties.getString("uploadCertFilePath").trim();
		replaceCertFilePath = properties.getString("replaceCertFilePath").trim();
		downLoadCertDN = properties.getString("downLoadCertDN").trim();
		deleteCertDN = properties.getString("deleteCertDN").trim();

		String rsaHashAlgChoice = properties.getString("rsaHashAlgChoice").trim();
		if(rsaHashAlgChoice.equals("0") || rsaHashAlgChoice.equals(""))
		{
			rsaHashAlg = "SHA1withRSAEncryption";
		}
		else if(rsaHashAlgChoice.equals("1"))
		{
			rsaHashAlg = "SHA256withRSAEncryption";
		}
		else if(rsaHashAlgChoice.equals("2"))
		{
			rsaHashAlg = "SHA512withRSA";
		}
		initConnectionStragegy();
	}


	/**
	 * Synchronized so that concurrent calls do not interleave while building and sizing the
	 * manager. For example, connect_type 2 with poolSize 5 gives a FixedLengthSocketManager capped
	 * at 5. Type 0 gets no size limit, and any other value leaves the previous manager in place,
	 * or null.
	 */
	public static synchronized void initConnectionStragegy()
			throws Exception
	{
		if (connect_type == 0) {
			System.out.println("short");
			connectionStragegy = new ShortSocketManager<SocketConnection>();
		} else if (connect_type == 1) {
			System.out.println("dyn long");
			connectionStragegy = new DynamicLengthSocketManager<SocketConnection>();
			connectionStragegy.setMaxSize(poolSize);
		} else if (connect_type == 2) {
			System.out.println("fix long");
			connectionStragegy = new FixedLengthSocketManager<SocketConnection>();
			connectionStragegy.setMaxSize(poolSize);
		}
	}

}
