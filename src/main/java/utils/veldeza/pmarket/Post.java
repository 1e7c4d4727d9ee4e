package utils.veldeza.pmarket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends one HTTP POST whose form fields are the list's alternating names and values, and returns
 * the reply body. Any network failure gives "Fail", never an exception.
 *
 * The system property pmarket.server (for example http://127.0.0.1:8080) sends every request to
 * that address instead, keeping the original URL's path.
 */
public class Post {

	public static final String SERVER_PROPERTY = "pmarket.server";

	public String getServerData(ArrayList<String> list, String url) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < list.size(); i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(String.valueOf(list.get(i)), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(list.get(i + 1)), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			connection = (HttpURLConnection) target(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return "Fail";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static URL target(String url) throws Exception {
		URL original = new URL(url);
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return original;
		}
		return new URL(server.replaceAll("/+$", "") + original.getFile());
	}
}
