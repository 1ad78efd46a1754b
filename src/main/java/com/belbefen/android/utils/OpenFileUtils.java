package com.belbefen.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * The intent that opens a file with the app for its type.
 */
public class OpenFileUtils {

	/**
	 * ACTION_VIEW on the file, with the MIME type of its extension (any type when unknown).
	 */
	public static Intent openFile(String path) {
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mime = null;
		if (dot >= 0) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*");
		return intent;
	}
}
