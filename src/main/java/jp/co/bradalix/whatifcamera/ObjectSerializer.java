/*
 * Turns a Serializable into a one-line Base64 string and back, so it fits in a string preference.
 * deserialize returns a plain Object, and the caller casts it.
 */
package jp.co.bradalix.whatifcamera;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization in text form (Base64), for keeping objects in SharedPreferences.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		// NO_WRAP keeps the text on one line and matches the flag used in deserialize.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * "" or null gives null.
	 */
	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
		if (str == null || str.length() == 0) return null;
		byte[] data;
		try {
			data = Base64.decode(str, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 shows up as IOException, so callers handle one exception type for
			// bad stored text.
			throw new IOException(e);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		Object obj = in.readObject();
		in.close();
		return obj;
	}
}
