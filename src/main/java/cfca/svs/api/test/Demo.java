/*
 * Runs an interactive console client for a signing and verification server. main builds one Demo,
 * whose constructor loads the client configuration and opens a reader on standard input. It then
 * loops: it shows the menu, reads a code and runs the matching test method. Each test prompts
 * through the shared static reader, calls one SVBusiness operation and hands the XML response
 * string to dealResponse, which reports success only when ErrorCode is "0". Sign and envelope
 * tests write their Base64 result to ClientEnvironment.signFilePath, and allFuctionTest reads that
 * file back so each signature feeds the next verification. Exceptions from a test reach main's
 * catch, which prints them and shows the menu again.
 */
package cfca.svs.api.test;

import cfca.svs.api.ClientEnvironment;
import cfca.svs.api.SVBusiness;
import cfca.svs.api.StatisticsTest;
import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.XmlUtil;
import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 签名验签服务器功能测试程序
 * 
 */
public class Demo {

	/**
	 * Created in the constructor after configuration loading. Every instance test sends its
	 * request through this one object.
	 */
	private SVBusiness svBusiness = null;
	/**
	 * Static so that printMessage and the other static helpers can read input. It is only assigned
	 * in the constructor, so a Demo must exist before printMessage runs; main follows that order.
	 */
	private static BufferedReader reader = null;

