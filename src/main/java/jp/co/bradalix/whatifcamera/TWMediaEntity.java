/*
 * Gson target holding only the upload response's media id, kept as a string.
 */
package jp.co.bradalix.whatifcamera;

import com.google.gson.annotations.SerializedName;

/**
 * The media the Twitter upload returns; its id is given with the status update.
 */
public class TWMediaEntity {

	@SerializedName("media_id_string")
	public String mediaIdString;
}
