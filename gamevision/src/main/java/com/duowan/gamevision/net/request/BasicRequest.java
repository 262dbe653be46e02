package com.duowan.gamevision.net.request;

import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A request to the backend, whose answer is the envelope {"status":200,"message":..,"data":..}. A status
 * other than 200 is an error; subclasses turn the data of a success into their type in parse.
 */
public class BasicRequest<T> extends Request<T> {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private RequestParameters mParams;

	public BasicRequest(String url, Listener<T> listener) {
		super(Method.GET, url, listener);
	}

	public BasicRequest(int method, String url, Listener<T> listener) {
		super(method, url, listener);
	}

	/** A POST of the parameters as a form. */
	public BasicRequest(String url, RequestParameters params, Listener<T> listener) {
		super(Method.POST, url, listener);
		mParams = params;
	}

	public void execute() {
		Netroid.get().add(this);
	}

	@Override
	public byte[] getBody() {
		if (mParams == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString().getBytes(UTF8);
	}

	@Override
	protected T parseNetworkResponse(NetworkResponse response) throws NetroidError {
		Respond respond;
		try {
			respond = Respond.parse(new String(response.data, UTF8));
		} catch (JSONException e) {
			throw new NetroidError(response);
		}
		if (respond.getStatus() != 200) {
			throw new NetroidError(respond.getMessage(), response);
		}
		try {
			return parse(respond);
		} catch (JSONException e) {
			throw new NetroidError(e);
		}
	}

	/** The listener's value from a successful answer; by default the answer itself. */
	@SuppressWarnings("unchecked")
	protected T parse(Respond respond) throws JSONException {
		return (T) respond;
	}

	/** The backend's answer carried by an error; status 0 when no answer came, the HTTP code when it isn't an envelope. */
	public static Respond toRespond(NetroidError error) {
		NetworkResponse response = error.networkResponse;
		if (response == null) {
			return new Respond(0, null, null);
		}
		try {
			return Respond.parse(new String(response.data, UTF8));
		} catch (JSONException e) {
			return new Respond(response.statusCode, null, null);
		}
	}

	/** The backend's message for an error, or null. */
	public static String toMessage(NetroidError error) {
		return toRespond(error).getMessage();
	}
}
