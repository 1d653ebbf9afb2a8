/*
 * Central constants plus enums that are used through ordinal(), so their order is data. Inserting
 * or reordering a value shifts CSV column indexes, stored own states and file keys.
 */
package jp.co.bradalix.whatifcamera;

/**
 * App-wide constants and the enums whose ordinals index the group records, part files, photo
 * states, filters and stamp taps.
 */
public class NKConfig {
	public static final String TAG = "WhatIfCamera";

	/** Sender id handed to GoogleCloudMessaging.register. */
	public static final String GCM_SENDER_ID = "123456789012";

	/** Public key given to IabHelper (placeholder; the billing stand-in does not check it). */
	public static final String base64EncodedPublicKey = "BILLING_PUBLIC_KEY_PLACEHOLDER";

	/** Pages of the entrance pager; only the login page loads a URL. */
	public static final int ENTRANCE_LOGINPAGE = 0;
	public static final int ENTRANCE_PAGE_COUNT = 1;

	/** Group ids given as daily login bonuses, in the order of the days. */
	public static final int[] LOGINBONUS_EGIDS = {21, 22, 23, 24, 25};

	/** Columns of egroups.csv, COUNT last. */
	public enum nk_CSV_EG {
		ID, PRID, TITLE_JA, TITLE_EN, DETAIL_JA, DETAIL_EN, DETAIL_CH, LICENSER, COPYLIGHT_ID, NEEDINVITE, HIDDEN, COUNT
	}

	/** Fields of an NKEGroup: the CSV columns, then the own state and price appended after COUNT. */
	public enum nk_EGROUP {
		/**
		 * OWNSTATE takes COUNT's index 11 and PRICE is 12, so a record holds the 11 CSV columns
		 * followed by these two.
		 */
		ID, PRID, TITLE_JA, TITLE_EN, DETAIL_JA, DETAIL_EN, DETAIL_CH, LICENSER, COPYLIGHT_ID, NEEDINVITE, HIDDEN, OWNSTATE, PRICE
	}

	public enum nk_OWNSTATE {
		/**
		 * Stored as ordinals and compared in EGroupDetailActivity: OWN 0, DL 1, PAYBYTICKET 2, BUY
		 * 3.
		 */
		OWN, DL, PAYBYTICKET, BUY
	}

	public enum nk_GETEGROUPS {
		OWN, NOTOWN, NOTOWN_OWN_ORDER, NOTOWN_FREE
	}

	public enum nk_EGHIDDEN_AND_BOUGHT_STATE {
		NO, YES_BOUGHT_YES, YES_BOUGHT_NO
	}

	/**
	 * Parts of a theme. File key = group*1000 + theme*10 + ordinal, so there must stay fewer than
	 * 10; theme 5's frame_portrait (55) marks a downloaded group.
	 */
	public enum nk_part {
		/**
		 * For example, group 21, theme 5 and frame_portrait (ordinal 5) give 21*1000 + 5*10 + 5 =
		 * 21055.
		 */
		head0, head1, stamp0, stamp1, stamp2, frame_portrait, frame_landscape, frame, icon
	}

	/** The 14 rects of face detection: two head slots and twelve stamp slots. */
	public enum nk_parts_rects {
		head0, head1, stamp0, stamp1, stamp2, stamp3, stamp4, stamp5, stamp6, stamp7, stamp8, stamp9, stamp10, stamp11
	}

	public enum nkphoto_states {
		noset, original, cropped, edited
	}

	/** NONE, the filters of the native library, COUNT. */
	public enum nk_FILTER {
		/**
		 * COUNT's ordinal, 5, equals the number of entries before it, NONE included.
		 */
		NONE, MONO, SEPIA, NEGA, BLUR, COUNT
	}

	public enum nk_TAPPED_STAMP_STATE {
		NONE, NEW, EXIST, CTRL, DEL
	}
}
