/*
 * Runs blocking HTTP requests, with connect and read timeouts taken from integer resources, and
 * keeps the last reply's status code and body on the instance. post and load both open a
 * connection and then hand it to read, which fills the two fields and disconnects. getString and
 * getBitmap therefore have to be called after the request whose reply they should read. Concurrent
 * calls on one instance overwrite the same fields.
 */
package jp.co.dorsania.app.mdtablet.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.dorsania.app.mdtablet.R;

import org.apache.http.entity.StringEntity;

/*
 * サーバー通信クラス
 * Keeps the status and body of the last response.
 */
public class Connection {

	private Context context = null;
	private int statusCode = 0;
	private byte[] body = null;

	public Connection(Context context) {
		this.context = context;
	}

	/**
	 * フォームとしてPOSTする
	 */
	public void post(String url, StringEntity entity) throws IOException {
		HttpURLConnection con = open(url);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		try {
			entity.writeTo(out);
		} finally {
			out.close();
		}
		read(con);
	}

	/**
	 * GETで取得する
	 */
	public void load(String url) throws IOException {
		read(open(url));
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * body is null until a request has completed, so calling this first throws
	 * NullPointerException.
	 */
	public String getString() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public Bitmap getBitmap() throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
		// decodeByteArray returns null rather than throwing on bytes it cannot decode. That case
		// becomes an IOException, so callers handle it like a failed request.
		if (bitmap == null) {
			throw new IOException("not an image");
		}
		return bitmap;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(context.getResources().getInteger(R.integer.connection_timeout));
		con.setReadTimeout(context.getResources().getInteger(R.integer.connection_so_timeout));
		return con;
	}

	private void read(HttpURLConnection con) throws IOException {
		try {
			statusCode = con.getResponseCode();
			// For status 400 and above the body is on the error stream, because getInputStream
			// would throw, so an error reply's body is still kept. getErrorStream can return null
			// when there is no body, which leaves body as an empty array.
			InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[4096];
				int length;
				while ((length = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, length);
				}
				in.close();
			}
			body = buffer.toByteArray();
		} finally {
			// disconnect runs even when reading throws. In that case statusCode may already hold
			// the new code while body still holds the previous reply.
			con.disconnect();
		}
	}
}
