// Stand-in for the z.hol utility library's DigestUtils: hands on to commons-codec.
package z.hol.utils.codec;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DigestUtils {

	/** SHA-1 of the whole stream as lowercase hex; null if the stream can't be read. */
	public static String shaHex(InputStream in) {
		try {
			return org.apache.commons.codec.digest.DigestUtils.sha1Hex(in);
		} catch (IOException e) {
			Log.w("DigestUtils", "shaHex", e);
			return null;
		}
	}
}
