/*
 * Stand-in for the card-services cloud, which can't be had here: a small HTTPS server on a
 * loopback port with the four kinds of calls the SDK makes. It is a licence server, so it refuses
 * every key; each answer is computed from the request. It serves the tests only.
 */
package cardservices;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CardServicesCloud {
	private static final String PREFIX = "/CSSNService/CardProcessor/";
	private HttpsServer server;

	/**
	 * Starts on a free loopback port with the keystore that the system property cloud.keystore
	 * names (the build makes it for localhost).
	 */
	public void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The address the SDK takes as its cloud url.
	 */
	public String getCloudAddress() {
		return "localhost:" + server.getAddress().getPort();
	}

	/**
	 * The SSL context of the build's localhost keystore.
	 */
	public static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("cloud.keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
		String key = licenseKey(exchange.getRequestHeaders().getFirst("Authorization"));
		byte[] body = readAll(exchange.getRequestBody());
		String method = exchange.getRequestMethod();
		String service = path[0];
		if ("GET".equals(method) && "GetLicenseDetails".equals(service)) {
			answer(exchange, 200, licenseDetails(key).toString());
		} else if ("GET".equals(method) && "ActivateLicenseKey".equals(service) && path.length == 2) {
			answer(exchange, 200, activation(path[1]).toString());
		} else if ("POST".equals(method) && isProcessingService(service)) {
			String missing = missingUpload(service, exchange.getRequestHeaders().getFirst("Content-Type"), body);
			if (missing != null) {
				answer(exchange, 400, missing);
			} else {
				answer(exchange, 200, processing(service, key).toString());
			}
		} else {
			answer(exchange, 404, "No such service: " + method + " " + exchange.getRequestURI().getPath());
		}
	}

	private static boolean isProcessingService(String service) {
		return service.equals("ProcessDLDuplex") || service.equals("ProcessDLDuplexBS")
				|| service.equals("ProcessMedInsuranceCard") || service.equals("ProcessPassport");
	}

	private static String licenseKey(String authorization) {
		if (authorization == null || !authorization.startsWith("LicenseKey ")) {
			return "";
		}
		try {
			return new String(Base64.getMimeDecoder().decode(authorization.substring("LicenseKey ".length())),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static String refusal(String key) {
		return "Licence key '" + key + "' is not valid.";
	}

	private static JsonObject licenseDetails(String key) {
		JsonObject json = new JsonObject();
		json.addProperty("AccountStatus", false);
		json.addProperty("AddressVerification", false);
		json.addProperty("BarcodeAllowed", false);
		json.addProperty("BarcodeProcesses", "0");
		json.addProperty("CompanyName", "");
		json.addProperty("CustomerName", "");
		json.addProperty("DriversLicenseAllowed", false);
		json.addProperty("DriversLicenseProcesses", "0");
		json.addProperty("Email", "");
		json.addProperty("InsuranceAllowed", false);
		json.addProperty("InsuranceProcesses", "0");
		json.addProperty("IsLicenseKeyActivated", false);
		json.addProperty("PassportAllowed", false);
		json.addProperty("PassportProcesses", "0");
		json.addProperty("ResponseCodeAuthorization", "-1");
		json.addProperty("ResponseMessageAuthorization", refusal(key));
		json.addProperty("SoftwareProvider", "");
		json.addProperty("WebResponseCode", "1");
		json.addProperty("WebResponseDescription", "License details of '" + key + "'.");
		return json;
	}

	private static JsonObject activation(String key) {
		JsonObject json = new JsonObject();
		json.addProperty("IsLicenseKeyActivated", false);
		json.addProperty("IsLicenseKeyActivatedDesc", "Licence key '" + key + "' can't be activated.");
		json.addProperty("WebResponseCode", 1);
		json.addProperty("WebResponseDescription", "Activation of '" + key + "' refused.");
		return json;
	}

	private static JsonObject processing(String service, String key) {
		JsonObject json = new JsonObject();
		json.addProperty("ResponseCodeAuthorization", "-1");
		json.addProperty("ResponseMessageAuthorization", refusal(key));
		json.addProperty("WebResponseCode", "1");
		json.addProperty("WebResponseDescription", service + " not processed: " + refusal(key));
		if (service.equals("ProcessMedInsuranceCard")) {
			json.addProperty("ResponseCodeProcMedicalCard", "0");
			json.addProperty("ResponseCodeProcMedicalCardDesc", "Not processed.");
		} else if (service.equals("ProcessPassport")) {
			json.addProperty("ResponseCodeProcPassport", "0");
			json.addProperty("ResponseCodeProcPassportDesc", "Not processed.");
		} else {
			json.addProperty("ResponseCodeProcBarcode", "0");
			json.addProperty("ResponseCodeAutoDetectState", "0");
			json.addProperty("ResponseCodeAutoDetectStateDesc", "Not processed.");
			json.addProperty("ResponseCodeProcState", "0");
			json.addProperty("ResponseCodeProcStateDesc", "Not processed.");
		}
		return json;
	}

	/**
	 * What the upload lacks for the service, or null: a passport is a plain image body, the other
	 * cards a form with a "file" image part, and ProcessDLDuplexBS also a "file2" barcode text;
	 * a "file2" that ProcessDLDuplex gets is the back image.
	 */
	private static String missingUpload(String service, String contentType, byte[] body) {
		if (service.equals("ProcessPassport")) {
			return isImage(body) ? null : "The passport image is missing.";
		}
		Map<String, byte[]> parts = formParts(contentType, body);
		if (!isImage(parts.get("file"))) {
			return "The form lacks the 'file' image part.";
		}
		if (service.equals("ProcessDLDuplexBS") && (parts.get("file2") == null || parts.get("file2").length == 0)) {
			return "The form lacks the 'file2' barcode text part.";
		}
		if (service.equals("ProcessDLDuplex") && parts.containsKey("file2") && !isImage(parts.get("file2"))) {
			return "The form's 'file2' part is not the back image.";
		}
		return null;
	}

	private static boolean isImage(byte[] data) {
		boolean jpeg = data != null && data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		boolean png = data != null && data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		return jpeg || png;
	}

	/**
	 * The parts of a multipart/form-data body by their names.
	 */
	private static Map<String, byte[]> formParts(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		// Packed when the caller accepts gzip, as a web server does.
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accepted != null && accepted.contains("gzip")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write(bytes);
			}
			bytes = packed.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
