package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Stand-in for the web servers that the app calls by name: www.romlist.example (ROM lists),
 * downloads.example (Version.txt, the update APK, ROM files, recovery lists and images) and
 * www.licensing.example (licence checks, always refused). One HTTP server on 127.0.0.1 that
 * the JVM reaches as its proxy (http.proxyHost, http.proxyPort), so no URL of the app changes.
 * HTTPS goes through a CONNECT tunnel on https.proxyPort to an HTTPS server whose certificate,
 * for www.romlist.example, is in standin.p12 in the data folder (the JVM's trust store too);
 * the ROM list is served over HTTPS alone.
 * Its data is the folder named by the web.data property, one folder a host. It sends at about
 * 80 KB/s, as over a tablet's link, so that a ROM's download runs for a few seconds.
 */
public class WebServer {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		} catch (BindException e) {
			return; // already serving in this JVM
		}
		server.createContext("/", WebServer::handle);
		final ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();

		final HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		secure.createContext("/", WebServer::handle);
		secure.setExecutor(executor);
		secure.start();
		final ServerSocket tunnels = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"));
		executor.execute(() -> {
			while (true) {
				try {
					final Socket client = tunnels.accept();
					executor.execute(() -> tunnel(client, secure.getAddress().getPort(), executor));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static SSLContext sslContext() throws IOException {
		char[] password = "standin".toCharArray();
		try (InputStream in = new FileInputStream(new File(System.getProperty("web.data"), "standin.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Reads the CONNECT request up to its blank line, answers it, then passes bytes both ways
	private static void tunnel(Socket client, int port, ExecutorService executor) {
		try (Socket c = client; Socket s = new Socket("127.0.0.1", port)) {
			InputStream in = c.getInputStream();
			// The CONNECT line's target host and port are read past and dropped, so every tunnel
			// goes to the local HTTPS server, whereas a real proxy connects to the host the
			// request names.
			for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
				if ((b = in.read()) < 0) return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			executor.execute(() -> pass(s, c));
			pass(c, s);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void pass(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		File root = new File(System.getProperty("web.data"), host);
		byte[] body = null;
		if (host.equals("www.romlist.example") && path.equals("/ROMs/ROMs.php") && query != null && exchange instanceof HttpsExchange) {
			body = romList(new File(root, query.replaceFirst("^DeviceModel=", "") + ".list"));
		} else if (host.equals("downloads.example")) {
			File file = new File(root, path);
			File list = new File(root, path.replaceFirst("\\.txt$", ".list"));
			if (path.endsWith(".txt") && list.isFile()) body = recoveryList(list);
			else if (file.isFile()) body = Files.readAllBytes(file.toPath());
		}
		// www.licensing.example, and anything not found, is refused
		if (body == null) {
			exchange.sendResponseHeaders(host.equals("www.licensing.example") ? 403 : 404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			// Each 4096-byte chunk is followed by a 50 ms pause, so the rate is at most 4096 /
			// 0.05 s = 81,920 bytes a second, and a 1 MB file takes at least about 13 s; a real
			// server would not pause between chunks.
			for (int i = 0; i < body.length; i += 4096) {
				os.write(body, i, Math.min(4096, body.length - i));
				os.flush();
				pause(50);
			}
			os.close();
		}
		exchange.close();
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// Each line: Type|ROMID|FileID|Name|Notes|PostDate|FileName|SupportLink|Cook; the answer is one field a line
	private static byte[] romList(File list) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!list.isFile()) return out.toByteArray();
		File roms = new File(System.getProperty("web.data"), "downloads.example/ROMs");
		for (String line : Files.readAllLines(list.toPath())) {
			String[] f = line.split("\\|");
			String rom = f[0] + "\n" + f[1] + "\n" + f[2] + "\n" + f[3] + "\n" + f[4] + "\n" + f[5] + "\n"
					+ "http://downloads.example/ROMs/" + f[6] + "\n" + md5(new File(roms, f[6])) + "\n" + f[7] + "\n" + f[8] + "\n";
			out.write(rom.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	// Each line: FileName,DisplayName; the answer adds the file's MD5
	private static byte[] recoveryList(File list) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String line : Files.readAllLines(list.toPath())) {
			out.append(line).append(",").append(md5(new File(list.getParentFile(), line.split(",")[0]))).append("\n");
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
