package com.albezo.utils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CloudConstant {

	/** The address the host name resolves to, null when it does not resolve. */
	public static String GetInetAddress(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static String getFileSha1(InputStream ins) throws IOException {
		return DigestUtils.sha1Hex(ins);
	}
}
