// Stand-in for the maker's contact-storage server, which can't be had here; JDK only, on localhost.
// GET /contactstorage answers the contact storage it holds (at first the file named at start, if any);
// POST /contactstorage?timestamp=... stores the posted XML and prints it with its timestamp.
// Run: java stubs/ContactStorageServer.java PORT [CONTACTS_FILE]
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContactStorageServer {
	private static byte[] contactStorage;

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			contactStorage = Files.readAllBytes(Path.of(args[1]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/contactstorage", exchange -> {
			int status = 200;
			byte[] answer = contactStorage;
			if ("POST".equals(exchange.getRequestMethod())) {
				String query = exchange.getRequestURI().getQuery();
				byte[] xml = exchange.getRequestBody().readAllBytes();
				if (query == null || !query.matches("timestamp=.+") || xml.length == 0) {
					answer = "{\"result\":\"error\",\"message\":\"timestamp or XML missing\"}".getBytes();
				} else {
					contactStorage = xml;
					System.out.println(query.substring(10) + "\n" + new String(xml, StandardCharsets.UTF_8));
					answer = "{\"result\":\"success\"}".getBytes();
				}
			} else if (answer == null) {
				status = 404;
				answer = "no contact storage".getBytes();
			}
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}
}
