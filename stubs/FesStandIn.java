/*
 * Stand-in for the PIE front-end server (FES), which hands each merchant its key settings and
 * can't be had here. Not part of the library: a small HTTPS server on localhost for the tests
 * and the example.
 *
 *   java stubs/FesStandIn.java <port> [key store]
 *
 * GET /pie/v1/<merchant>/getkey.js answers the settings file that VPProtect reads: 6 leading and
 * 4 trailing digits, phase 0, and the merchant's own random AES key and key ID (below 2^32),
 * made on its first request and kept while the server runs. Any other path gets 404.
 * Its certificate is a self-signed one for localhost in the key store (target/fes-localhost.p12,
 * password "changeit"), made with the JDK's keytool when missing; clients use that key store as
 * their trust store.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FesStandIn
{
	static final char[] PASSWORD = "changeit".toCharArray();
	static final Pattern KEY_PATH = Pattern.compile("/pie/v1/([^/]+)/getkey\\.js");

	static final SecureRandom random = new SecureRandom();
	static final Map<String, String> settingsByMerchant = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		File store = new File(args.length > 1 ? args[1] : "target/fes-localhost.p12");
		if (!store.exists())
			makeKeyStore(store);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", FesStandIn::handle);
		server.start();
		System.out.println("FES stand-in listening on https://localhost:" + port);
	}

	static void makeKeyStore(File store) throws Exception
	{
		store.getAbsoluteFile().getParentFile().mkdirs();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "fes", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed to make " + store);
	}

	static void handle(HttpExchange exchange) throws java.io.IOException
	{
		Matcher m = KEY_PATH.matcher(exchange.getRequestURI().getPath());
		byte[] body;
		int status;
		if ("GET".equals(exchange.getRequestMethod()) && m.matches())
		{
			body = settingsByMerchant.computeIfAbsent(m.group(1), merchant -> newSettings()).getBytes(StandardCharsets.UTF_8);
			status = 200;
			exchange.getResponseHeaders().set("Content-Type", "application/javascript");
		}
		else
		{
			body = "not found\n".getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static String newSettings()
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : key)
			hex.append(String.format("%02x", b));
		long keyId = random.nextLong() & 0xFFFFFFFFL;
		return "PIE.L = 6;\nPIE.E = 4;\nPIE.K = \"" + hex + "\";\nPIE.key_id = \"" + Long.toHexString(keyId) + "\";\nPIE.phase = 0;\n";
	}
}
