package com.solnelix.runningman.service.http;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solnelix.runningman.service.http.callback.Callback;
import com.solnelix.runningman.service.http.file.FileProgressUtil;
import com.solnelix.runningman.service.http.file.UploadData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * Sends a Request through OkHttp. With a Callback the call is enqueued and null returned (the
 * callback gets the response on OkHttp's worker thread); without one the call is executed and its
 * response returned.
 */
public class HttpClient {
	private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

	protected OkHttpClient client = new OkHttpClient();

	/** GET (and HEAD) send the body as query parameters, POST as a url-encoded form. */
	public Response send(Request request) throws Exception {
		JSONObject params = (JSONObject) request.getBody();
		com.squareup.okhttp.Request.Builder builder = newBuilder(request);

		if (request.getMethod() == Method.POST) {
			FormEncodingBuilder form = new FormEncodingBuilder();
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				form.add(key, params.getString(key));
			}
			builder.url(request.getURL()).post(form.build());
		} else {
			HttpUrl.Builder url = HttpUrl.parse(request.getURL()).newBuilder();
			if (params != null) {
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					url.addQueryParameter(key, params.getString(key));
				}
			}
			builder.url(url.build()).method(request.getMethod().name(), null);
		}

		return execute(request, builder.build());
	}

	/** POSTs the body as multipart: each UploadData a file part, other values form fields. */
	public Response upload(Request request) throws Exception {
		JSONObject params = (JSONObject) request.getBody();
		MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);

		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = params.get(key);
			if (value instanceof UploadData) {
				UploadData data = (UploadData) value;
				multipart.addFormDataPart(key, data.getName(), fileBody(data, request.getTag()));
			} else {
				multipart.addFormDataPart(key, params.getString(key));
			}
		}

		return execute(request, newBuilder(request).url(request.getURL()).post(multipart.build()).build());
	}

	public void cancel(Object tag) {
		client.cancel(tag);
	}

	private com.squareup.okhttp.Request.Builder newBuilder(Request request) {
		com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().tag(request.getTag());
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		return builder;
	}

	/** Streams the file into the request, reporting progress through its FileProgressCallback. */
	private RequestBody fileBody(final UploadData data, final Object tag) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return FILE_TYPE;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				FileProgressUtil.transfer(data.getInputStream(), data.getProgressCallback(), tag, sink.outputStream());
			}
		};
	}

	private Response execute(Request request, com.squareup.okhttp.Request okRequest) throws IOException {
		// A clone shares the dispatcher, so cancel(tag) still reaches the call.
		OkHttpClient timed = client.clone();
		timed.setConnectTimeout(request.getConnectionTimeout(), TimeUnit.MILLISECONDS);
		timed.setReadTimeout(request.getConnectionTimeout(), TimeUnit.MILLISECONDS);
		timed.setWriteTimeout(request.getConnectionTimeout(), TimeUnit.MILLISECONDS);
		Call call = timed.newCall(okRequest);

		final Callback callback = request.getCallback();
		if (callback == null) {
			return call.execute();
		}

		call.enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(com.squareup.okhttp.Request okRequest, IOException e) {
				callback.doFailure(e);
			}

			@Override
			public void onResponse(Response response) {
				callback.inBackground(response);
			}
		});
		return null;
	}
}
