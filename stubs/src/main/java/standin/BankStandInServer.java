/*
 * Stand-in of the banks' servers (ICBC, SPDB, the plain form endpoint) and of the INFOSEC signing machine: not the
 * real servers. One small HTTP server on 127.0.0.1 that computes every answer; start it with the port as argument.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every route is served over plain HTTP on the loopback address only, while the real bank and
 * signing services are reached over the network. Every signature it makes or accepts rests on RSA
 * keys this object creates when it is built, so no real bank or signing machine would accept its
 * signatures.
 */
public class BankStandInServer {
	private static final Charset GBK = Charset.forName("GBK");

	private static final Charset GB2312 = Charset.forName("GB2312");

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final HttpServer server;

	/** The signing machine's key and the SPDB bank's own key; /verify trusts these two certificates only. */
	private final Signer signer = new Signer("CN=INFOSEC stand-in");

	private final Signer bank = new Signer("CN=SPDB stand-in");

	/** The request targets as they came in: an absolute URL means the request was sent to this server as a proxy. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		BankStandInServer server = new BankStandInServer(Integer.parseInt(args[0]));
		System.out.println("stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	public BankStandInServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/sign", new Answer() {
			public String answer(Map<String, String> form, byte[] body) throws Exception {
				return body.length == 0 ? "<result>1</result><error>empty data</error>"
						: "<result>0</result><sign>" + signer.sign(body) + "</sign>";
			}
		});
		route("/verify", new Answer() {
			public String answer(Map<String, String> form, byte[] body) throws Exception {
				byte[] content = verify(new String(body, UTF8).trim());
				return content == null ? "<result>2</result><error>verify failed</error>"
						: "<result>0</result><sic>" + new String(content, GB2312) + "</sic>";
			}
		});
		route("/icbc", new Answer() {
			public String answer(Map<String, String> form, byte[] body) throws Exception {
				return icbc(form);
			}
		});
		route("/spdb", new Answer() {
			public String answer(Map<String, String> form, byte[] body) throws Exception {
				return spdb(new String(body, GB2312));
			}
		});
		route("/form", new Answer() {
			public String answer(Map<String, String> form, byte[] body) throws Exception {
				StringBuilder sb = new StringBuilder("<RESPONSE>");
				for (Map.Entry<String, String> e : form.entrySet()) {
					sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
							.append("</").append(e.getKey()).append('>');
				}
				if (form.isEmpty()) {
					sb.append("<BODY>").append(escape(new String(body, UTF8))).append("</BODY>");
				}
				return sb.append("</RESPONSE>").toString();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private interface Answer {
		String answer(Map<String, String> form, byte[] body) throws Exception;
	}

	/** Every route reads the pairs of the query string and of the body (split on & or CR) and answers 200. */
	private void route(final String path, final Answer answer) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					requests.add(exchange.getRequestURI().toString());
					System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
					byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
					Map<String, String> form = new LinkedHashMap<String, String>();
					String query = exchange.getRequestURI().getRawQuery();
					if (query != null) {
						pairs(query.replaceAll("%0[Dd]", "\r"), form, "UTF-8");
					}
					// the ICBC form body is URL-encoded in GBK; the other bodies are taken as they are
					pairs(new String(body, path.equals("/icbc") ? GBK : UTF8), form, path.equals("/icbc") ? "GBK" : null);
					Charset charset = path.equals("/icbc") ? GBK : path.equals("/form") ? UTF8 : GB2312;
					byte[] reply = answer.answer(form, body).getBytes(charset);
					exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
					exchange.sendResponseHeaders(200, reply.length);
					exchange.getResponseBody().write(reply);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						exchange.sendResponseHeaders(500, -1);
					} catch (Exception ignored) {
					}
				} finally {
					exchange.close();
				}
			}
		});
	}

	/**
	 * name=value pairs split on & or CR; reqData, always the last field, keeps the rest of the text.
	 * The text is split first and, with a charset, each name and value URL-decoded after.
	 */
	private static void pairs(String text, Map<String, String> form, String charset) throws Exception {
		int start = 0;
		while (start < text.length()) {
			int eq = text.indexOf('=', start);
			if (eq == -1) {
				return;
			}
			String name = decode(text.substring(start, eq), charset).trim();
			int end = name.equals("reqData") ? text.length() : next(text, eq);
			if (name.matches("[A-Za-z_][\\w.-]*")) {
				form.put(name, decode(text.substring(eq + 1, end), charset));
			}
			start = end + 1;
		}
	}

	private static String decode(String text, String charset) throws Exception {
		return charset == null ? text : URLDecoder.decode(text, charset);
	}

	private static int next(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			if (text.charAt(i) == '&' || text.charAt(i) == '\r') {
				return i;
			}
		}
		return text.length();
	}

	private String icbc(Map<String, String> form) throws Exception {
		String transCode = form.get("TransCode");
		if (transCode == null || transCode.trim().length() == 0) {
			return "errorCode=40972";
		}
		String cert = form.containsKey("Cert") ? form.get("Cert").trim() : "";
		if (cert.length() > 0 && !isPublicKey(cert)) {
			return "errorCode=40974";
		}
		String reqData = form.containsKey("reqData") ? form.get("reqData").trim() : "";
		if (!reqData.startsWith("<")) {
			byte[] content = verify(reqData);
			if (content == null) {
				return "errorCode=40973";
			}
			reqData = new String(content, GBK);
		}
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><CMS><eb><pub>");
		reply.append("<TransCode>").append(escape(transCode)).append("</TransCode>");
		reply.append("<PackageID>").append(escape(form.get("PackageID"))).append("</PackageID>");
		reply.append("<RetCode>0</RetCode></pub><out>");
		leaves(parse(reqData).getDocumentElement(), reply);
		reply.append("</out></eb></CMS>");
		return "reqData=" + Base64.getEncoder().encodeToString(reply.toString().getBytes(GBK));
	}

	private String spdb(String text) throws Exception {
		String declaration = "<?xml version='1.0' encoding='GB2312'?>";
		String packet = text.length() > 6 ? text.substring(6) : "";
		if (!text.matches("(?s)\\d{6}.*") || Integer.parseInt(text.substring(0, 6)) != text.getBytes(GB2312).length) {
			return frame(declaration + "<packet><body><returnCode>EGG0001</returnCode>"
					+ "<returnMsg>length does not match</returnMsg></body></packet>");
		}
		packet = packet.substring(packet.indexOf("<packet>"));
		Document doc = parse(packet);
		String head = packet.substring(packet.indexOf("<head>"), packet.indexOf("</head>") + 7);
		byte[] content = verify(text(doc, "signature"));
		if (content == null) {
			return frame(declaration + "<packet>" + head + "<body><returnCode>EGG0002</returnCode>"
					+ "<returnMsg>signature does not verify</returnMsg></body></packet>");
		}
		// The return code is always the success code, and the body only copies the leaf elements
		// of the signed request. No transaction is carried out, unlike the real bank.
		StringBuilder reply = new StringBuilder("<body><returnCode>AAAAAAA</returnCode>");
		leaves(parse(new String(content, GB2312)).getDocumentElement(), reply);
		reply.append("</body>");
		if ("0".equals(text(doc, "signFlag"))) {
			return frame(declaration + "<packet>" + head + reply + "</packet>");
		}
		return frame(declaration + "<packet>" + head + "<body><signature>"
				+ bank.sign(reply.toString().getBytes(GB2312)) + "</signature></body></packet>");
	}

	private static String frame(String packet) {
		return String.format("%06d", 6 + packet.getBytes(GB2312).length) + packet;
	}

	/** The signed content, or null when the data is no signature of a trusted key or does not verify. */
	private byte[] verify(String base64) {
		try {
			CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(base64));
			for (Object o : cms.getSignerInfos().getSigners()) {
				SignerInformation info = (SignerInformation) o;
				boolean verified = false;
				for (Object c : cms.getCertificates().getMatches(info.getSID())) {
					X509CertificateHolder cert = (X509CertificateHolder) c;
					// A certificate is trusted only when it is byte for byte one of this run's two
					// certificates. There is no chain or revocation check of the kind a real
					// verifier makes.
					verified |= (signer.issued(cert) || bank.issued(cert))
							&& info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
				}
				if (!verified) {
					return null;
				}
			}
			return cms.getSignerInfos().size() == 0 ? null : (byte[]) cms.getSignedContent().getContent();
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the Base64 text is an encoded public key (X.509 SubjectPublicKeyInfo). */
	private static boolean isPublicKey(String base64) {
		try {
			PublicKeyFactory.createKey(Base64.getDecoder().decode(base64));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	/** The elements without child elements, as name and text. */
	private static void leaves(Element element, StringBuilder sb) {
		boolean leaf = true;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				leaf = false;
				leaves((Element) n, sb);
			}
		}
		if (leaf) {
			sb.append('<').append(element.getTagName()).append('>').append(escape(element.getTextContent()))
					.append("</").append(element.getTagName()).append('>');
		}
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A key pair with a self-signed certificate that makes attached CMS signatures. */
	private static class Signer {
		private final KeyPair keys;

		private final X509Certificate cert;

		/**
		 * Each construction makes a new 2048-bit key and a self-signed certificate valid from one
		 * minute before start for one day. Unlike a real signing machine or bank, whose keys
		 * persist, signatures made in one run therefore do not verify in another.
		 */
		Signer(String name) {
			try {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(2048);
				keys = gen.generateKeyPair();
				ContentSigner self = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
				long now = System.currentTimeMillis();
				cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
						new X500Name(name), BigInteger.valueOf(now), new Date(now - 60000L),
						new Date(now + 86400000L), new X500Name(name), keys.getPublic()).build(self));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		String sign(byte[] data) throws Exception {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
					.build()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			return Base64.getEncoder().encodeToString(gen.generate(new CMSProcessableByteArray(data), true)
					.getEncoded());
		}

		boolean issued(X509CertificateHolder holder) throws Exception {
			return Arrays.equals(holder.getEncoded(), cert.getEncoded());
		}
	}
}
