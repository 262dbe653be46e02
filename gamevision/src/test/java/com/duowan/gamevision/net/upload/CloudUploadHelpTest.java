/*
 * Exercises CloudUploadHelp, HttpNetClient and MIcroTask against the backend server. The tests
 * cover small uploads that return a plain or CDN address, existence checks that match stored
 * content, a changed bucket secret that makes uploads return null, doPost's handling of a non-200
 * reply, and a single signed PUT of a whole stream. Each test starts and resets the backend, so
 * bucket keys and stored objects begin fresh.
 */
package com.duowan.gamevision.net.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albezo.interfacefile.FileAsyncHttpResponseHandler;
import com.albezo.model.RequestInfo;
import com.albezo.model.RequestInfoWrapper;
import com.albezo.task.MIcroTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URL;

import backend.BackendServer;
import backend.Storage;

/** The cloud calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadHelpTest {
	private final byte[] png = "a small picture".getBytes();

	@Before
	public void startBackend() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}

	@Test
	public void smallFileGetsItsAddressAndLargeFileIsFoundBySha1() throws Exception {
		CloudUploadHelp help = new CloudUploadHelp();
		// The boolean argument chooses the CDN host over the plain storage host for the returned
		// address.
		assertEquals("http://gamevision4img.storage.example/a.png", help.uploadMinFileData(png, "a.png", false));
		String cdn = help.uploadMinFileData(png, "b.png", true);
		assertEquals("http://gamevision4img.cdn.storage.example/b.png", cdn);
		// Fetching the returned address gives back the uploaded bytes, so the object was stored
		// and not just named.
		assertArrayEquals(png, new URL(cdn).openStream().readAllBytes());

		// c.png was never uploaded under that name, yet the check is true because the same bytes
		// are already stored; different bytes give false.
		assertTrue(help.existLargeFileData(new ByteArrayInputStream(png), "c.png"));
		assertFalse(help.existLargeFileData(new ByteArrayInputStream("other".getBytes()), "d.png"));

		// With the server's secret changed, the client's signature no longer matches, and
		// uploadMinFileData returns null instead of throwing.
		BackendServer.find("buckets", "bucketName", "gamevision4img").put("accessSecret", "rotated");
		assertNull(help.uploadMinFileData(png, "e.png", false));
	}

	@Test
	public void postAnswersOnlyOn200AndMicroTaskPutsAWholeStream() throws Exception {
		// doPost returns the body on a 200; the unauthorized storage request instead throws an
		// exception whose message contains 403.
		assertTrue(HttpNetClient.doPost("http://portal-api.example/video/getCode.do", "{}", null).contains("\"status\""));
		try {
			HttpNetClient.doPost("http://gamevision.storage.example/x?uploads", "{}", null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("403"));
		}

		JSONObject keys = BackendServer.db.getJSONObject("cloud");
		RequestInfo info = new RequestInfo();
		info.setHost("gamevision.storage.example");
		info.setContentType("image/png");
		// The PUT is signed with the backend's current cloud key pair for object m.png in bucket
		// gamevision.
		info.setPutAuthorization(RequestInfoWrapper.getAuthCode("PUT", keys.getString("accessSecret"),
				keys.getString("accessKey"), "m.png", "gamevision", ""));
		final int[] status = new int[1];
		new MIcroTask(null, "http://gamevision.storage.example/m.png", new ByteArrayInputStream(png), info, null)
				.run(new FileAsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, byte[] response) {
						status[0] = statusCode;
					}
				});
		// Waits up to about 5 seconds, idling the main looper where the handler's callback runs;
		// status stays 0 until onSuccess fires.
		for (int i = 0; i < 500 && status[0] == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(200, status[0]);
		// The whole stream is stored as one object under the name taken from the URL.
		assertArrayEquals(png, Storage.bucket("gamevision").get("m.png"));
	}
}
