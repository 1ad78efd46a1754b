/*
 * Builds and creates the directory paths the app stores its files in, and offers small helpers to
 * save bitmaps, write bytes, copy and read files. Shared folders such as the log, splash screen
 * and message image cache go under the external files directory when isStorageAccessible() reports
 * mounted storage, and under the internal files directory otherwise. Per-user folders always sit
 * under the internal files directory in a subfolder named by the user id. Every path getter
 * returns a string ending in a separator, so callers append a file name directly, and initFilePath
 * creates the whole set for one user. All streams are closed through closeQuietly.
 */
package com.belbefen.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

	private static final String TAG = "[EASIIO]FileUtils";
	
	/**
	 * Fixed file name shared by the biz card camera photo and the head image photo; each lives in
	 * its own parent directory, so a new capture overwrites the previous one in that directory.
	 */
	private static final String PHOTO_FILE_NAME = "easiio_photo.jpg";
	public static final String BIZ_CARD_JPG = ".jpg";

	/**
	 * Directory names that the per-user getters place under <files dir>/<userId>/; for example,
	 * AVATAR with user id u42 gives <files dir>/u42/avatar/.
	 */
	public static final String AVATAR = "avatar";
	public static final String ENCRYPT = "encrypt";
	public static final String MSGVOICE = "msgvoice";
	public static final String MSGFILE = "msgfile";
	public static final String APK = "apk";
	public static final String MSGIMAGE = "msgimage";
	public static final String LOG = "easiio_log";
	public static final String COMPANY_HEAD = "company_head";
	
	/**
	 * Directory names placed directly under a files directory, with no user id segment.
	 */
	public static final String EASIIO_CACHE = "easiio_cache";
	public static final String HEAD_IMAGE = "head_image";
	public static final String VOICE_MAIL = "voice_mail";
	public static final String SPLASH_SCREEN = "splash_screen";
	
	public static final String MSGIMAGE_CACHE = "msgimage_cache";
	
	/**
	 * Computed once when the class loads, from the primary external storage root plus /Download.
	 */
	public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
	
	/**
	 * judge the external storage is accessible or not
	 * 
	 * @return true if the external storage is accessible, or false
	 */
	public static boolean isStorageAccessible() {
		// Only an exact MEDIA_MOUNTED state counts, so a read-only mount returns false and the
		// path getters fall back to internal storage.
		boolean result = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			result = true;
		}
		return result;
	}
	
	public static String getSDPath() {
		File sdDir = null;
		sdDir = Environment.getExternalStoragePublicDirectory("");
		String sdPath = sdDir.toString();
		if (sdPath == null) {
			sdPath = "/";
		}
		return sdPath;
	}

	/**
	 * find the mount point of an external sd card by parsing the output of "mount"
	 * 
	 * @return the mount point, or null if none was found
	 */
	public static String getExtSDPath() {
		String sdcard_path = null;
		String sd_default = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Strip a trailing slash so the default path can equal a mount point column written
		// without one.
		if (sd_default.endsWith("/")) {
			sd_default = sd_default.substring(0, sd_default.length() - 1);
		}

		Process p = null;
		BufferedReader br = null;
		try {
			// Runs the shell mount command and reads its table line by line; each line is split on
			// single spaces, and the mount point is taken from the second column.
			p = Runtime.getRuntime().exec("mount");
			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// Lines mentioning secure or asec are skipped, so those mounts are never reported.
				if (line.contains("secure"))
					continue;
				if (line.contains("asec"))
					continue;

				// A line such as "/dev/block/vold/179:1 /mnt/ext_sd vfat rw" contains both fat and
				// /mnt/, so columns[1] is /mnt/ext_sd; it is skipped only if it equals the default
				// storage path.
				if (line.contains("fat") && line.contains("/mnt/")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						if (sd_default.trim().equals(columns[1].trim())) {
							continue;
						}
						// Each later matching line overwrites the earlier result, so the last
						// qualifying mount in the output wins.
						sdcard_path = columns[1];

						if (!TextUtils.isEmpty(sdcard_path)) {
							
							// indexOf > 0 needs the segment after the first character; for example
							// /mnt/media_rw/sdcard1 becomes /mnt/sdcard1.
							if (sdcard_path.indexOf("/media_rw") > 0)
								sdcard_path = sdcard_path.replace(
										"/media_rw", "");
						}
					}
				} else if (line.contains("fuse") && line.contains("/mnt/")) {
					// FUSE mounts under /mnt/ are taken the same way, but without the media_rw
					// rewrite.
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						if (sd_default.trim().equals(columns[1].trim())) {
							continue;
						}
						sdcard_path = columns[1];
					}

				}
			}
		} catch (Exception e) {
			// Failures to run or read the command are only printed; any path found before the
			// failure is still returned.
			e.printStackTrace();
		} finally {
			// The reader is closed and the process destroyed on every exit path, so the child
			// process is not left running.
			closeQuietly(br);
			if (p != null) {
				p.destroy();
			}
		}
		return sdcard_path;
	}
	/**
	 * get the easiio log file path
	 * @return the log directory path, ending with a separator
	 */
	public static final String getEasiioLogFilePath(){
		// External files directory when storage is mounted, otherwise the internal files
		// directory; the same choice is made for the splash screen and message image cache paths.
		if(isStorageAccessible()){
			return EasiioApp.getContextEasiio().getExternalFilesDir(null) + File.separator + LOG + File.separator;
		}else{
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + LOG + File.separator;
		}
	}
	
	public static final String getEasiioSplashScreenPath(){
		if(isStorageAccessible()){
			return EasiioApp.getContextEasiio().getExternalFilesDir(null) + File.separator + SPLASH_SCREEN + File.separator;
		}else{
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + SPLASH_SCREEN + File.separator;
		}
	}
	/**
	 * get BizCards take photo cache path
	 * @return the cache directory path, ending with a separator
	 */
	public static String getBizCardsTakePhotoCachePath() {
		// No mounted-storage check here, unlike the log path; the directory is always under the
		// external files directory.
		return EasiioApp.getContextEasiio()
				.getExternalFilesDir(null)
				+ File.separator + EASIIO_CACHE + File.separator;
	}
	
	public static String getHeadImagePath() {
		// Always internal storage; getHeadImagePhotoFilePath builds on this path.
		return EasiioApp.getContextEasiio().getFilesDir()
				+ File.separator + HEAD_IMAGE + File.separator;
	}
	
	/**
	 * get bizcards avatar path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getBizCardsAvatarPath(String userId) {
		// A null or empty id returns null instead of a path, so callers must check the result
		// before using it.
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getBizCardsMsgVoicePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + AVATAR
					+ File.separator;
		}
	}
	
	/**
	 * get bizcards encrypt path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getBizCardsEncryptPath(String userId) {
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getBizCardsMsgVoicePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + ENCRYPT
					+ File.separator;
		}
	}

	/**
	 * get bizcards msg voice path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getBizCardsMsgVoicePath(String userId) {
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getBizCardsMsgVoicePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + MSGVOICE
					+ File.separator;
		}
	}
	
	/**
	 * get bizcards msg file path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getBizCardsMsgFilePath(String userId) {
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getBizCardsMsgFilePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + MSGFILE
					+ File.separator;
		}
	}
	
	/**
	 * get company user head image path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getCompanyUserHeadImagePath(String userId) {
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getCompanyUserHeadImagePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + COMPANY_HEAD
					+ File.separator;
		}
	}

	/**
	 * get bizcards msg image path
	 * 
	 * @param userId
	 * @return the directory path, or null if userId is empty
	 */
	public static String getBizCardsMsgImagePath(String userId) {
		if (TextUtils.isEmpty(userId)) {
			MarketLog.e(TAG, "getBizCardsMsgImagePath failed user id is null.");
			return null;
		} else {
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + userId + File.separator + MSGIMAGE
					+ File.separator;
		}
	}
	
	public static String getMsgImageCachePath(){
		if(isStorageAccessible()){
			return EasiioApp.getContextEasiio().getExternalFilesDir(null) + File.separator + MSGIMAGE_CACHE + File.separator;
		}else{
			return EasiioApp.getContextEasiio().getFilesDir()
					+ File.separator + MSGIMAGE_CACHE + File.separator;
		}
	}
	
	/**
	 * get easiio apk file path, apk/ under the app's external files directory
	 * 
	 * @return the directory path, ending with a separator
	 */
	public static String getNewAppFilePath() {
		String filePath = EasiioApp.getContextEasiio().getExternalFilesDir(null)
				+ File.separator + APK + File.separator;
		return filePath;
	}
	
	public static String getVoiceMailFilesPath(String userId){
		// userId is not checked here, so an empty id yields a path with an empty segment, such as
		// .../files//voice_mail/.
		return EasiioApp.getContextEasiio().getExternalFilesDir(null)+ File.separator + userId + File.separator + VOICE_MAIL + File.separator ;
	}
	
	/**
	 * judge the bizcards unit file exist or not by path
	 * 
	 * @param path
	 * @return true if the file exists
	 */
	public static boolean isBizcardUnitFileExistByPath(String path) {
		// Same result as isFileExist: true for any existing file or directory at the path.
		File f = new File(path);
		boolean result = false;
		if (f.exists()) {
			result = true;
		}
		return result;
	}
	
	public static boolean isFileExist(String filePath){
		File f = new File(filePath);
		return f.exists();
	}

	/**
	 * save the bizcards image to the sdcard by path
	 * 
	 * @param context
	 * @param bitmap
	 * @param path
	 * @return true if the image was saved
	 */
	public static boolean saveBizcardImageToSDCardByPath(Context context,
			Bitmap bitmap, String path) {
		boolean result = false;
		if (null == bitmap) {
			MarketLog.e(TAG, "saveBizcardImageToSDCardByPath bitmap is null");
			return result;
		}
		FileOutputStream fout = null;
		try {
			File dir = new File(path);
			// Creates the missing parent directories of the target; the path itself names the file
			// to write, and if the directories cannot be made the stream constructor throws and
			// false is returned.
			if (!dir.getParentFile().exists()) {
				dir.getParentFile().mkdirs();
			}
			fout = new FileOutputStream(path);
			if (fout != null) {
				// Quality 100 keeps full JPEG quality; the stream is closed here so the bytes are
				// written before true is returned, while the finally close covers the exception
				// path.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();
			}
			result = true;
		} catch (Exception ex) {
			MarketLog.e(TAG, "saveBizcardImageToSDCardByPath failed : " + ex.toString());
		} finally {
			closeQuietly(fout);
		}
		return result;
	}
	
	public static boolean saveSmallImageToSDCardByPath(Context context,
			Bitmap bitmap, String path) {
		boolean result = false;
		if (null == bitmap) {
			MarketLog.e(TAG, "saveBizcardImageToSDCardByPath bitmap is null");
			return result;
		}
		FileOutputStream fout = null;
		try {
			File dir = new File(path);
			if (!dir.getParentFile().exists()) {
				dir.getParentFile().mkdirs();
			}
			fout = new FileOutputStream(path);
			if (fout != null) {
				// Same steps as saveBizcardImageToSDCardByPath, but quality 20 trades image detail
				// for a smaller file.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fout);
				fout.flush();
				fout.close();
			}
			result = true;
		} catch (Exception ex) {
			MarketLog.e(TAG, "saveBizcardImageToSDCardByPath failed : " + ex.toString());
		} finally {
			closeQuietly(fout);
		}
		return result;
	}
	
	public static File getBizCardPhotoFile(){
		// Ensures the cache directory exists before returning the File; the photo file itself is
		// not created.
		String parentFilePath = FileUtils.getBizCardsTakePhotoCachePath();
		File parentFile = new File(parentFilePath);
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		File tempFile = new File(parentFilePath + PHOTO_FILE_NAME);
		return tempFile;
	}

	public static String getBizCardPhotoFilePath(){
		String parentFilePath = FileUtils.getBizCardsTakePhotoCachePath();
		File parentFile = new File(parentFilePath);
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		return parentFilePath + PHOTO_FILE_NAME;
	}
	
	/**
	 * Same pattern as getBizCardPhotoFilePath but in internal storage, so both photos share one
	 * file name in different directories.
	 */
	public static String getHeadImagePhotoFilePath(){
		String parentFilePath = FileUtils.getHeadImagePath();
		File parentFile = new File(parentFilePath);
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		return parentFilePath + PHOTO_FILE_NAME;
	}
	
	public static void deleteBizCardPhotoFile(){
		try{
			// Getting the file also recreates the cache directory if it was missing; only the
			// photo file is deleted, never the directory.
			File tempFile = getBizCardPhotoFile();
			if(tempFile.exists()){
				tempFile.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static File saveAndGetFileByBytesAndPath(Context context, String path, byte[] data){
		File file = null;
		BufferedOutputStream bos = null;
		try {  
			// The File is assigned before the stream opens, so it is returned even when opening or
			// writing fails; existing content at path is overwritten, and the parent directory
			// must already exist.
			file = new File(path);
	        FileOutputStream fstream = new FileOutputStream(file);  
	        bos = new BufferedOutputStream(fstream); 
			bos.write(data);  
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
            if (bos != null) {  
              try {  
            	  bos.close();  
              } catch (IOException e) {  
            	  e.printStackTrace();  
              }  
            }  
        }  
		
		return file;
	}
	
	/**
	 * Shared by the read, write and copy helpers; a failed close is printed and not rethrown, so
	 * it cannot replace the result of the main operation.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks and decodes it with the platform
	 * default charset; open and read errors reach the caller as IOException.
	 */
	public static String readFile(String filePath) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        FileInputStream fs = new FileInputStream(filePath); 
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = fs.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }
        baos.close();
        fs.close();
        byte[] data = baos.toByteArray();
        return new String(data);
	}
	
	public static boolean CopySdcardFile(File fromFile, String toFilePath) 
	{
		InputStream fosfrom = null;
		OutputStream fosto = null;
		try
		{
			// The destination is created or truncated, and read returns -1 at end of file, which
			// ends the loop; any failure, including a missing source, returns false instead of
			// throwing.
			fosfrom = new FileInputStream(fromFile);  
			fosto = new FileOutputStream(toFilePath);   
			byte bt[] = new byte[1024]; 
			int c;    
			while ((c = fosfrom.read(bt)) > 0) {  
			    fosto.write(bt, 0, c);   
			}
			fosfrom.close();
			fosto.close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			closeQuietly(fosfrom);
			closeQuietly(fosto);
		}
	}
	
	/**
	 * Same copy as the File overload, starting from a path string.
	 */
	public static boolean CopySdcardFile(String fromFilePath, String toFilePath) 
	{
		InputStream fosfrom = null;
		OutputStream fosto = null;
		try
		{
			fosfrom = new FileInputStream(fromFilePath);  
			fosto = new FileOutputStream(toFilePath);   
			byte bt[] = new byte[1024]; 
			int c;    
			while ((c = fosfrom.read(bt)) > 0) {  
			    fosto.write(bt, 0, c);   
			}
			fosfrom.close();
			fosto.close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			closeQuietly(fosfrom);
			closeQuietly(fosto);
		}
	}
	
	/**
	 * Creates every per-user directory plus the shared log, splash screen and message image cache
	 * directories, skipping any that already exist.
	 */
	public static void initFilePath(String userId){
		MarketLog.w(TAG, "Init file path, userId = " + userId);
		// userId must be non-empty: the per-user getters return null for an empty id, and new
		// File(null) throws NullPointerException before any directory is made.
		File dirAvatar = new File(getBizCardsAvatarPath(userId));
		if(!dirAvatar.exists()){
			dirAvatar.mkdirs();
		}
		
		File dirEncrypt = new File(getBizCardsEncryptPath(userId));
		if(!dirEncrypt.exists()){
			dirEncrypt.mkdirs();
		}
		
		File dirMsgFile = new File(getBizCardsMsgFilePath(userId));
		if(!dirMsgFile.exists()){
			dirMsgFile.mkdirs();
		}
		
		File dirMsgVoice = new File(getBizCardsMsgVoicePath(userId));
		if(!dirMsgVoice.exists()){
			dirMsgVoice.mkdirs();
		}
		
		File dirMsgImage = new File(getBizCardsMsgImagePath(userId));
		if(!dirMsgImage.exists()){
			dirMsgImage.mkdirs();
		}
		
		File dirLog = new File(getEasiioLogFilePath());
		if(!dirLog.exists()){
			dirLog.mkdirs();
		}
		
		File dirCompanyHead = new File(getCompanyUserHeadImagePath(userId));
		if(!dirCompanyHead.exists()){
			dirCompanyHead.mkdirs();
		}
		
		File dirSplashScreen = new File(getEasiioSplashScreenPath());
		if(!dirSplashScreen.exists()){
			dirSplashScreen.mkdirs();
		}
		
		File dirMsgImageCache = new File(getMsgImageCachePath());
		if(!dirMsgImageCache.exists()){
			dirMsgImageCache.mkdirs();
		}
	}
}
