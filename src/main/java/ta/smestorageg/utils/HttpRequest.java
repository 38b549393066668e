/*
 * Both public calls go through send, which opens the connection, changes the TLS checks only when
 * the setting asks for it, streams any upload body, and then either returns the reply stream or
 * turns an error status into an exception. The caller gets the open reply stream and must close
 * it.
 */
package ta.smestorageg.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;

/**
 * The HTTP layer: GET (API calls and downloads) and POST of file contents (uploads). An HTTP error
 * throws SMEServerError with the server's statustext, the HTTP status and the URL. With
 * SettingsStore.isHackedSSL any server certificate is accepted.
 */
public class HttpRequest {

	/**
	 * A null body makes send issue a plain GET.
	 */
	public static InputStream getStream(SettingsStore s, String url) throws Exception {
		return send(s, url, null, 0);
	}

	/** POSTs len bytes of data (closed afterwards) to url; returns the reply body. */
	public static InputStream post(SettingsStore s, String url, InputStream data, long len) throws Exception {
		return send(s, url, data, len);
	}

	static InputStream send(SettingsStore s, String url, InputStream data, long len) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Only HTTPS connections have TLS settings to replace; plain HTTP URLs skip this.
		if (c instanceof HttpsURLConnection && s.isHackedSSL())
			trustAll((HttpsURLConnection) c);
		// A connect taking over 15 s, or a 60 s wait between reads, throws a timeout exception.
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		if (data != null) {
			try {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/octet-stream");
				// The body is streamed without buffering, and exactly len bytes must be written or
				// the request fails.
				c.setFixedLengthStreamingMode(len);
				OutputStream out = c.getOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = data.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
			} finally {
				// The upload stream is closed even when writing fails.
				data.close();
			}
		}
		int code = c.getResponseCode();
		if (code >= 400) {
			String msg = "HTTP " + code;
			try {
				InputStream err = c.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = err.read(buf)) > 0)
					body.write(buf, 0, n);
				err.close();
				// The error body is parsed as server XML for its statustext. A null error stream
				// or a parse failure lands in the empty catch, so msg stays, for example, "HTTP
				// 503".
				String text = XmlPullParsing.read(XmlPullParsing.newParser(body.toString("UTF-8")), null).getValueSafe("statustext");
				if (text != null && text.length() > 0)
					msg = text;
			} catch (Exception e) {
			}
			c.disconnect();
			// The status goes in as text, for example "404".
			throw new SMEServerError(msg, Integer.toString(code), url);
		}
		return c.getInputStream();
	}

	/**
	 * The trust manager accepts every certificate chain and the verifier accepts every host name,
	 * for this connection only.
	 */
	static void trustAll(HttpsURLConnection c) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, new SecureRandom());
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
	}

	/** True when e (or a cause) is an SSL handshake or certificate failure. */
	public static boolean isSSLError(Exception e) {
		// The cause chain is walked, so an IOException wrapping an SSLHandshakeException still
		// returns true.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SSLException || t instanceof CertificateException)
				return true;
		}
		return false;
	}
}
