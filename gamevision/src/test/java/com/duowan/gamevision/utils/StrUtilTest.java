/*
 * Checks StrUtil's URL-parameter setter and its MD5 helper by calling the static methods directly
 * and comparing their results with fixed expected strings.
 */
package com.duowan.gamevision.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrUtilTest {

	@Test
	public void setUrlParamAddsOrReplaces() {
		String url = StrUtil.setUrlParam("http://a.example/x.do", "pageIndex", "1");
		assertEquals("http://a.example/x.do?pageIndex=1", url);
		url = StrUtil.setUrlParam(url, "memberId", "7 8");
		// Setting pageIndex again replaces its value where it stands, ahead of memberId, and the
		// space in "7 8" comes out form-encoded as "+".
		url = StrUtil.setUrlParam(url, "pageIndex", "2");
		assertEquals("http://a.example/x.do?pageIndex=2&memberId=7+8", url);
		// pageIndexX only begins with the name pageIndex, so it is left alone and a new pageIndex
		// is appended with "&".
		assertEquals("http://a.example/x.do?pageIndexX=1&pageIndex=3",
				StrUtil.setUrlParam("http://a.example/x.do?pageIndexX=1", "pageIndex", "3"));
	}

	@Test
	public void toMD5IsLowercaseHex() {
		// The expected digest is written as 32 lowercase hex digits, so uppercase output would
		// fail this test.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", StrUtil.toMD5("123456"));
	}
}
