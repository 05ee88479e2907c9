/*
 * Static helpers that turn a Session's base URL, headers, timeout and callback into a Request and
 * hand it to one shared HttpClient. For get, post and upload, the response body is parsed as a
 * JSONObject. A null Response from the client gives null rather than an exception, so callers must
 * check the result. download wraps the session callback in a DownloadCallback bound to the request
 * tag, then passes the body stream to FileProgressUtil.
 */
package com.solnelix.runningman.service.http;

import com.squareup.okhttp.Response;
import com.solnelix.runningman.service.http.callback.Callback;
import com.solnelix.runningman.service.http.callback.DownloadCallback;
import com.solnelix.runningman.service.http.callback.FileProgressCallback;
import com.solnelix.runningman.service.http.file.FileProgressUtil;
import com.solnelix.runningman.service.http.session.Session;

import org.json.JSONObject;

public class HttpUtil {
	/**
	 * Shared by all the static methods, so cancel(tag) goes to the same client that sent the
	 * request.
	 */
	protected static HttpClient client = new HttpClient();

	public static Response send(Request msg) throws Exception {
		return client.send(msg);
	}

	public static void cancel(Object tag) {
		client.cancel(tag);
	}

	public static JSONObject get(Session session, String command, JSONObject obj) throws Exception {
		String url = getURL(session, command);
        Request msg = new Request(Method.GET, session.getHeaders(), url, obj, session.getConnectionTimeout(), session.getCallback());
		Response response = client.send(msg);
		// Returns null when the client gives no Response; a body that is not a JSON object throws
		// instead.
		return response == null ? null : new JSONObject(response.body().string());
	}

	public static JSONObject post(Session session, String command, JSONObject obj) throws Exception {
		Request msg = new Request(Method.POST, session.getHeaders(), getURL(session, command), obj, session.getConnectionTimeout(), session.getCallback());
		Response response = client.send(msg);
	    return response == null ? null : new JSONObject(response.body().string());	
	}

	public static JSONObject upload(Session session, String command, JSONObject obj) throws Exception {
		Request msg = new Request(Method.POST, session.getHeaders(), getURL(session, command), obj, session.getConnectionTimeout(), session.getCallback());
		// Builds the same request as post, but sends it through client.upload instead of
		// client.send.
		Response response = client.upload(msg);
		return response == null ? null : new JSONObject(response.body().string());
	}

	public static Response download(Session session, String url, FileProgressCallback progressCb) throws Exception {
		Response response = null;
		Callback cb = session.getCallback();
		
		// The callback is wrapped only when the session has one; a progressCb on its own is not
		// wrapped.
		if (cb != null) {
			cb = new DownloadCallback(cb, progressCb);
		}
		
        Request msg = new Request(Method.GET,
                session.getHeaders(),
                url,
                null,
                session.getConnectionTimeout(),
                cb);
		
        // The tag is set only after construction because Request falls back to itself as the tag,
        // so the wrapper can learn it only once msg exists.
        if (cb != null) {      
            ((DownloadCallback)cb).setTag(msg.getTag());
        }
	
        response = HttpUtil.send(msg);      
        if (response != null) {
            // Called after send returns, with the body stream, progressCb and the request's tag.
            FileProgressUtil.transfer(response.body().byteStream(), progressCb, msg.getTag(), null);
        }
            
        return response;
    }	
	
	public static String getURL(Session session, String path) {
		StringBuilder sb = new StringBuilder();
		String server = session.getBaseUrl();
		sb.append(server);
		if (!server.endsWith("/")) {
			sb.append("/");
        }
		 
		sb.append(path);
		
		return sb.toString();
	}
}
