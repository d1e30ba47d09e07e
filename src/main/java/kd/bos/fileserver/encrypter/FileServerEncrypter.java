package kd.bos.fileserver.encrypter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the passWord cookie, which carries the password as Base64 of its UTF-8 bytes.
 */
public class FileServerEncrypter {

	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
