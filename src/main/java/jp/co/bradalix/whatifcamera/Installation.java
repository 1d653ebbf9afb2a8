/*
 * Gives every install a stable random id. The first call writes a new UUID to the file if none
 * exists, and the id is then read once and kept in memory for every later call.
 */
package jp.co.bradalix.whatifcamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Id of this installation: a UUID written once to the file INSTALLATION in
 * SDCardCtrl.InstallationDir and read back afterwards.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String m_strId = null;

	/**
	 * Synchronized so two first calls can't both find the file missing and write different ids.
	 */
	public synchronized static String id() {
		if (m_strId == null) {
			File installation = new File(SDCardCtrl.InstallationDir, INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				m_strId = readInstallationFile(installation);
			} catch (IOException e) {
				// An I/O failure is rethrown unchecked, so callers get an exception rather than a
				// null id.
				throw new RuntimeException(e);
			}
		}
		return m_strId;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is the id, so its length (36 characters for a UUID string) sets the
		// buffer size.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes, "UTF-8");
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		out.close();
	}
}
