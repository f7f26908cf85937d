/*
 * Stand-in for the CharsetDetector class that ImportAction was written against, which is not
 * published in any registry. It detects the charset of a URL's content with jchardet's nsDetector.
 */
package org.mozilla.intl.chardet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CharsetDetector {
	private String sFound = null;

	/**
	 * The charset of the document at the URL, such as "UTF-8" or "GB18030"; "ASCII" for plain
	 * ASCII text.
	 */
	public String detectCharset(URL url) throws IOException {
		nsDetector detector = new nsDetector(nsPSMDetector.ALL);
		detector.Init(new nsICharsetDetectionObserver() {
			public void Notify(String sCharset) {
				sFound = sCharset;
			}
		});
		boolean bAscii = true;
		boolean bDone = false;
		InputStream in = url.openStream();
		try {
			byte[] buf = new byte[4096];
			int nLen;
			while (!bDone && (nLen = in.read(buf)) != -1) {
				if (bAscii)
					bAscii = detector.isAscii(buf, nLen);
				if (!bAscii)
					bDone = detector.DoIt(buf, nLen, false);
			}
		} finally {
			in.close();
		}
		detector.DataEnd();
		if (bAscii)
			return "ASCII";
		if (sFound != null)
			return sFound;
		String[] aProbable = detector.getProbableCharsets();
		for (int i = 0; i < aProbable.length; i++)
			if (aProbable[i].equals("UTF-8"))
				return "UTF-8";
		return aProbable.length > 0 ? aProbable[0] : "";
	}
}
