/*
 * Builds and sends one HTTP GET or POST request through Apache HttpClient and returns the response
 * body as bytes, a string, a JSON object or a bitmap. Callers set the URL and method in the
 * constructor, add string parameters, file parameters or a raw body, then call one of the excute
 * variants. excute builds the client and the request, attaches parameters for the chosen method,
 * runs the request and shuts down the connection manager. A request object runs at most once:
 * every later call returns null.
 */
package me.lanvatia.karaoke.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.lanvatia.karaoke.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	/*
	 * Http method
	 */
	public static final int HTTP_METHOD_GET = 1;
	public static final int HTTP_METHOD_POST = 2;

	/**
	 * Separator written before each multipart part and, with a trailing "--", after the last one;
	 * the same value goes into the Content-Type header so the server can split the body.
	 */
	private static final String BOUNDARY = "---------7d4a6d158c9"; // 数据分隔线

	/**
	 * Keys into each per-file map built by addFileParm; attachPostParms reads the values back by
	 * the same keys.
	 */
	private static final int POST_FILE_NAME = 1;
	private static final int POST_FILE_UPLOAD_PATH = 2;
	private static final int POST_FILE_LOCAL_PAHT = 3;

	private int mMethod;
	private Boolean mHasExcute;
	private String mUrl;
	/**
	 * Holds the HTTP status of a non-200 response; stays 0 when the request succeeded, failed
	 * before any response arrived, or was never run.
	 */
	private int mErrorCode;

	private DefaultHttpClient mHttpClient = null;
	private HttpRequestBase mHttpRequest = null;
	private HashMap<String, String> mParms = null;
	private ArrayList<HashMap<Integer, String>> mFileParms = null;
	private byte[] mPostData = null;

	public HttpRequest(String url) {
		this(url, HTTP_METHOD_GET);
	}

	public HttpRequest(String url, int method) {
		this.mUrl = url;
		// The method should be HTTP_METHOD_GET or HTTP_METHOD_POST; any other value makes excute
		// return null without sending anything.
		this.mMethod = method;
		this.mHasExcute = false;
	}

	public void addStringParm(String key, String value) {
		if (mParms == null) {
			mParms = new HashMap<String, String>();
		}
		// A repeated key replaces the earlier value, and HashMap keeps no order, so query and form
		// fields may go out in any order.
		mParms.put(key, value);
	}

	public void addFileParm(String fileName, String fileLocalPath,
			String fileUploadPath) {
		if (mFileParms == null) {
			mFileParms = new ArrayList<HashMap<Integer, String>>();
		}
		// One map per file, so the same file name can be added several times and each entry
		// becomes its own multipart part.
		HashMap<Integer, String> fileInfo = new HashMap<Integer, String>();
		fileInfo.put(POST_FILE_NAME, fileName);
		fileInfo.put(POST_FILE_LOCAL_PAHT, fileLocalPath);
		fileInfo.put(POST_FILE_UPLOAD_PATH, fileUploadPath);
		mFileParms.add(fileInfo);
	}

	public void setPostData(byte[] data) {
		mPostData = data;
	}

	public void setPostData(String str) {
		// Converts with the platform default charset.
		setPostData(str.getBytes());
	}

	public byte[] excute() {
		byte[] result = null;
		// The flag is set before any work is done, so even a failed attempt leaves later calls
		// returning null.
		if (!mHasExcute) {
			mHasExcute = true;
			generateHttpClient();
			generateHttpRequest();
			switch (mMethod) {
			case HTTP_METHOD_GET:
				if (!attachGetParms())
					return result;
				break;
			case HTTP_METHOD_POST:
				if (!attachPostParms())
					return result;
				break;
			default:
				return result;
			}

			try {
				HttpResponse httpResponse = mHttpClient.execute(mHttpRequest);
				// Only status 200 yields a body; any other status is kept in mErrorCode and the
				// method returns null.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = httpResponse.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					if (is != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[128];
						int ch = -1;
						int count = 0;
						// Reads in 128-byte chunks until end of stream, so the whole body is
						// gathered whatever content length the server declared.
						while ((ch = is.read(buf)) != -1) {
							baos.write(buf, 0, ch);
							count += ch;
						}
						result = baos.toByteArray();
					} else {
						Log.v("can't get inputstream when send something by htttp");
					}
				} else {
					mErrorCode = httpResponse.getStatusLine().getStatusCode();
					Log.v("HTTP protocol return error status code:"
							+ String.valueOf(mErrorCode));
				}
			} catch (Exception e) {
				// Network and read failures are logged and swallowed, leaving result null.
				Log.v("error when http request");
				e.printStackTrace();
			}
			// Once the connection manager is shut down, this client cannot send again.
			mHttpClient.getConnectionManager().shutdown();

		}
		return result;
	}

	public String excuteForString() {
		byte[] data = excute();
		if (data == null) {
			return null;
		}
		// Decodes with the platform default charset.
		return new String(data);
	}

	public JSONObject excuteForJson() {
		String dataStr = excuteForString();
		if (dataStr == null) {
			return null;
		} else {
			JSONObject result = null;
			try {
				// A body that is not a JSON object, such as a JSON array, throws here and yields
				// null.
				result = new JSONObject(dataStr);
				Log.d("json data: " + result.toString());
			} catch (JSONException e) {
				Log.v("error when encode json from string:" + dataStr);
				e.printStackTrace();
			}
			return result;
		}
	}
	
	public Bitmap excuteForBitmap() {
		byte[] data = excute();
		if (data == null) {
			return null;
		} else {
			// Returns null when the bytes are not an image format that BitmapFactory can decode.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	private void generateHttpClient() {
		// Builds the client only once per object; HTTP/1.1, the UTF-8 content charset and Expect:
		// 100-continue apply to every request it sends.
		if (mHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
	
			// Waits up to 100 seconds for a pooled connection and for connecting, and up to 300
			// seconds for data while reading the response.
			ConnManagerParams.setTimeout(params, 1000 * 100);
			HttpConnectionParams.setConnectionTimeout(params, 1000 * 100);
			HttpConnectionParams.setSoTimeout(params, 1000 * 300);
	
			// Maps http to plain sockets on default port 80 and https to TLS sockets on default
			// port 443.
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
	
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);
			mHttpClient = new DefaultHttpClient(conMgr, params);
		}
	}

	private void generateHttpRequest() {
		// Any other method leaves mHttpRequest null, but excute's own switch returns before the
		// request would be used.
		switch (mMethod) {
		case HTTP_METHOD_GET:
			mHttpRequest = new HttpGet();
			break;
		case HTTP_METHOD_POST:
			mHttpRequest = new HttpPost();
			break;
		}

	}

	private Boolean attachGetParms() {
		// File parameters cannot be sent by GET, so their presence fails the request.
		if (mFileParms != null) {
			return false;
		} else if (mParms != null) {
			StringBuilder url = new StringBuilder(mUrl);
			Iterator<Map.Entry<String, String>> iter = mParms.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				try {
					// Encodes with the platform default charset, then restores slashes and turns
					// form-style plus signs into %20: "a b/c" becomes "a+b%2Fc" and then
					// "a%20b/c".
					value = URLEncoder.encode(value);
					value = value.replaceAll("%2F", "/").replaceAll("\\+",
							"%20");
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("error when urlencode url");
					return false;
				}
				if (url.indexOf("?") == -1) {
					url.append("?").append(key).append("=").append(value);
				} else {
					url.append("&").append(key).append("=").append(value);
				}
			}
			try {
				Log.d("get request url=" + url.toString());
				// A URL that URI rejects fails the request instead of being sent.
				mHttpRequest.setURI(new URI(url.toString()));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			try {
				mHttpRequest.setURI(new URI(mUrl.toString()));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	private Boolean attachPostParms() {

		try {
			mHttpRequest.setURI(new URI(mUrl.toString()));
		} catch (URISyntaxException e1) {
			Log.v("error ocured wen encode the url " + mUrl);
			e1.printStackTrace();
			return false;
		}
		mHttpRequest.setHeader("Charset", "UTF-8");

		// A raw body set by setPostData takes precedence: it is sent as is with no Content-Type
		// set here, and string and file parameters are ignored.
		if (mPostData != null) {
			Log.v("send " + new String(mPostData));
			((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(mPostData));
			return true;
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Otherwise the body is always multipart/form-data; with no parameters at all it holds
		// only the closing boundary.
		mHttpRequest.setHeader("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);

		try {
			if (mFileParms != null) {
				Iterator<HashMap<Integer, String>> fileIter = mFileParms
						.iterator();
				while (fileIter.hasNext()) {
					HashMap<Integer, String> file = fileIter.next();
					String fileName = file.get(POST_FILE_NAME);
					String fileUploadPath = file.get(POST_FILE_UPLOAD_PATH);
					String fileLocalPath = file.get(POST_FILE_LOCAL_PAHT);

					StringBuilder split = new StringBuilder();
					split.append("--");
					split.append(BOUNDARY);
					split.append("\r\n");
					// Each file part uses fileName both as the form field name and as the filename
					// the server sees.
					split
							.append("Content-Disposition: form-data;name=\"" + fileName
									+ "\";" + "filename=\"" + fileName + "\""
									+ "\r\n");
					split.append("Content-Type: application/octet-stream\r\n\r\n");

					// 发送文件数据
					outStream.write(split.toString().getBytes());

					byte[] buf = new byte[1024 * 10];

					// A missing or unreadable file throws IOException, which fails the whole
					// request.
					InputStream is = new FileInputStream(fileLocalPath);
					int len = is.read(buf);
					// Copies full 10 KB buffers while each read fills the buffer, then writes
					// whatever the last read returned if it was positive.
					while (len == buf.length) {
						outStream.write(buf, 0, len);
						len = is.read(buf);
					}
					if (len > 0) {
						outStream.write(buf, 0, len);
					}
					is.close();
					outStream.write("\r\n".getBytes());
				}// end while
			}// end if

			// String fields follow all file parts, each as its own part with the value written as
			// text.
			if (mParms != null) {
				StringBuilder sb = new StringBuilder();
				Iterator<Map.Entry<String, String>> iter = mParms.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();
					sb.append("--");
					sb.append(BOUNDARY);
					sb.append("\r\n");
					sb
							.append("Content-Disposition: form-data; name=\"" + key
									+ "\"\r\n\r\n");
					sb.append(value);
					sb.append("\r\n");
				}
				outStream.write(sb.toString().getBytes());
			}
			// The closing boundary ends with "--" to mark the last part.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			outStream.write(end_data);
			outStream.flush();

			((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(
					outStream.toByteArray()));
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
