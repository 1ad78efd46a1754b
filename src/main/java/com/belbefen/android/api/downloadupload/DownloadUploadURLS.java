package com.belbefen.android.api.downloadupload;

import com.belbefen.android.api.EasiioURLs;
import com.belbefen.android.domain.DomainDAO;

import java.net.URLEncoder;

/**
 * Addresses of message attachments and uploads. A message file is posted to and fetched from the
 * same address: the domain's download template, whose two "%@" take the sender's MD5 id and the
 * file's kind folder plus its name.
 */
public class DownloadUploadURLS {

	private static final String PLACEHOLDER = "%@";

	public static String getMsgImageURLS(String md5Id, String fileName) {
		return fill(md5Id, "msgimage/" + encode(fileName));
	}

	public static String getMsgVoiceURLS(String md5Id, String fileName) {
		return fill(md5Id, "msgvoice/" + encode(fileName));
	}

	public static String getMsgFilesURLS(String md5Id, String fileName) {
		return fill(md5Id, "msgfile/" + encode(fileName));
	}

	public static String getUploadHeadImageUrl() {
		return EasiioURLs.getUploadHeadImageUrl();
	}

	/** Head images, documents and other plain files named relative to the domain's web address. */
	static String getWebFileUrl(String path) {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return DomainDAO.getDomainWebUrl() + (path.startsWith("/") ? path.substring(1) : path);
	}

	private static String fill(String first, String second) {
		return replaceFirst(replaceFirst(DomainDAO.getDomainDownloadUrl(), first), second);
	}

	private static String replaceFirst(String template, String value) {
		int i = template.indexOf(PLACEHOLDER);
		if (i < 0) {
			return template + value;
		}
		return template.substring(0, i) + value + template.substring(i + PLACEHOLDER.length());
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return name;
		}
	}
}
