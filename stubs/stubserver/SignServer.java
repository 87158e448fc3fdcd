/*
 * Stand-in for the signing and verification server, which can't be had. It listens on 127.0.0.1,
 * reads the client's framed XML requests (IoUtil.readLengthValue) and answers them, doing the
 * cryptography for real on BouncyCastle. At start it makes its own CA; an RSA and an SM2 service
 * key under the IDs that config.properties names; two RSA user keys whose subjects are its
 * downLoadCertDN and deleteCertDN. It writes their certificates (DER) to the folder named when it
 * starts, and keeps the user-certificate store in memory.
 *
 * Start: java stubserver.SignServer PORT CERT_FOLDER
 */
package stubserver;

import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.XmlUtil;
import cfca.util.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.SAXParserFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class SignServer {

    private static final Provider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final String CA_DN = "CN=Stand-in CA,O=Stand-in,C=CN";
    private static final Map<String, ASN1ObjectIdentifier> SYMMETRIC = new HashMap<>();

    static {
        SYMMETRIC.put("RC4", PKCSObjectIdentifiers.rc4);
        SYMMETRIC.put("SM4/CBC/PKCS7Padding", GMObjectIdentifiers.sms4_cbc);
        SYMMETRIC.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des_EDE3_CBC);
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final Map<String, X509Certificate> services = new HashMap<>();
    /** Every key the stand-in made, by its certificate. */
    private final Map<X509Certificate, PrivateKey> privateKeys = new HashMap<>();
    /** The user-certificate store, by subject; X500Name compares DNs as X.500 names. */
    private final Map<X500Name, X509Certificate> store = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = new SignServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("stand-in server listening on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    public SignServer(File certDir) throws Exception {
        ResourceBundle config = ResourceBundle.getBundle("config");
        caKeys = keyPair("RSA");
        caCert = certificate(CA_DN, caKeys.getPublic());
        Files.createDirectories(certDir.toPath());
        for (String serviceKey : new String[] {"serviceIdRSA", "serviceIdSM2"}) {
            String id = config.getString(serviceKey).trim();
            services.put(id, hold("CN=" + id + ",O=Stand-in,C=CN", keyPair(serviceKey.endsWith("RSA") ? "RSA" : "EC"),
                    new File(certDir, id + ".cer")));
        }
        hold(config.getString("downLoadCertDN").trim(), keyPair("RSA"),
                new File(certDir, new File(config.getString("uploadCertFilePath").trim()).getName()));
        hold(config.getString("deleteCertDN").trim(), keyPair("RSA"),
                new File(certDir, new File(config.getString("replaceCertFilePath").trim()).getName()));
    }

    /**
     * Listens on 127.0.0.1 (port 0: any free port); each connection is served on its own thread.
     */
    public ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // closed
            }
        });
        return server;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers framed requests one after another until the client closes the connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            while (true) {
                String request = new String(IoUtil.readLengthValue(s.getInputStream()), StandardCharsets.UTF_8);
                IoUtil.sendLengthValue(s.getOutputStream(), answer(request).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private String answer(String request) {
        String txCode = XmlUtil.getNodeText(request, "TxCode");
        String body = "";
        String errorCode = "0";
        String errorDesc = "OK";
        try {
            // as an XML parser does, a request that is not well-formed XML is refused
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(request)),
                    new DefaultHandler());
            body = handle(txCode, request);
        } catch (Exception e) {
            errorCode = "1";
            errorDesc = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return "<Response><Head><TxCode>" + txCode + "</TxCode><ErrorCode>" + errorCode + "</ErrorCode><ErrorDesc>"
                + XmlUtil.escape(errorDesc) + "</ErrorDesc></Head><Body>" + body + "</Body></Response>";
    }

    private String handle(String txCode, String req) throws Exception {
        switch (txCode) {
            case "0000":
                return "";
            case "1001":
                return element("SignatureBase64", sign(field(req, "HashAlg"), service(req), base64(req, "SrcBase64")));
            case "3001":
                return element("SignatureBase64", sign("NONEwithRSA", service(req), digestInfo(req)));
            case "2001":
                return element("SignatureBase64", sign("SM3withSM2", service(req), base64(req, "SrcBase64")));
            case "4001":
                return element("SignatureBase64", sm2Sign(service(req), base64(req, "SrcHashBase64")));
            case "1002":
                return verify(req, field(req, "HashAlg"), base64(req, "SrcBase64"));
            case "3002":
                return verify(req, "NONEwithRSA", digestInfo(req));
            case "2002":
                return verify(req, "SM3withSM2", base64(req, "SrcBase64"));
            case "4002":
                return verify(req, null, base64(req, "SrcHashBase64"));
            case "1003":
            case "1005":
                return p7Sign(req, field(req, "HashAlg"), new CMSProcessableByteArray(base64(req, "SrcBase64")),
                        "1003".equals(txCode), new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
            case "2003":
            case "2005":
                return p7Sign(req, "SM3withSM2", new CMSProcessableByteArray(base64(req, "SrcBase64")),
                        "2003".equals(txCode), new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
            case "3003":
                return p7Sign(req, field(req, "HashAlg"), new CMSAbsentContent(), false, givenDigest(req));
            case "4003":
                return p7Sign(req, "SM3withSM2", new CMSAbsentContent(), false, givenDigest(req));
            case "1004":
            case "2004":
                return p7Verify(req, new CMSSignedData(base64(req, "SignatureBase64")));
            case "1006":
            case "2006":
                return p7Verify(req, new CMSSignedData(new CMSProcessableByteArray(base64(req, "SrcBase64")),
                        base64(req, "SignatureBase64")));
            case "3004":
            case "4004":
                byte[] signature = base64(req, "SignatureBase64");
                String digestOid = new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next()
                        .getDigestAlgOID();
                return p7Verify(req, new CMSSignedData(
                        Collections.singletonMap(digestOid, base64(req, "SrcHashBase64")), signature));
            case "5001":
                if (!field(req, "VerifyCertType").matches("[123]")) {
                    throw new Exception("VerifyCertType must be 1, 2 or 3");
                }
                validate(certificate(base64(req, "CertBase64")));
                return "";
            case "5002":
                X509Certificate cert = XmlUtil.getNodeText(req, "ServiceID").isEmpty()
                        ? stored(field(req, "CertDN")) : service(req);
                return element("CertBase64", cert.getEncoded());
            case "5003":
                return element("EnvDataBase64", envelope(req));
            case "5004":
                return element("SrcBase64", openEnvelope(base64(req, "EnvDataBase64")));
            case "5005":
                X509Certificate upload = certificate(base64(req, "CertBase64"));
                store.put(subject(upload), upload);
                return "";
            case "5006":
                return element("CertBase64", stored(field(req, "CertDN")).getEncoded());
            case "5007":
                X509Certificate replacement = certificate(base64(req, "CertBase64"));
                store.remove(subject(stored(field(req, "OldCertDN"))));
                store.put(subject(replacement), replacement);
                return "";
            case "5008":
                store.remove(subject(stored(field(req, "CertDN"))));
                return "";
            default:
                throw new Exception("unknown TxCode " + txCode);
        }
    }

    // ---------------------------------------------------------------- PKCS#1

    private byte[] sign(String algorithm, X509Certificate cert, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm, BC);
        signature.initSign(privateKeys.get(cert));
        signature.update(data);
        return signature.sign();
    }

    /**
     * Verifies a PKCS#1 signature by the certificate that ServiceID, SignCert or CertDN names; a null
     * algorithm is SM2 over the given SM3(Z || source).
     */
    private String verify(String req, String algorithm, byte[] data) throws Exception {
        X509Certificate cert = signer(req);
        checkCert(req, cert);
        byte[] signatureValue = base64(req, "SignatureBase64");
        boolean valid;
        if (algorithm == null) {
            valid = sm2Verify(cert.getPublicKey(), data, signatureValue);
        } else {
            Signature signature = Signature.getInstance(algorithm, BC);
            signature.initVerify(cert.getPublicKey());
            signature.update(data);
            valid = signature.verify(signatureValue);
        }
        if (!valid) {
            throw new Exception("signature does not verify");
        }
        return "";
    }

    /**
     * The DigestInfo (parameters NULL, as the signature of the source has them) that an RSA PKCS#1
     * v1.5 signature of the client's digest is made over.
     */
    private static byte[] digestInfo(String req) throws Exception {
        ASN1ObjectIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(
                new DefaultSignatureAlgorithmIdentifierFinder().find(field(req, "HashAlg"))).getAlgorithm();
        return new DigestInfo(new AlgorithmIdentifier(digest, DERNull.INSTANCE), base64(req, "SrcHashBase64"))
                .getEncoded();
    }

    /** SM2 signature of e = SM3(Z || source), made with the curve's arithmetic. */
    private byte[] sm2Sign(X509Certificate cert, byte[] e) throws Exception {
        BigInteger n = SM2.getN();
        BigInteger d = ((ECPrivateKey) privateKeys.get(cert)).getS();
        BigInteger value = new BigInteger(1, e);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            r = value.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(s).equals(n) || s.signum() == 0);
        return StandardDSAEncoding.INSTANCE.encode(n, r, s);
    }

    private static boolean sm2Verify(PublicKey key, byte[] e, byte[] signature) throws Exception {
        if (!(key instanceof ECPublicKey)) {
            throw new Exception("the signer's key is not an SM2 key");
        }
        BigInteger n = SM2.getN();
        BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, signature);
        BigInteger t = rs[0].add(rs[1]).mod(n);
        if (rs[0].signum() <= 0 || rs[0].compareTo(n) >= 0 || rs[1].signum() <= 0 || rs[1].compareTo(n) >= 0
                || t.signum() == 0) {
            return false;
        }
        ECPoint q = SM2.getCurve().createPoint(((ECPublicKey) key).getW().getAffineX(),
                ((ECPublicKey) key).getW().getAffineY());
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), rs[1], q, t).normalize();
        return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
    }

    // ---------------------------------------------------------------- PKCS#7

    private String p7Sign(String req, String algorithm, CMSTypedData content, boolean attach,
                          DigestCalculatorProvider digests) throws Exception {
        X509Certificate cert = service(req);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder(algorithm).setProvider(BC).build(privateKeys.get(cert)), cert));
        generator.addCertificate(new JcaX509CertificateHolder(cert));
        return element("SignatureBase64", generator.generate(content, attach).getEncoded());
    }

    /** Digests that are the client's SrcHashBase64, whatever content is written. */
    private static DigestCalculatorProvider givenDigest(String req) throws Exception {
        byte[] digest = base64(req, "SrcHashBase64");
        return algorithm -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            public byte[] getDigest() {
                return digest;
            }
        };
    }

    private String p7Verify(String req, CMSSignedData signedData) throws Exception {
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509Certificate cert = certificate(((X509CertificateHolder) signedData.getCertificates()
                .getMatches(signer.getSID()).iterator().next()).getEncoded());
        checkCert(req, cert);
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
            throw new Exception("signature does not verify");
        }
        return "";
    }

    // ---------------------------------------------------------------- envelopes

    private byte[] envelope(String req) throws Exception {
        X509Certificate cert = stored(field(req, "CertDN"));
        ASN1ObjectIdentifier algorithm = SYMMETRIC.get(XmlUtil.getNodeText(req, "SymmetricAlgorithm"));
        if (algorithm == null) {
            throw new Exception("unknown SymmetricAlgorithm: " + XmlUtil.getNodeText(req, "SymmetricAlgorithm"));
        }
        if (cert.getPublicKey() instanceof ECPublicKey) {
            throw new Exception("the stand-in does not seal for SM2 keys");
        }
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
        return generator.generate(new CMSProcessableByteArray(base64(req, "SrcBase64")),
                new JceCMSContentEncryptorBuilder(algorithm).setProvider(BC).build()).getEncoded();
    }

    private byte[] openEnvelope(byte[] envelope) throws Exception {
        for (RecipientInformation recipient : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
            for (Map.Entry<X509Certificate, PrivateKey> held : privateKeys.entrySet()) {
                if (recipient.getRID().match(new JcaX509CertificateHolder(held.getKey()))) {
                    return recipient.getContent(new JceKeyTransEnvelopedRecipient(held.getValue()).setProvider(BC));
                }
            }
        }
        throw new Exception("no private key held for the envelope's recipient");
    }

    // ---------------------------------------------------------------- certificates and keys

    private static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, BC);
        if ("EC".equals(algorithm)) {
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    /** A certificate from the stand-in's CA, valid from a minute ago for a year. */
    private X509Certificate certificate(String subject, PublicKey key) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(CA_DN),
                new BigInteger(64, random), new Date(now - 60000L), new Date(now + 365L * 24 * 3600 * 1000),
                new X500Principal(subject), key);
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate())));
    }

    /** Makes a certificate for keys, keeps its private key and writes the certificate to file. */
    private X509Certificate hold(String subject, KeyPair keys, File file) throws Exception {
        X509Certificate cert = certificate(subject, keys.getPublic());
        privateKeys.put(cert, keys.getPrivate());
        Files.write(file.toPath(), cert.getEncoded());
        return cert;
    }

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static X500Name subject(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    }

    /** Within its dates and signed by the stand-in's CA. */
    private void validate(X509Certificate cert) throws Exception {
        try {
            cert.checkValidity();
            cert.verify(caCert.getPublicKey(), BC);
        } catch (GeneralSecurityException e) {
            throw new Exception("certificate not valid (" + cert.getSubjectX500Principal() + "): " + e);
        }
    }

    /** VerifyCertType 0 checks the signature only; 1 also validates the signer's certificate. */
    private void checkCert(String req, X509Certificate cert) throws Exception {
        String verifyCertType = field(req, "VerifyCertType");
        if ("1".equals(verifyCertType)) {
            validate(cert);
        } else if (!"0".equals(verifyCertType)) {
            throw new Exception("VerifyCertType must be 0 or 1");
        }
    }

    private X509Certificate service(String req) throws Exception {
        X509Certificate cert = services.get(field(req, "ServiceID"));
        if (cert == null) {
            throw new Exception("unknown ServiceID " + XmlUtil.getNodeText(req, "ServiceID"));
        }
        return cert;
    }

    private X509Certificate stored(String dn) throws Exception {
        X509Certificate cert = store.get(X500Name.getInstance(new X500Principal(dn).getEncoded()));
        if (cert == null) {
            throw new Exception("no user certificate stored for " + dn);
        }
        return cert;
    }

    /** The certificate a PKCS#1 verify names: by ServiceID, SignCert or CertDN. */
    private X509Certificate signer(String req) throws Exception {
        if (!XmlUtil.getNodeText(req, "ServiceID").isEmpty()) {
            return service(req);
        } else if (!XmlUtil.getNodeText(req, "SignCert").isEmpty()) {
            return certificate(base64(req, "SignCert"));
        } else if (!XmlUtil.getNodeText(req, "CertDN").isEmpty()) {
            return stored(field(req, "CertDN"));
        }
        throw new Exception("missing field ServiceID, SignCert or CertDN");
    }

    private static String field(String req, String name) throws Exception {
        String value = XmlUtil.getNodeText(req, name);
        if (value.isEmpty()) {
            throw new Exception("missing field " + name);
        }
        return value;
    }

    private static byte[] base64(String req, String name) throws Exception {
        return Base64.decode(field(req, name).getBytes(StandardCharsets.US_ASCII));
    }

    private static String element(String name, byte[] value) {
        return "<" + name + ">" + new String(Base64.encode(value), StandardCharsets.US_ASCII) + "</" + name + ">";
    }
}
