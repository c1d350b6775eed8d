/*
 * Stand-in for Paytm's IoT file service, which no run or test may call: an HTTPS server on this machine.
 * POST /iot/iotservice/v2/file checks the request's "signature" header with the merchant key (401 when it is
 * missing or wrong) and answers {"files":[...]} with the address of the offer image for the request's mid,
 * the file <mid>.bmp in its folder, or an empty list; GET /offers/<name> serves that file (404 when there is none).
 *
 * usage: java -cp <the library's classes and dependencies> stubs/PaytmFileService.java <port> <keystore.p12> <storepass> <merchant key> <offer folder>
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import Paytm.Checksum;

public class PaytmFileService
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		char[] storepass = args[2].toCharArray();
		String merchantKey = args[3];
		File folder = new File(args[4]);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(args[1]), storepass);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, storepass);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/iot/iotservice/v2/file", exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("request: " + body);
			JSONObject request = new JSONObject(body);
			// the body's values in the order of their keys, as Checksum.generateSignature(Map, key) signs them
			List<String> values = new ArrayList<String>();
			for(String key : new TreeSet<String>(request.keySet()))
			{
				values.add(request.getString(key));
			}
			String signature = exchange.getRequestHeaders().getFirst("signature");
			boolean signed;
			try
			{
				signed = signature != null && Checksum.verifySignature(String.join("|", values), merchantKey, signature);
			}
			catch(Exception e)
			{
				signed = false;
			}
			if(!signed)
			{
				System.out.println("refused: signature missing or wrong");
				reply(exchange, 401, "{\"error\":\"invalid signature\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONArray files = new JSONArray();
			File offer = new File(folder, request.getString("mid") + ".bmp");
			if(offer.isFile())
			{
				files.put("https://localhost:" + port + "/offers/" + offer.getName());
			}
			reply(exchange, 200, new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/offers/", exchange ->
		{
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		});
		server.start();
		System.out.println("Paytm file service stand-in listening on https://localhost:" + port);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream outputStream = exchange.getResponseBody();
		outputStream.write(body);
		outputStream.close();
	}
}