	public Demo() {
		try {
			// A failed initialisation is only printed, so construction carries on. SVBusiness is
			// then built whether or not the configuration loaded.
			ClientEnvironment.initClientEnvironmentForWeb("config", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.svBusiness = new SVBusiness();
		reader = new BufferedReader(new InputStreamReader(System.in));
	}

	public static void main(String[] args) {
		// Must come before printMessage. Otherwise reader is still null, readLine throws inside
		// printMessage's catch, and the resulting null choice makes the loop exit at once.
		Demo demo = new Demo();
		String choose = printMessage();
		// The loop never ends by itself; only the "99"/null branch leaves it, through System.exit.
		while (true) {
			// Codes 0 to 9 match both with and without a leading zero ("7" or "07"). Codes from 10
			// upward match only as written. The try covers the dispatch and the re-prompt, so an
			// exception from any test lands in the catch below and the session continues.
			try {
				// 空转测试
				if ("0".equals(choose) || "00".equals(choose)) {
					demo.emptyTest();
				}
				// RSA P1
				else if ("1".equals(choose) || "01".equals(choose)) {
					demo.rsaP1SignTest();
				}
				else if ("2".equals(choose) || "02".equals(choose)) {
					demo.rsaP1VerifyTest();
				}
				
				// RSA P7 非分离式
				else if ("3".equals(choose) || "03".equals(choose)) {
					demo.rsaP7SignTest();
				}
				else if ("4".equals(choose) || "04".equals(choose)) {
					demo.rsaP7VerifyTest();
				}
				
				// RSA P7 分离式
				else if ("5".equals(choose) || "05".equals(choose)) {
					demo.rsaP7DetachSignTest();
				}
				else if ("6".equals(choose) || "06".equals(choose)) {
					demo.rsaP7DetacheVerifyTest();
				}
				
				// 验证证书有效性
				else if ("7".equals(choose) || "07".equals(choose)) {
					demo.certVerifyTest();
				}
				
				// SM2 P1
				else if ("8".equals(choose) || "08".equals(choose)) {
					demo.sm2p1SignTest();
				}
				else if ("9".equals(choose) || "09".equals(choose)) {
					demo.sm2p1VerifyTest();
				}
				
				// SM2 P7 非分离式
				else if ("10".equals(choose)) {
					demo.sm2p7SignTest();
				}
				else if ("11".equals(choose)) {
					demo.sm2p7VerifyTest();
				}
				// SM2 P7 分离式
				else if ("12".equals(choose)) {
					demo.sm2p7DetachSignTest();
				}
				else if ("13".equals(choose)) {
					demo.sm2p7DetacheVerifyTest();
				}
				// RSA PKCS#1带hash消息签名
				else if ("14".equals(choose)) {
					demo.rsaP1HashSignTest();
				}
				else if ("15".equals(choose)) {
					demo.rsaP1HashVerifyTest();
				}
				
				// RSA PKCS#7带hash消息分离式签名
				else if ("16".equals(choose)) {
					demo.rsaP7DetacheHashSignTest();
				}
				else if ("17".equals(choose)) {
					demo.rsaP7DetacheHashVerifyTest();
				}
				
				// SM2 PKCS#1带hash消息签名
				else if ("18".equals(choose)) {
					demo.sm2P1HashSignTest();
				}
				else if ("19".equals(choose)) {
					demo.sm2P1HashVerifyTest();
				}
				
				// SM2 PKCS#7带hash消息分离式签名
				else if ("20".equals(choose)) {
					demo.sm2p7HashDetacheSignTest();
				}
				else if ("21".equals(choose)) {
					demo.sm2p7DetacheHashVerifyTest();
				}
				
				//数字信封
				else if ("22".equals(choose)) {
					demo.envelopMsg();
				}
				else if ("23".equals(choose)) {
					demo.openEnvelopMsg();
				}
				else if ("24".equals(choose)) {
					demo.uploadUserCert();
				}
				else if ("25".equals(choose)) {
					demo.downloadUserCert();
				}
				else if ("26".equals(choose)) {
					demo.replaceUserCert();
				}
				else if ("27".equals(choose)) {
					demo.deleteUserCert();
				}
				else if ("28".equals(choose)) {
					demo.getCertFromP7SignData();
				}
				// 更新参数
				else if ("66".equals(choose)) {
					// Static, so it is called without the demo instance. It reloads configuration
					// that later tests read from ClientEnvironment.
					updateConfigParams();
				}
				// 双连接测试
				else if ("77".equals(choose)) {
					demo.doubleAliveTest();
				}
				// 全功能测试
				else if ("88".equals(choose)) {
					demo.allFuctionTest();
				}
				// 退出测试；输入结束时（printMessage返回null）同样退出
				else if ("99".equals(choose) || null == choose) {
					System.exit(0);
				}
				// An unknown code matches no branch. The menu is then simply shown again.
				System.out.println("");
				choose = printMessage();
			} catch (Exception e) {
				// Reached by any exception a test throws, including the IOException from
				// chooseRSAHashAlg or chooseVerifyCertType on an unlisted answer. No server
				// request has been sent at that point. The message is printed and a fresh code is
				// read, so one bad entry does not end the program.
				e.printStackTrace();
				System.out.println("输入有误,错误信息是 : " + e.getMessage() + " 请重新输入!");
				System.out.println("");
				choose = printMessage();
			}
		}
	}

	/**
	 * Prints the full menu and returns the trimmed line the user typed, or null when nothing could
	 * be read. main's dispatch depends on this null: it treats it the same as "99".
	 */
	public static String printMessage() {
		System.out.println("*****************************************");
		System.out.println("          签名验签服务器功能测试程序       ");
		System.out.println("*****************************************");
		System.out.println("\t00:"+ "\t空转测试");
		System.out.println("\t01:"+ "\tRSA PKCS#1消息签名");
		System.out.println("\t02:"+ "\tRSA PKCS#1消息验签");
		System.out.println("\t03:"+ "\tRSA PKCS#7非分离式消息签名");
		System.out.println("\t04:"+ "\tRSA PKCS#7非分离式消息验签");
		System.out.println("\t05:"+ "\tRSA PKCS#7分离式消息签名");
		System.out.println("\t06:"+ "\tRSA PKCS#7分离式消息验签");
		System.out.println("----------------------------------------------");
		System.out.println("\t07:"+ "\t验证证书有效性");
		System.out.println("-----------------------");
		System.out.println("\t08:"+ "\tSM2 PKCS#1消息签名");
		System.out.println("\t09:"+ "\tSM2 PKCS#1消息验签");
		System.out.println("\t10:"+ "\tSM2 PKCS#7非分离式消息签名");
		System.out.println("\t11:"+ "\tSM2 PKCS#7非分离式消息验签");
		System.out.println("\t12:"+ "\tSM2 PKCS#7分离式消息签名");
		System.out.println("\t13:"+ "\tSM2 PKCS#7分离式消息验签");
		System.out.println("----------------------------------------------");
		System.out.println("\t14:"+ "\tRSA PKCS#1消息签名(带Hash)");
		System.out.println("\t15:"+ "\tRSA PKCS#1消息验签(带Hash)");
		System.out.println("\t16:"+ "\tRSA PKCS#7分离式消息签名(带Hash)");
		System.out.println("\t17:"+ "\tRSA PKCS#7分离式消息验签(带Hash)");
		System.out.println("----------------------------------------------");
		System.out.println("\t18:"+ "\tSM2 PKCS#1消息签名(带Hash)");
		System.out.println("\t19:"+ "\tSM2 PKCS#1消息验签(带Hash)");
		System.out.println("\t20:"+ "\tSM2 PKCS#7分离式消息签名(带Hash)");
		System.out.println("\t21:"+ "\tSM2 PKCS#7分离式消息验签(带Hash)");
		System.out.println("----------------------------------------------");
		System.out.println("\t22:"+ "\t数字信封消息加密(只针对用户公钥证书)");
		System.out.println("\t23:"+ "\t数字信封消息解密");
		System.out.println("----------------------------------------------");
		System.out.println("\t24:"+ "\t上传用户公钥证书");
		System.out.println("\t25:"+ "\t下载用户公钥证书");
		System.out.println("\t26:"+ "\t替换用户公钥证书");
		System.out.println("\t27:"+ "\t删除用户公钥证书");
		System.out.println("----------------------------------------------");
		System.out.println("\t28:"+ "\t从P7签名结果得到证书");
		System.out.println("----------------------------------------------");
		System.out.println("\t66:"+ "\t更新配置参数 ");
		System.out.println("\t77:"+ "\t双连接测试");
		System.out.println("\t88:"+ "\t全功能测试");
		System.out.println("\t99:"+ "\t退出测试");
		System.out.println("*****************************************");
		System.out.println("请输入选项:");
		// Reads through the static reader that every prompt uses. Input is trimmed, so spaces
		// around the code are ignored.
		String choose = null;
		try {
			// At end of input readLine returns null, so trim throws a NullPointerException. The
			// catch below prints it and choose stays null, which main then treats as an exit
			// request.
			choose = reader.readLine().trim();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return choose;
	}
	
	/***************************************************************************
	 * ===========================配置参数更新测试===========================
	 **************************************************************************/
	/**
	 * 更新配置文件参数
	 */
	public static void updateConfigParams() {
		// Same call as the constructor's but with the flag set to true. Failures are printed here
		// and not rethrown, so main's catch never sees them and the old settings may remain in
		// effect.
		try {
			ClientEnvironment.initClientEnvironmentForWeb("config" ,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/***************************************************************************
	 * ===========================空转测试===========================
	 **************************************************************************/
	/**
	 * 空转
	 * @throws Exception 
	 */
	public void emptyTest() throws Exception {
		// Sends a request that carries no data and only reports the outcome through dealResponse.
		// Nothing is saved.
		String typeInfo = "空转报文测试  ";
		String response = this.svBusiness.emptyTest();
		this.dealResponse(response, typeInfo);
	}
	
	/***************************************************************************
	 * ===========================输入参数选择===========================
	 **************************************************************************/
	/**
	 * 处理服务器返回的响应
	 * @param response
	 * @return
	 */
	private boolean dealResponse(String response, String typeInfo) {
		// Returns true only when the ErrorCode node text is exactly "0". For example "00", an
		// empty text or a null all fall to the failure branch. That branch prints the code
		// together with the ErrorDesc node. Callers use the boolean to decide whether to print and
		// save the result.
		System.out.println();
		// An empty response only prints a warning and does not return early. The ErrorCode lookup
		// below still runs on the empty string and decides the result.
		if ("".equals(response)) {
			System.out.println("Socket 可能发生 通讯异常");
		}
		String errorCode = XmlUtil.getNodeText(response, "ErrorCode");
		if ("0".equals(errorCode)) {
			System.out.println(typeInfo + "成功");
			return true;
		} else {
			System.out.println(typeInfo + "失败");
			System.out.println("失败信息为:" + errorCode + " 错误信息为:" + XmlUtil.getNodeText(response, "ErrorDesc"));
			return false;
		}
	}
	
	/**
	 * 请选择RSA HASH算法
	 */
	public String chooseRSAHashAlg() throws Exception {
		// Turns the user's answer into the algorithm name string passed to SVBusiness: "0" gives
		// SHA1withRSAEncryption, "1" gives SHA256withRSAEncryption and "2" gives SHA512withRSA.
		// Any other answer throws IOException, which ends the current test before any request is
		// sent.
		System.out.println("请选择RSA-HASH算法(0:SHA1，1：SHA256，2:SHA512)");
		String hashAlgChoice = reader.readLine().trim();
		if (hashAlgChoice.equals("0") || hashAlgChoice.equals(" ")) {
			return"SHA1withRSAEncryption";
		} else if (hashAlgChoice.equals("1")) {
			return"SHA256withRSAEncryption";
		} else if (hashAlgChoice.equals("2")) {
			return"SHA512withRSA";
		} else {
			throw new IOException("请选择正确的HASH算法");
		}
	}
	
	/**
	 * 请选择验证证书标识
	 */
	public String chooseVerifyCertType() throws Exception {
		// Returns the flag string "0" or "1" that the verify calls take as verifyCertType. Any
		// other answer throws IOException, which main catches.
		System.out.println("请输入验证证书标识((0：不验证证书有效性，1：验证证书有效性(有效期、证书签名、是否吊销)))");
		String verifyCertChoice = reader.readLine().trim();
		if (verifyCertChoice.equals("0") || verifyCertChoice.equals(" ")) {
			return"0";
		} else if (verifyCertChoice.equals("1")) {
			return"1";
		} else {
			throw new IOException("请输入正确的证书验证标识");
		}
	}
	
	/***************************************************************************
	 * ===========================PKCS7/PKCS1签名验签测试===========================
	 **************************************************************************/
	
	/**
	 * 原文签名测试RSA P1
	 */
	public void rsaP1SignTest() throws Exception {
		// Prompts run in a fixed order: service key id, then original file path, then hash
		// algorithm. The signature is requested over the bytes IoUtil.readFile returns for that
		// path.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		
		String hashAlg = this.chooseRSAHashAlg();
		String typeInfo = "rsa p1 原文签名  ";
		String response = this.svBusiness.rsaP1Sign(serviceID, src, hashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// Only reached on success. It overwrites ClientEnvironment.signFilePath, so a later
			// verify test can be pointed at that file.
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}


	/**
	 * 原文验签测试RSA P1
	 */
	public void rsaP1VerifyTest() throws Exception {
		// Supports three sources for the verifying certificate. verifyChoice is tested twice. The
		// first pass collects only the input that choice needs and throws on anything else. The
		// second pass picks the call. Inputs the chosen path does not use stay "". For example,
		// choice "2" asks for a DN and leaves signCert and serviceID empty, then calls
		// rsaP1VerifySignByCertDN.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		// The signature file is read as text, matching the Base64 that saveSignToFile writes.
		String signatureBase64 = IoUtil.readTextFile(reader.readLine().trim());
		String signCert = "";
		String certDN = "";
		String serviceID = "";
		
		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			// A blank path skips certificate loading, so signCert stays "" and is still sent in
			// the request.
			if (!signCertPath.equals("")) {
				// The raw file bytes are parsed as an X509Cert and re-encoded as Base64 by
				// certCodingChange. A file that cannot be parsed throws here, before the hash
				// prompt.
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		String hashAlg = this.chooseRSAHashAlg();
		String verifyCertType = this.chooseVerifyCertType();
		String typeInfo = "rsa p1 原文验签  ";
		// One of the three branches below always runs. Any other choice already threw above, so
		// this "" is never what gets sent.
		String response = "";
		if ("0".equals(verifyChoice)) {
			response = this.svBusiness.rsaP1VerifySignWithCert(signCert, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = this.svBusiness.rsaP1VerifySign(serviceID, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = this.svBusiness.rsaP1VerifySignByCertDN(certDN, src, signatureBase64, hashAlg, verifyCertType);
		}
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 原文签名测试RSA P7
	 */
	public void rsaP7SignTest() throws Exception {
		// Same prompts and flow as rsaP1SignTest, but it calls rsaP7Sign. The saved Base64 is what
		// rsaP7VerifyTest expects as its signature file.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		String hashAlg = this.chooseRSAHashAlg();
		String typeInfo = "rsa p7 非分离式原文签名  ";
		String response = this.svBusiness.rsaP7Sign(serviceID, src, hashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}

	/**
	 * 原文验签测试RSA P7
	 */
	public void rsaP7VerifyTest() throws Exception {
		// Non-detached verification asks only for the signature file and the certificate-check
		// flag. There is no original-file, hash or certificate prompt, so everything the server
		// needs comes from the signature text.
		System.out.println("请输入签名文件路径：");
		String sign = IoUtil.readTextFile(reader.readLine().trim());
		
		String verifyCertType = this.chooseVerifyCertType();
		
		String typeInfo = "rsa p7 非分离原文验签  ";
		String response = this.svBusiness.rsaP7VerifySign(sign, verifyCertType);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 原文分离式签名测试RSA P7
	 */
	public void rsaP7DetachSignTest() throws Exception {
		// Same flow as rsaP7SignTest, but it calls rsaP7DetachSign. To verify the result, the
		// detached verify test needs both this signature file and the same original file.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IoUtil.readFile(srcFile);
		String hashAlg = this.chooseRSAHashAlg();
		String typeInfo = "rsa p7 分离式原文签名  ";
		String response = this.svBusiness.rsaP7DetachSign(serviceID, src, hashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}
	
	/**
	 * 原文分离式验签测试RSA P7
	 */
	public void rsaP7DetacheVerifyTest() throws Exception {
		// Detached verification needs the original bytes as well as the signature text. The two
		// are passed in that order, followed by the flag from chooseVerifyCertType.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String sign = IoUtil.readTextFile(reader.readLine().trim());
		
		String verifyCertType = this.chooseVerifyCertType();
		
		String typeInfo = "rsa p7 分离原文验签  ";
		String response = this.svBusiness.rsaP7DetachVerifySign(src, sign, verifyCertType);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 验证证书有效性
	 */
	public void certVerifyTest() throws Exception {
		// Checks a local certificate file against the server. The answer selects one of three
		// ClientEnvironment constants: "1" for CRL, "2" for LDAP and "3" for OCSP. Unlike the
		// other prompts there is no "0" choice, and any other answer throws before the request.
		System.out.println("请输入签名者公钥证书路径：");
		String signCertPath = reader.readLine().trim();
		byte[] certByte = readCert(signCertPath);
		String certBase64 = certCodingChange(certByte);
		
		System.out.println("请输入验证证书标识(1有效期、签名、CRL,2有效期、签名、LDAP,3有效期、签名、OCSP)：");
		String tempVerifyCert = reader.readLine().trim();
		String verifyCertType = null;
		if (tempVerifyCert.equals("1")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_CRL;
		} else if (tempVerifyCert.equals("2")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_LDAP;
		} else if (tempVerifyCert.equals("3")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_OCSP;
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		String typeInfo = "验证证书有效性  ";
		String response = this.svBusiness.certVerify(certBase64, verifyCertType);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 原文签名测试SM2 P1
	 */
	public void sm2p1SignTest() throws Exception {
		// The prompt order differs from the RSA tests: the original path comes before the service
		// key id. No hash algorithm is asked for, because sm2P1Sign takes none.
		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IoUtil.readFile(srcFile);
		
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		String typeInfo = "sm2 p1 原文签名  ";
		String response = this.svBusiness.sm2P1Sign(serviceID, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}
	
	/**
	 * 原文验签测试SM2 P1
	 */
	public void sm2p1VerifyTest() throws Exception {
		// Mirrors rsaP1VerifyTest: three certificate sources, with the choice checked once to
		// gather input and once to dispatch. It has no hash prompt.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IoUtil.readTextFile(reader.readLine().trim());
		
		String signCert = "";
		String certDN = "";
		String serviceID = "";
		
		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		// Same choices and error text as chooseVerifyCertType, but written out inline.
		System.out.println("请输入验证证书标识((0：不验证证书有效性，1：验证证书有效性(有效期、证书签名、是否吊销)))");
		String tempVerifyCert = reader.readLine().trim();
		String verifyCertType = null;
		if (tempVerifyCert.equals("0") || tempVerifyCert.equals(" ")) {
			verifyCertType = "0";
		} else if (tempVerifyCert.equals("1")) {
			verifyCertType = "1";
		} else {
			throw new IOException("请输入正确的证书验证标识");
		}
		
		String typeInfo = "sm2 p1 原文验签  ";
		String response = "";
		if ("0".equals(verifyChoice)) {
			// signCert is "" when the certificate path was left blank, and that empty value is
			// sent as is.
			response = this.svBusiness.sm2P1VerifySignWithCert(signCert, src, signatureBase64, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = this.svBusiness.sm2P1VerifySign(serviceID, src, signatureBase64, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = this.svBusiness.sm2P1VerifySignByCertDN(certDN, src, signatureBase64, verifyCertType);
		}
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 原文签名测试SM2 P7
	 */
	public void sm2p7SignTest() throws Exception {
		// Same prompts as sm2p1SignTest in the RSA order (service key id first). It saves the
		// non-detached result to the signature file.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		
		String typeInfo = "sm2 p7 非分离式原文签名  ";
		String response = this.svBusiness.sm2P7Sign(serviceID, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}
	
	/**
	 * 原文验签测试SM2 P7
	 */
	public void sm2p7VerifyTest() throws Exception {
		System.out.println("请输入签名文件路径：");
		String sign = IoUtil.readTextFile(reader.readLine().trim());
		
		System.out.println("请输入验证证书标识((0：不验证证书有效性，1：验证证书有效性(有效期、证书签名、是否吊销)))");
		// Only "0" or "1" is accepted here. Unlike chooseVerifyCertType and the SM2 P1 prompt, a
		// lone space is not listed, and the error text says verification method rather than
		// verification flag.
		String tempVerifyCert = reader.readLine().trim();
		String verifyCertType = null;
		if (tempVerifyCert.equals("0")) {
			verifyCertType = "0";
		} else if (tempVerifyCert.equals("1")) {
			verifyCertType = "1";
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		String typeInfo = "sm2 p7 非分离原文验签  ";
		String response = this.svBusiness.sm2P7VerifySign(sign, verifyCertType);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 原文分离式签名测试SM2 P7
	 */
	public void sm2p7DetachSignTest() throws Exception {
		// Detached SM2 signing: service key id, then original path, then the request. On success
		// it saves the result like the other sign tests.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IoUtil.readFile(srcFile);
		
		String typeInfo = "sm2 p7 分离式原文签名  ";
		String response = this.svBusiness.sm2P7DetachSign(serviceID, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}

	/**
	 * 原文分离式验签测试SM2 P7
	 */
	public void sm2p7DetacheVerifyTest() throws Exception {
		// Needs the original file and the signature file, then reads the flag inline with the same
		// accepted values as sm2p7VerifyTest.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String sign = IoUtil.readTextFile(reader.readLine().trim());

		System.out.println("请输入验证证书标识((0：不验证证书有效性，1：验证证书有效性(有效期、证书签名、是否吊销)))");
		String tempVerifyCert = reader.readLine().trim();
		String verifyCertType = null;
		if (tempVerifyCert.equals("0")) {
			verifyCertType = "0";
		} else if (tempVerifyCert.equals("1")) {
			verifyCertType = "1";
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		String typeInfo = "sm2 p7 分离原文验签  ";
		String response = this.svBusiness.sm2P7DetachVerifySign(src, sign, verifyCertType);
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 对带hash的RSA Pkcs#1消息签名
	 */
	public void rsaP1HashSignTest() throws Exception {
		// Same prompt order as rsaP1SignTest, but the request goes to rsaP1HashSign. The result is
		// saved to the signature file on success.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		
		String hashAlg = this.chooseRSAHashAlg();
		String typeInfo = "rsa p1 原文做HASH签名  ";
		String response = this.svBusiness.rsaP1HashSign(serviceID, src, hashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}
	
	/**
	 * 对带hash的RSA Pkcs#1消息验签
	 */
	public void rsaP1HashVerifyTest() throws Exception {
		// Same three-way certificate choice as rsaP1VerifyTest, routed to the rsaP1HashVerify
		// variants. The hash algorithm and flag are asked only after the certificate source has
		// been validated.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		
		System.out.println("请输入签名文件路径：");
		String signFile = reader.readLine().trim();
		String signatureBase64 = IoUtil.readTextFile(signFile);
		
		String signCert = "";
		String certDN = "";
		String serviceID = "";
		
		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		String hashAlg = this.chooseRSAHashAlg();
		
		String verifyCertType = this.chooseVerifyCertType();
		
		String typeInfo = "rsa p1 原文做HASH验签  ";
		String response = "";
		if ("0".equals(verifyChoice)) {
			// Every branch passes hashAlg, so the answer must name the algorithm used at signing
			// for the request to describe the same signature.
			response = this.svBusiness.rsaP1HashVerifySignWithCert(signCert, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = this.svBusiness.rsaP1HashVerifySign(serviceID, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = this.svBusiness.rsaP1HashVerifySignByCertDN(certDN, src, signatureBase64, hashAlg, verifyCertType);
		}
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 对带hash的RSA Pkcs#7分离式消息签名
	 */
	private void rsaP7DetacheHashSignTest() throws Exception {
		// Detached RSA variant with a chosen hash algorithm. The request goes to
		// rsaP7HashDetacheSign and the saved file feeds rsaP7DetacheHashVerifyTest.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IoUtil.readFile(srcFile);
		String hashAlg = this.chooseRSAHashAlg();
		String typeInfo = "rsa p7 原文做HASH分离式签名  ";
		String response = this.svBusiness.rsaP7HashDetacheSign(serviceID, src, hashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}

	/**
	 * 对带hash的RSA Pkcs#7分离式消息验签
	 */
	private void rsaP7DetacheHashVerifyTest() throws Exception {
		// Unlike the non-hash detached verify, this one also asks for the hash algorithm, which
		// goes into the request before the certificate-check flag.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		System.out.println("请输入签名文件路径：");
		String sign = IoUtil.readTextFile(reader.readLine().trim());
		
		String hashAlg = this.chooseRSAHashAlg();
		String verifyCertType = this.chooseVerifyCertType();
		
		String typeInfo = "rsa p7 原文做HASH分离式验签  ";
		String response = this.svBusiness.rsaP7HashDetacheVerifySign(src, sign, hashAlg, verifyCertType);
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 对带hash的SM2 Pkcs#1消息签名
	 */
	private void sm2P1HashSignTest() throws Exception {
		// Needs only a service key id and an original file. The request goes to sm2P1HashSign with
		// no algorithm choice.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		String typeInfo = "sm2 p1 原文做HASH签名  ";
		String response = this.svBusiness.sm2P1HashSign(serviceID, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}
	
	/**
	 * 对带hash的SM2 Pkcs#1消息验签
	 */
	private void sm2P1HashVerifyTest() throws Exception {
		// Same three-way certificate choice as the other P1 verify tests. It uses
		// chooseVerifyCertType rather than an inline prompt.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		
		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IoUtil.readTextFile(reader.readLine().trim());
		
		String signCert = "";
		String certDN = "";
		String serviceID = "";
		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}
		
		String verifyCertType = this.chooseVerifyCertType();
		String typeInfo = "sm2 p1 原文做HASH验签  ";
		String response = "";
		if ("0".equals(verifyChoice)) {
			response = this.svBusiness.sm2P1HashVerifySignWithCert(signCert, src, signatureBase64, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = this.svBusiness.sm2P1HashVerifySign(serviceID, src, signatureBase64, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = this.svBusiness.sm2P1HashVerifySignByCertDN(certDN, src, signatureBase64, verifyCertType);
		}
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 对带hash的SM2 Pkcs#7分离式消息签名
	 */
	private void sm2p7HashDetacheSignTest() throws Exception {
		// Detached SM2 signing through sm2P7HashDetacheSign. On success the result is saved like
		// the other sign tests.
		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());
		String typeInfo = "sm2 p7 原文做HASH分离式签名  ";
		String response = this.svBusiness.sm2P7HashDetacheSign(serviceID, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		}
	}

	/**
	 * 对带hash的SM2 Pkcs#7分离式消息验签
	 */
	private void sm2p7DetacheHashVerifyTest() throws Exception {
		// Sends the original bytes, the signature text and the flag to sm2P7HashDetacheVerifySign.
		// No hash choice is asked for.
		System.out.println("请输入原文路径：");
		byte[] src = IoUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IoUtil.readTextFile(reader.readLine().trim());
		
		String verifyCertType = this.chooseVerifyCertType();
		
		String typeInfo = "sm2 p7 原文做HASH分离式验签  ";
		String response = this.svBusiness.sm2P7HashDetacheVerifySign(src, signatureBase64, verifyCertType);
		this.dealResponse(response, typeInfo);
	}
	
	/***************************************************************************
	 * ===========================数字信封加解密测试===========================
	 **************************************************************************/
	
	/**
	 * 数字信封加密(只针对用户公钥证书)
	 */
	private void envelopMsg() throws Exception {
		// Encrypts a local file for a certificate the server finds by DN. The choice maps "1" to
		// RC4, "2" to SM4/CBC/PKCS7Padding and "3" to DESede/CBC/PKCS7Padding.
		System.out.println("请输入要加密的证书DN：");
		String certDN = reader.readLine().trim();
		
		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IoUtil.readFile(srcFile);
		
		System.out.println("请选择加密算法名称：1:RC4,2:SM4_CBC,3:DES3_CBC");
		String symmetricAlgorithm = "";
		String choice = reader.readLine().trim();
		// An answer outside 1 to 3 does not throw here. symmetricAlgorithm stays "" and the
		// request is still sent with it.
		if ("1".equals(choice)) {
			symmetricAlgorithm = "RC4";
		} else if ("2".equals(choice)) {
			symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
		} else if ("3".equals(choice)) {
			symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
		}
		
		String typeInfo = "数字信封消息加密  ";
		String response = this.svBusiness.envelopMsgByCertDN(certDN, src, symmetricAlgorithm);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "EnvDataBase64"));
			// The envelope is written through saveSignToFile to the same path the signatures use,
			// replacing whatever signature was stored there.
			this.saveSignToFile(XmlUtil.getNodeText(response, "EnvDataBase64"));
		}
	}
	
	/**
	 * 数字信封消息解密
	 */
	private void openEnvelopMsg() throws Exception {
		// Reads envelope Base64 text from a file, which can be the one envelopMsg saved. On
		// success it shows the recovered original.
		System.out.println("请输入数字信封加密后的信息(BASE64)文件路径  ：");
		String signFile = reader.readLine().trim();
		String envDataBase64 = IoUtil.readTextFile(signFile);
		String typeInfo = "数字信封消息解密  ";
		String response = this.svBusiness.openEnvelopMsg(envDataBase64);
		if (this.dealResponse(response, typeInfo)) {
			String srcBase64 = XmlUtil.getNodeText(response, "SrcBase64");
			// SrcBase64 is decoded and the bytes are shown as UTF-8 text. An original that is not
			// UTF-8 text prints as replacement characters.
			String src = new String(Base64.decode(srcBase64.getBytes("UTF-8")), "UTF-8");
			System.out.println(typeInfo + "原文是 " + src);
		}
	}
	
	/***************************************************************************
	 * ===========================用户公钥证书测试===========================
	 **************************************************************************/
	
	/**
	 * 上传证书
	 */
	private void uploadUserCert() throws Exception {
		// The certificate file is parsed and re-encoded to Base64 before upload, so an unreadable
		// certificate fails locally without a request.
		System.out.println("请输入要上传的证书路径：");
		String uploadCertPath = reader.readLine().trim();
		byte[] certByte = readCert(uploadCertPath);
		String certBase64 = certCodingChange(certByte);
		
		String typeInfo = "上传用户公钥证书  ";
		String response = this.svBusiness.uploadUserCert(certBase64);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 下载证书
	 */
	private void downloadUserCert() throws Exception {
		// The downloaded certificate is only printed as Base64. Nothing is written to disk.
		System.out.println("请输入下载的证书DN：");
		String certDN = reader.readLine().trim();
		
		String typeInfo = "下载用户公钥证书  ";
		String response = this.svBusiness.downLoadUserCert(certDN);
		if (this.dealResponse(response, typeInfo)) {
			String certBase64 = XmlUtil.getNodeText(response, "CertBase64");
			System.out.println(typeInfo+":"+certBase64);
		}
	}
	
	/**
	 * 替换证书
	 */
	private void replaceUserCert() throws Exception {
		// The old certificate is named by DN and the new one comes from a local file. The file is
		// parsed before the request, so a bad file leaves the server untouched.
		System.out.println("请输入要替换的证书DN：");
		String oldCertDN = reader.readLine().trim();
		System.out.println("请输入要上传的证书路径：");
		String uploadCertPath = reader.readLine().trim();
		byte[] certByte = readCert(uploadCertPath);
		String certBase64 = certCodingChange(certByte);
		
		String typeInfo = "替换用户公钥证书  ";
		String response = this.svBusiness.replaceUserCert(oldCertDN, certBase64);
		this.dealResponse(response, typeInfo);
	}

	/**
	 * 删除证书
	 */
	private void deleteUserCert() throws Exception {
		// Sends only the DN and reports the outcome through dealResponse.
		System.out.println("请输入删除的证书DN：");
		String deleteCertDN = reader.readLine().trim();
		
		String typeInfo = "删除用户公钥证书  ";
		String response = this.svBusiness.deleteUserCert(deleteCertDN);
		this.dealResponse(response, typeInfo);
	}
	
	/**
	 * 从P7签名数据得到证书
	 */
	private void getCertFromP7SignData() throws Exception {
		// Reads the signature file as raw bytes, not as Base64 text, and calls the static
		// SVBusiness.getCertFromP7SignData. There is no XML response and no dealResponse step; a
		// failure surfaces as an exception in main.
		System.out.println("请输入P7签名文件路径：");
		byte[] p7SignData = IoUtil.readFile(reader.readLine().trim());
		X509Cert x509Cert = SVBusiness.getCertFromP7SignData(p7SignData);
		System.out.println("从P7签名结果得到的证书DN= " + x509Cert.getSubject());
	}
	
	/***************************************************************************
	 * ===========================全功能测试===========================
	 **************************************************************************/
	/**
	 * 全功能测试
	 * @throws Exception
	 */
	private void allFuctionTest() throws Exception {
		// Runs every operation without prompts, using ClientEnvironment values. Both certificate
		// files are parsed first, so a bad path stops the run before any request. Each sign step
		// saves to signFile and the next verify reads it back, so every sign and verify pair must
		// stay adjacent. Any failing sign, verify, upload, download, replace or delete step
		// returns at once.
		byte[] src = IoUtil.readFile(ClientEnvironment.srcFilePath);
		String signFile = ClientEnvironment.signFilePath;
		String verifyCertType = ClientEnvironment.verifyCertType;
		String rsaHashAlg = ClientEnvironment.rsaHashAlg;
		String uploadCertBase64 = certCodingChange(readCert(ClientEnvironment.uploadCertFilePath));
		String replaceCertBase64 = certCodingChange(readCert(ClientEnvironment.replaceCertFilePath));
		String typeInfo = "rsa p1 原文签名  ";
		String response = this.svBusiness.rsaP1Sign(ClientEnvironment.serviceIdRSA, src, rsaHashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		// Reads back the signature just saved at signFile. The verify therefore checks the output
		// of the previous step, not a separate file.
		String signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "rsa p1 原文验签  ";
		response = this.svBusiness.rsaP1VerifySign(ClientEnvironment.serviceIdRSA, src, signatureBase64, rsaHashAlg, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "rsa p7 非分离式原文签名  ";
		response = this.svBusiness.rsaP7Sign(ClientEnvironment.serviceIdRSA, src, rsaHashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "rsa p7 非分离原文验签  ";
		response = this.svBusiness.rsaP7VerifySign(signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "rsa p7 分离式原文签名  ";
		response = this.svBusiness.rsaP7DetachSign(ClientEnvironment.serviceIdRSA, src, rsaHashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "rsa p7 分离原文验签  ";
		response = this.svBusiness.rsaP7DetachVerifySign(src, signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "sm2 p1 原文签名  ";
		response = this.svBusiness.sm2P1Sign(ClientEnvironment.serviceIdSM2, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "sm2 p1 原文验签  ";
		response = this.svBusiness.sm2P1VerifySign(ClientEnvironment.serviceIdSM2, src, signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "sm2 p7 非分离式原文签名  ";
		response = this.svBusiness.sm2P7Sign(ClientEnvironment.serviceIdSM2, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "sm2 p7 非分离原文验签  ";
		response = this.svBusiness.sm2P7VerifySign(signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "sm2 p7 分离式原文签名  ";
		response = this.svBusiness.sm2P7DetachSign(ClientEnvironment.serviceIdSM2, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "sm2 p7 分离原文验签  ";
		response = this.svBusiness.sm2P7DetachVerifySign(src, signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "rsa p1 原文做HASH签名  ";
		response = this.svBusiness.rsaP1HashSign(ClientEnvironment.serviceIdRSA, src, rsaHashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "rsa p1 原文做HASH验签  ";
		response = this.svBusiness.rsaP1HashVerifySign(ClientEnvironment.serviceIdRSA, src, signatureBase64, rsaHashAlg, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "rsa p7 原文做HASH分离式签名  ";
		response = this.svBusiness.rsaP7HashDetacheSign(ClientEnvironment.serviceIdRSA, src, rsaHashAlg);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "rsa p7 原文做HASH分离式验签  ";
		response = this.svBusiness.rsaP7HashDetacheVerifySign(src, signatureBase64, rsaHashAlg, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "sm2 p1 原文做HASH签名  ";
		response = this.svBusiness.sm2P1HashSign(ClientEnvironment.serviceIdSM2, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "sm2 p1 原文做HASH验签  ";
		response = this.svBusiness.sm2P1HashVerifySign(ClientEnvironment.serviceIdSM2, src, signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		typeInfo = "sm2 p7 原文做HASH分离式签名  ";
		response = this.svBusiness.sm2P7HashDetacheSign(ClientEnvironment.serviceIdSM2, src);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"));
		} else {
			return;
		}
		signatureBase64 = IoUtil.readTextFile(signFile);
		typeInfo = "sm2 p7 原文做HASH分离式验签  ";
		response = this.svBusiness.sm2P7HashDetacheVerifySign(src, signatureBase64, verifyCertType);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}

		//上传证书
		typeInfo = "上传用户公钥证书  ";
		response = this.svBusiness.uploadUserCert(uploadCertBase64);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		//加密接口
		String symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
		typeInfo = "数字信封消息加密  ";
		response = this.svBusiness.envelopMsgByCertDN(ClientEnvironment.downLoadCertDN, src, symmetricAlgorithm);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "EnvDataBase64"));
			this.saveSignToFile(XmlUtil.getNodeText(response, "EnvDataBase64"));
		}
		//下载证书
		typeInfo = "下载用户公钥证书  ";
		response = this.svBusiness.downLoadUserCert(ClientEnvironment.downLoadCertDN);
		if (this.dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "CertBase64"));
			
			// The downloaded Base64 text is passed to X509Cert as bytes. SM3withSM2 certificates
			// select SM4 here and all others select DESede.
			X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
			if ("SM3withSM2".equals(x509Cert.getSignatureAlgName())) {
				symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
			} else {
				symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
			}
			//解密接口
			String envDataBase64 = IoUtil.readTextFile(signFile);
			typeInfo = "数字信封消息解密  ";
			response = this.svBusiness.openEnvelopMsg(envDataBase64);
			// A failed decryption is only printed. It does not stop the run, unlike a failed
			// download, which takes the else-return below.
			if (this.dealResponse(response, typeInfo)) {
				String srcBase64 = XmlUtil.getNodeText(response, "SrcBase64");
				String srcdata = new String(Base64.decode(srcBase64.getBytes("UTF-8")), "UTF-8");
				System.out.println(typeInfo + "原文是 " + srcdata);
			}		
		} else {
			return;
		}
		
		//替换证书
		typeInfo = "替换用户公钥证书  ";
		// The replace step targets downLoadCertDN, the DN used for download and encryption.
		// Deletion uses the separate deleteCertDN setting.
		response = this.svBusiness.replaceUserCert(ClientEnvironment.downLoadCertDN, replaceCertBase64);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
        
		//删除证书
		typeInfo = "删除用户公钥证书  ";
		response = this.svBusiness.deleteUserCert(ClientEnvironment.deleteCertDN);
		if (this.dealResponse(response, typeInfo)) {
		} else {
			return;
		}
		// Printed only when every step with an else-return has passed. Failures in encryption or
		// decryption do not prevent it.
		System.out.println("all test pass");
		
	}
	
	/***************************************************************************
	 * ===========================双连接测试===========================
	 **************************************************************************/
	
	private void doubleAliveTest() throws Exception {
        // Signs the same four-character text testNum times with the configured RSA service key and
        // hash. getBytes() uses the platform default charset.
        String src = "test";
		String typeInfo = "rsa p1 原文签名  ";
		// The counters are static in StatisticsTest and are not reset here, so totals carry over
		// between runs. For example, with testNum 3 and one failure, tryNum grows by 3, passNum by
		// 2 and failNum by 1.
		for (int i = 0; i < StatisticsTest.testNum; i++) {
			StatisticsTest.tryNum.getAndIncrement();
			String response = this.svBusiness.rsaP1Sign(ClientEnvironment.serviceIdRSA, src.getBytes(), ClientEnvironment.rsaHashAlg);
			if (this.dealResponse(response, typeInfo)) {
				StatisticsTest.passNum.getAndIncrement();
				// The one-second pause follows only a success, so after a failure the next request
				// is sent immediately.
				Thread.sleep(1*1000);
			} else {
				StatisticsTest.failNum.getAndIncrement();
			}
		}
		System.out.println("当前尝试次数= " + StatisticsTest.tryNum.intValue());
		System.out.println("当前成功次数= " + StatisticsTest.passNum.intValue());
		System.out.println("当前失败次数= " + StatisticsTest.failNum.intValue());
	}

	/***************************************************************************
	 * ===========================证书编码测试===========================
	 **************************************************************************/
	
	/**
	 * 证书编码base64
	 */
	public void certCodingChangeTest() {
		// Prints the Base64 form produced by readCert plus certCodingChange for a chosen file. Its
		// exceptions are caught and printed here rather than passed to a caller.
		System.out.println("请输入证书路径：");
		try {
			String filePath = reader.readLine().trim();
			byte[] certByte = readCert(filePath);
			String base64Cert = certCodingChange(certByte);
			System.out.println("证书base64编码：" + base64Cert);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getClientVersion() {
		// Delegates to the static SVBusiness.getVersion; no Demo state is used.
		return SVBusiness.getVersion();
	}
	
	/***************************************************************************
	 * ===========================本地文件处理===========================
	 **************************************************************************/
	
	/**
	 * 签名保存到文件
	 * @param signData
	 * @throws IOException
	 */
	private static void saveSignToFile(String signData) throws IOException {
		// FileWriter opens without append, so each call replaces the file's contents with
		// signData. Every sign and envelope result goes to the single
		// ClientEnvironment.signFilePath.
		File file = new File(ClientEnvironment.signFilePath);
		FileWriter fw = new FileWriter(file);
		fw.write(signData);
		fw.flush();
		fw.close();
	}

	/**
	 * 读取证书文件
	 * @param filePath
	 * @return
	 */
	private static byte[] readCert(String filePath) throws IOException {
		// 获取数据
		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			// The array length comes from available() on the freshly opened stream and is filled
			// by one read call. The bytes are returned as stored, with no parsing, which
			// certCodingChange does afterwards.
			int length = fis.available();
			byte[] certByte = new byte[length];
			fis.read(certByte);
			return certByte;
		} finally {
			if (fis != null) {
				try {
					// A failure while closing is printed, not thrown, so it does not discard bytes
					// already returned from the try block.
					fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/***************************************************************************
	 * ===========================证书Base64编码转换===========================
	 **************************************************************************/
	/**
	 * 证书Base64编码转换
	 * @param certByte
	 * @return
	 * @throws Exception
	 */
	public static String certCodingChange(byte[] certByte) throws Exception {
		// Parses the bytes as an X509Cert and Base64-encodes what getEncoded returns. The result
		// therefore comes from the parsed certificate, not from the raw file text, and unparsable
		// bytes throw here.
		X509Cert cert = new X509Cert(certByte);
		byte[] encodedCert = cert.getEncoded();
		return new String(Base64.encode(encodedCert));
	}
}
