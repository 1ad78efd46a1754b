/*
 * Fetches files over the shared HTTP client and writes them under per-user folders from FileUtils.
 * Every download goes through getBytes, which reads a body only from a 200 reply, and save, which
 * creates the parent folder and checks the written length. Message attachments are located by an
 * MD5 of the sender id and decrypted before saving, and head images are fetched only when no copy
 * exists, so the file on disk serves as the cache.
 */
package com.belbefen.android.api.downloadupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belbefen.android.api.EasiioURLs;
import com.belbefen.android.api.network.HttpClientFactory;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.FileUtils;
import com.lanvazo.android.logging.MarketLog;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Blocking downloads for background threads: message attachments (stored encrypted, decrypted
 * here), voicemail audio, head images (cached on disk) and plain images.
 */
public class DownloadFilesUtils {
	private static final String TAG = "[EASIIO]DownloadFilesUtils";

	/** fileType: 0 image, 2 voice, 3 file. Saves the decrypted attachment in the user's folder. */
	public static boolean downloadMsgFile(Context context, long myUserId, String senderId, String fileName, int fileType) {
		try {
			// The sender's files sit under the MD5 of the sender id, so the sender id, not the
			// local user, picks the remote folder.
			String md5Id = DownloadUploadUtils.getMD5UserId(senderId);
			String url;
			String folder;
			// Any fileType other than 0 or 2 falls to the generic file folder and address.
			if (fileType == 0) {
				url = DownloadUploadURLS.getMsgImageURLS(md5Id, fileName);
				folder = FileUtils.getBizCardsMsgImagePath(String.valueOf(myUserId));
			} else if (fileType == 2) {
				url = DownloadUploadURLS.getMsgVoiceURLS(md5Id, fileName);
				folder = FileUtils.getBizCardsMsgVoicePath(String.valueOf(myUserId));
			} else {
				url = DownloadUploadURLS.getMsgFilesURLS(md5Id, fileName);
				folder = FileUtils.getBizCardsMsgFilePath(String.valueOf(myUserId));
			}
			byte[] bytes = getBytes(url);
			if (bytes == null) {
				return false;
			}
			// Decryption runs on the whole body before saving, with a seed built from the sender
			// id and the file name.
			bytes = AESUtils.decrypt(AESUtils.createSeed(senderId, fileName), bytes);
			return save(folder + fileName, bytes);
		} catch (Exception e) {
			MarketLog.e(TAG, "downloadMsgFile failed, e : " + e.toString());
			return false;
		}
	}

	/** The message image from the user's folder, fetched and decrypted first when missing. */
	public static Bitmap getSeverMsgImageFile(Context context, long myUserId, String createUserId, String image) {
		String path = FileUtils.getBizCardsMsgImagePath(String.valueOf(myUserId)) + image;
		// A download is attempted only when the file is absent; a file already present is decoded
		// as it is.
		if (!new File(path).exists() && !downloadMsgFile(context, myUserId, createUserId, image, 0)) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static boolean downloadVoiceMailFile(Context context, long userId, long voiceId, String voiceFile) {
		try {
			// The access token is the only value here that is URL-encoded.
			String url = EasiioURLs.getVoiceMailFileUrl()
					+ "?easiio_id=" + userId
					+ "&id=" + voiceId
					+ "&access_token=" + URLEncoder.encode(String.valueOf(EasiioProviderHelper.getCurrenAccessToken(context)), "UTF-8");
			byte[] bytes = getBytes(url);
			return bytes != null && save(FileUtils.getVoiceMailFilesPath(String.valueOf(userId)) + voiceFile, bytes);
		} catch (Exception e) {
			MarketLog.e(TAG, "downloadVoiceMailFile failed, e : " + e.toString());
			return false;
		}
	}

	public static Bitmap getCompanyUserHeadImage(Context context, long userId, String headImage) {
		return getCachedImage(FileUtils.getCompanyUserHeadImagePath(String.valueOf(userId)), headImage);
	}

	public static Bitmap getEasiioFriendHeadImage(Context context, long userId, String headImage) {
		return getCachedImage(FileUtils.getBizCardsAvatarPath(String.valueOf(userId)), headImage);
	}

	public static Bitmap getBitmapByHttpGetSimply(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		byte[] bytes = getBytes(url);
		// A body that is not a decodable image gives null from decodeByteArray.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The response of a 200 reply for the caller to read, else null. */
	public static HttpResponse getHttpResponseByHttpGet(String url) {
		try {
			HttpResponse response = HttpClientFactory.getHttpClient().execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 200) {
				return response;
			}
			// A non-200 reply's body is consumed so its pooled connection can be reused.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			MarketLog.e(TAG, "getHttpResponseByHttpGet failed, e : " + e.toString());
		}
		return null;
	}

	/** An image named by a path on the web server (or a full URL), kept in folder by its file name. */
	private static Bitmap getCachedImage(String folder, String image) {
		if (TextUtils.isEmpty(image) || folder == null) {
			return null;
		}
		// Only the last path segment names the cached file: "/img/head/a.png" is cached as
		// "a.png"; with no slash, lastIndexOf gives -1 and the whole name is kept.
		String path = folder + image.substring(image.lastIndexOf('/') + 1);
		if (!new File(path).exists()) {
			byte[] bytes = getBytes(DownloadUploadURLS.getWebFileUrl(image));
			if (bytes == null || !save(path, bytes)) {
				return null;
			}
		}
		return BitmapFactory.decodeFile(path);
	}

	private static byte[] getBytes(String url) {
		try {
			HttpResponse response = getHttpResponseByHttpGet(url);
			// The whole body is read into memory.
			return response == null ? null : EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			MarketLog.e(TAG, "download " + url + " failed, e : " + e.toString());
			return null;
		}
	}

	private static boolean save(String path, byte[] bytes) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// Success means the saved file's length equals the byte count, so a short write returns
		// false.
		return FileUtils.saveAndGetFileByBytesAndPath(null, path, bytes).length() == bytes.length;
	}
}
