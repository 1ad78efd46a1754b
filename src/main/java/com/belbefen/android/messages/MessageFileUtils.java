/*
 * Parses a server JSON listing of documents into user, organisation and group lists of
 * MessageFileBean, formats file sizes, maps file extensions to type codes and icons, and builds
 * and parses a one-line shared-file text. parseServerFiles passes each entry's extension to
 * getFileTypeIntByStr and its size to formatFileSizeByStr, and getFileTypeImageResId turns the
 * resulting type code into a drawable. formatShareServerFileContent writes "E-FILE-SIZE:<size>
 * E-FILE-PATH:<path>", isShareServerFileContent recognises that shape, and getServerFileByContent
 * or getLocalFileByContent splits it back into a bean.
 */
package com.belbefen.android.messages;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.domain.DomainDAO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFileUtils {
	private static final String TAG = "[EASIIO]MessageFileUtils";

	/**
	 * Shared by every formatFileSizeByStr call: two fixed decimals and no forced integer digit, so
	 * 0.5 prints as ".50".
	 */
	private static DecimalFormat mSizeDecimalFormat = new DecimalFormat("#.00");

	public static final String SERVER_FILE_FLAG_SIZE = "E-FILE-SIZE:";
	public static final String SERVER_FILE_FLAG_PATH = "E-FILE-PATH:";

	/**
	 * Returns null when the JSON is invalid, the status is not exactly "ok", or
	 * "response"/"documents" is missing. Each of the three sections has its own try, so a bad
	 * entry stops only its own section: entries added before the failure stay, and the other lists
	 * are still filled.
	 */
	public static MessageFileDetail parseServerFiles(String responseBody) {
		MessageFileDetail result = null;
		try {
			// Read before any parsing; if this throws, the outer catch makes the whole result
			// null.
			String webUrl = DomainDAO.getDomainWebUrl();
			result = new MessageFileDetail();
			List<MessageFileDetail.GROUP> groupList = new ArrayList<MessageFileDetail.GROUP>();

			List<MessageFileBean> userFileList = new ArrayList<MessageFileBean>();
			List<MessageFileBean> orgFileList = new ArrayList<MessageFileBean>();
			List<MessageFileBean> groupFileList = new ArrayList<MessageFileBean>();

			JSONObject responseJson = new JSONObject(responseBody);
			String status = responseJson.getJSONObject("response").getString(
					"status");

			if (!status.equals("ok")) {
				result = null;
				return result;
			}
			JSONObject documents = responseJson.getJSONObject("response")
					.getJSONObject("documents");

			JSONArray objects;
			JSONObject object;
			MessageFileBean file;

			String tmpFilePath;
			int firstLeftSlash;
			int lastPoint;

			try {
				objects = documents.getJSONArray("userDocuments");
				for (int i = 0; i < objects.length(); i++) {
					file = new MessageFileBean();
					object = objects.getJSONObject(i);
					// Absent fields become -1 or "", but a present field of the wrong type throws
					// and ends this section's loop.
					file.id = object.has("id") ? object.getInt("id") : -1;
					file.user_id = object.has("user_id") ? object
							.getInt("user_id") : -1;
					file.name = object.has("name") ? object.getString("name")
							: "";
					file.description = object.has("desc") ? object
							.getString("desc") : "";
					file.file_kind = 0;
					// server_file_kind tells the sections apart: 2 for user, 0 for organisation, 1
					// for group documents; file_kind is 0 for every server entry.
					file.server_file_kind = 2;

					tmpFilePath = object.has("filename") ? object
							.getString("filename") : "";
					// lastIndexOf gives -1 when there is no slash or dot, so +1 falls back to the
					// whole string: "/docs/report.pdf" gives name "report.pdf" and type "pdf",
					// while "/docs/readme" makes the whole path the type, which then maps to -1.
					firstLeftSlash = tmpFilePath.lastIndexOf("/");
					lastPoint = tmpFilePath.lastIndexOf(".");
					file.file_name = tmpFilePath.substring(firstLeftSlash + 1);
					file.file_type = tmpFilePath.substring(lastPoint + 1);
					file.file_type_int = getFileTypeIntByStr(file.file_type);
					// substring(1) drops the first character before the path is joined to webUrl.
					// An empty filename gives webUrl alone.
					file.file_path = webUrl
							+ tmpFilePath.substring(Math.min(1, tmpFilePath.length()));
					tmpFilePath = object.has("filesize") ? object
							.getString("filesize") : "";
					// An absent or non-numeric filesize yields "".
					file.file_size = formatFileSizeByStr(tmpFilePath);
					file.update_time = object.has("update_time") ? object
							.getString("update_time") : "";
					userFileList.add(file);
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "MessageFileDetail user documents failed, e : " + e.toString());
			}

			try {
				objects = documents.getJSONArray("orgDocuments");
				for (int i = 0; i < objects.length(); i++) {
					file = new MessageFileBean();
					object = objects.getJSONObject(i);
					file.id = object.has("id") ? object.getInt("id") : -1;
					file.org_id = object.has("org_id") ? object.getInt("org_id")
							: -1;
					file.name = object.has("name") ? object.getString("name")
							: "";
					file.description = object.has("desc") ? object
							.getString("desc") : "";
					file.file_kind = 0;
					// Organisation entries carry org_id instead of user_id; the rest of the entry
					// is parsed exactly as in the user section.
					file.server_file_kind = 0;

					tmpFilePath = object.has("filename") ? object
							.getString("filename") : "";
					firstLeftSlash = tmpFilePath.lastIndexOf("/");
					lastPoint = tmpFilePath.lastIndexOf(".");
					file.file_name = tmpFilePath.substring(firstLeftSlash + 1);
					file.file_type = tmpFilePath.substring(lastPoint + 1);
					file.file_type_int = getFileTypeIntByStr(file.file_type);
					file.file_path = webUrl
							+ tmpFilePath.substring(Math.min(1, tmpFilePath.length()));
					tmpFilePath = object.has("filesize") ? object
							.getString("filesize") : "";
					file.file_size = formatFileSizeByStr(tmpFilePath);
					file.update_time = object.has("update_time") ? object
							.getString("update_time") : "";
					orgFileList.add(file);
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "MessageFileDetail org documents failed, e : " + e.toString());
			}

			try {
				objects = documents.getJSONArray("groupsDocuments");
				for (int i = 0; i < objects.length(); i++) {
					object = objects.getJSONObject(i);

					MessageFileDetail.GROUP group_data = new MessageFileDetail.GROUP();

					// Unlike per-file fields, group_id and name are required here; a missing one
					// throws and ends parsing of all later groups.
					group_data.group_id = object.getInt("group_id");
					group_data.group_name = object.getString("name");
					// The group is listed before its documents are read, so a group whose
					// "documents" array is missing or fails still appears in group_list.
					groupList.add(group_data);

					JSONArray tmp_objects = object.getJSONArray("documents");

					for (int j = 0; j < tmp_objects.length(); j++) {
						file = new MessageFileBean();
						// The outer variable now holds the inner document; the group object is not
						// read again after its documents array is taken.
						object = tmp_objects.getJSONObject(j);
						file.id = object.has("id") ? object.getInt("id") : -1;
						// Taken from the document itself, not from the enclosing group, so it is
						// -1 when the document lacks its own group_id.
						file.group_id = object.has("group_id") ? object
								.getInt("group_id") : -1;
						file.name = object.has("name") ? object
								.getString("name") : "";
						file.description = object.has("desc") ? object
								.getString("desc") : "";
						file.file_kind = 0;
						file.server_file_kind = 1;

						tmpFilePath = object.has("filename") ? object
								.getString("filename") : "";
						firstLeftSlash = tmpFilePath.lastIndexOf("/");
						lastPoint = tmpFilePath.lastIndexOf(".");
						file.file_name = tmpFilePath
								.substring(firstLeftSlash + 1);
						file.file_type = tmpFilePath.substring(lastPoint + 1);
						file.file_type_int = getFileTypeIntByStr(file.file_type);
						file.file_path = webUrl
								+ tmpFilePath.substring(Math.min(1, tmpFilePath.length()));
						tmpFilePath = object.has("filesize") ? object
								.getString("filesize") : "";
						file.file_size = formatFileSizeByStr(tmpFilePath);
						file.update_time = object.has("update_time") ? object
								.getString("update_time") : "";
						groupFileList.add(file);
					}
				}
			} catch (Exception e) {
				MarketLog.e(TAG, "MessageFileDetail org documents failed, e : " + e.toString());
			}

			// Once status is "ok", all four lists are set, possibly empty, even if their sections
			// failed.
			result.user_file_list = userFileList;
			result.org_file_list = orgFileList;
			result.group_file_list = groupFileList;
			result.group_list = groupList;
		} catch (Exception e) {
			MarketLog.e(TAG, "MessageFileDetail failed, e : " + e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Treats the input as kilobytes: below 1024 it keeps "K", otherwise it divides once and uses
	 * "M", so "512" gives "512.00K", "2048" gives "2.00M" and "2097152" gives "2048.00M".
	 * Unparsable input gives "".
	 */
	public static String formatFileSizeByStr(String strFileSize) {
		String result = "";
		try {
			double fileSize = Double.valueOf(strFileSize);
			if (fileSize >= 1024) {
				fileSize = fileSize / 1024;
				result = mSizeDecimalFormat.format(fileSize) + "M";
			} else {
				result = mSizeDecimalFormat.format(fileSize) + "K";
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 格式化文件大小
	 */
	public static String formetFileSize(long fileS) {// 大文件达到G（吉字节）级别
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/**
	 * Returns a type code from 0 to 9, or -1 for empty or unknown extensions; codes 0–8 have their
	 * own icons in getFileTypeImageResId.
	 */
	public static int getFileTypeIntByStr(String strFileType) {
		int result = -1;
		if (TextUtils.isEmpty(strFileType)) {
			return result;
		}
		// Lowercasing always happens; dot removal happens only when a dot is present. So ".PDF"
		// and "PDF" both map to 1.
		strFileType = strFileType.toLowerCase();
		// Every dot is removed, not only a leading one, so "tar.gz" becomes "targz" and maps to
		// -1.
		if (strFileType.indexOf(".") >= 0) {
			strFileType = strFileType.replace(".", "");
		}

		// A value made only of dots becomes empty after removal and returns -1.
		if (TextUtils.isEmpty(strFileType)) {
			return result;
		}

		if (strFileType.equals("txt") || strFileType.equals("xml")
				|| strFileType.equals("html") || strFileType.equals("c")
				|| strFileType.equals("cpp") || strFileType.equals("php")
				|| strFileType.equals("java")) {
			result = 0;
		} else if (strFileType.equals("pdf")) {
			result = 1;
		} else if (strFileType.equals("doc") || strFileType.equals("docx")) {
			result = 2;
		} else if (strFileType.equals("ppt") || strFileType.equals("pptx")) {
			result = 3;
		} else if (strFileType.equals("xls") || strFileType.equals("xlsx")) {
			result = 4;
		} else if (strFileType.equals("wav") || strFileType.equals("mp3")
				|| strFileType.equals("mid") || strFileType.equals("wma")) {
			result = 5;
		} else if (strFileType.equals("rmvb") || strFileType.equals("mp4")
				|| strFileType.equals("3gp")) {
			result = 6;
		} else if (strFileType.equals("jpg") || strFileType.equals("jpeg")
				|| strFileType.equals("gif") || strFileType.equals("bmp")
				|| strFileType.equals("png")) {
			result = 7;
		} else if (strFileType.equals("apk")) {
			result = 8;
		} else if (strFileType.equals("zip") || strFileType.equals("tar")
				|| strFileType.equals("rar")) {
			result = 9;
		}

		return result;
	}

	/**
	 * The special codes -2 (folder) and -3 (back to parent) are never produced by
	 * getFileTypeIntByStr; code 9 (archives), -1 and any other value fall to the default icon.
	 */
	public static int getFileTypeImageResId(int fileType) {
		switch (fileType) {
		case -2:
			return R.drawable.icon_file_type_folder;
		case 0:
			return R.drawable.icon_file_type_txt;
		case 1:
			return R.drawable.icon_file_type_pdf;
		case 2:
			return R.drawable.icon_file_type_doc;
		case 3:
			return R.drawable.icon_file_type_ppt;
		case 4:
			return R.drawable.icon_file_type_xls;
		case 5:
			return R.drawable.icon_file_type_voice;
		case 6:
			return R.drawable.icon_file_type_video;
		case 7:
			return R.drawable.icon_file_type_image;
		case 8:
			return R.drawable.icon_file_type_apk;
		case -3:
			return R.drawable.icon_file_type_back_parent;
		default:
			return R.drawable.icon_file_type_other;
		}
	}

	/**
	 * The single space between the size and the path marker is the only separator, so "1.50M" and
	 * "/f/a.pdf" give "E-FILE-SIZE:1.50M E-FILE-PATH:/f/a.pdf".
	 */
	public static String formatShareServerFileContent(String filePath,
			String fileSize) {
		StringBuilder builder = new StringBuilder();
		builder.append(SERVER_FILE_FLAG_SIZE).append(fileSize).append(" ")
				.append(SERVER_FILE_FLAG_PATH).append(filePath);

		return builder.toString();
	}

	/**
	 * Only checks that the size marker opens the text and that the path marker appears somewhere;
	 * the positions of the two markers relative to each other are not checked.
	 */
	public static boolean isShareServerFileContent(String shareContent) {
		boolean result = false;
		if (!TextUtils.isEmpty(shareContent)) {
			if ((shareContent.startsWith(SERVER_FILE_FLAG_SIZE))
					&& (shareContent.contains(SERVER_FILE_FLAG_PATH))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null if the path marker is absent, because indexOf gives -1 and substring throws.
	 * The size is everything between the two markers, so it keeps the separating space, giving
	 * "1.50M ". The path is kept as written, with no web URL prepended.
	 */
	public static MessageFileBean getServerFileByContent(String shareContent) {
		MessageFileBean result;
		try {
			MessageFileBean file = new MessageFileBean();
			int pathFlagIndex = shareContent.indexOf(SERVER_FILE_FLAG_PATH);
			String fileSize = shareContent.substring(
					SERVER_FILE_FLAG_SIZE.length(), pathFlagIndex);

			String filePath = shareContent.substring(pathFlagIndex
					+ SERVER_FILE_FLAG_PATH.length());

			String fileName = filePath.substring(filePath
					.lastIndexOf("/") + 1);
			String fileType = filePath.substring(filePath.lastIndexOf(".") + 1);
			file.file_kind = 0;
			file.file_name = fileName;
			file.file_path = filePath;
			file.file_size = fileSize;
			file.file_type = fileType;
			file.file_type_int = getFileTypeIntByStr(fileType);

			result = file;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}
	
	/**
	 * Reads the same text shape as getServerFileByContent, but treats everything after the path
	 * marker as the file name without stripping any directories. It sets file_kind to 1 and leaves
	 * file_path unset.
	 */
	public static MessageFileBean getLocalFileByContent(String shareContent) {
		MessageFileBean result;
		try {
			MessageFileBean file = new MessageFileBean();
			int pathFlagIndex = shareContent.indexOf(SERVER_FILE_FLAG_PATH);
			String fileSize = shareContent.substring(
					SERVER_FILE_FLAG_SIZE.length(), pathFlagIndex);

			String fileName = shareContent.substring(pathFlagIndex
					+ SERVER_FILE_FLAG_PATH.length());
			String fileType = fileName.substring(
					fileName.lastIndexOf(".") + 1);
			file.file_kind = 1;
			file.file_name = fileName;
			file.file_size = fileSize;
			file.file_type = fileType;
			file.file_type_int = getFileTypeIntByStr(fileType);

			result = file;
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
}
