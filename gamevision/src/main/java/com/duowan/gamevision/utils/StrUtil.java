package com.duowan.gamevision.utils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StrUtil {

	/** Lowercase hex MD5 of the UTF-8 text. */
	public static String toMD5(String text) {
		return DigestUtils.md5Hex(text);
	}

	/** Sets the query parameter key to the URL-encoded value: replaces it if present, else appends it. */
	public static String setUrlParam(String url, String key, String value) {
		String pair;
		try {
			pair = key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return url + "?" + pair;
		}
		String[] params = url.substring(q + 1).split("&", -1);
		StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
		boolean set = false;
		for (String p : params) {
			if (p.length() == 0) {
				continue;
			}
			if (p.equals(key) || p.startsWith(key + "=")) {
				if (set) {
					continue;
				}
				p = pair;
				set = true;
			}
			sb.append(sb.length() == q + 1 ? "" : "&").append(p);
		}
		if (!set) {
			sb.append(sb.length() == q + 1 ? "" : "&").append(pair);
		}
		return sb.toString();
	}
}
