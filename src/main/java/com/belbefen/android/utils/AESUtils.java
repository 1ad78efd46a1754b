/*
 * Encrypts and decrypts byte arrays and whole files with AES/CBC/PKCS7Padding through the
 * BouncyCastle provider. The key comes from a seed: createSeed joins a fixed prefix, a file name
 * and a user id; computeHash turns the seed into a SHA-256 hex string; getHashStr keeps its first
 * 16 characters, whose bytes form a 128-bit key. Every operation uses the same fixed IV. Data is
 * therefore only recoverable with the same seed, or the same raw key, that encrypted it.
 */
package com.belbefen.android.utils;

import com.lanvazo.android.logging.MarketLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESUtils {
		
	private static final String TAG = "[EASIIO]AESUtils";
	
	private static final String RADOM_SEED = "a8Wjn3CQw5SFX6UrCjcj";
	private static final String IV_KEY = "ioajkdlssdafiods";
	
	/**
	 * The order is prefix, then filename, then userid, so swapping the two arguments produces a
	 * different key.
	 */
	public static final String createSeed(String userid, String filename){
		return RADOM_SEED.concat(filename).concat(userid);
	}
	
	/**
	 * 对密钥进行处理,构建128位的AES-KEY
	 */
	public static String getHashStr(String seed) {
		String hash = null;
		try {
			// 取SHA-256算法对种子进行加密 得到256位的SHA密钥 32byte
			hash = computeHash(seed);
			// 获取前16位作为构建AES密钥的原始密钥
			hash = hash.substring(0, 16);
		} catch (Exception e) {
			MarketLog.e(TAG, "getHashStr failed : " + e.getMessage());
		}
		// Returns null when hashing fails, so the callers that call getBytes on the result then
		// throw NullPointerException.
		return hash;
	}

	/**
	 * 用于取SHA-256算法对字符进行加密
	 */
	public static String computeHash(String input)// Create hash from string
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.reset();
		byte[] byteData = digest.digest(input.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// &0xff 将byte值无差异转成int,避免java自动类型提升,将会导致错误的生成十六进制字符串
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		return sb.toString();
	}

	/**
	 * 创建字符串加密方法
	 */
	public static byte[] encrypt(String seed, String clearText) throws Exception {
		byte[] rawkey = getHashStr(seed).getBytes();
		byte[] result = encrypt(rawkey, clearText.getBytes());
		return result;
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so calling it on every operation does not stack duplicates.
		Security.addProvider(new BouncyCastleProvider());

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
		// The IV string is 16 characters, one AES block; decryption must use these same bytes or
		// the first block comes out wrong.
		IvParameterSpec iv = new IvParameterSpec(IV_KEY.getBytes());
		
		aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		// doFinal pads to a multiple of 16 bytes, so 20 bytes of input become 32 bytes of
		// ciphertext.
		byte[] encrypted = aesCipher.doFinal(clear);
		return encrypted;
	}
	
	/**
	 * 创建字符解密方法
	 */
	public static byte[] decrypt(String seed, byte[] encrypted) throws Exception {
		byte[] rawkey = getHashStr(seed).getBytes();
		byte[] result = decrypt(rawkey, encrypted);
		return result;
	}
	
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		Security.addProvider(new BouncyCastleProvider());

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
		aesCipher.getBlockSize();
		IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_KEY.getBytes());
		
		aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
		
		// Throws if the data was not made with the same key and IV, typically as a bad-padding
		// error.
		return aesCipher.doFinal(encrypted);
	}
	
	/**
	 * 文件加密,输入文件名后生成的目录文件
	 * @param userid 用户ID,用于生成AES的KEY
	 * @param filename 文件名,用于生成AES的KEY
	 * @param in 未加文件
	 * @param out 加密文件
	 * @throws Exception 加密异常
	 */
	public static void encryptFile(String userid, String filename, File in, File out) throws Exception {
		
		// The same userid and filename pair must be used later to build the decryption key.
		byte[] rawkey = getHashStr(AESUtils.createSeed(userid, filename)).getBytes();
		encryptFile(rawkey, in, out);
	}

	
	/**
	 * 文件加密,输入文件名后生成的目录文件
	 * @param in 未加文件
	 * @param out 加密文件
	 * @throws Exception 加密异常
	 */
	public static void encryptFile(byte[] rawkey, File in, File out) throws Exception {
		
		Security.addProvider(new BouncyCastleProvider());
		
		SecretKeySpec skeySpec = new SecretKeySpec(rawkey, "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
		IvParameterSpec iv = new IvParameterSpec(IV_KEY.getBytes());
		aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		FileInputStream is = new FileInputStream(in);
		try {
			CipherOutputStream os = new CipherOutputStream(new FileOutputStream(out), aesCipher);
			try {
				copy(is, os);
			} finally {
				// Closing the cipher stream is what calls doFinal and writes the last padded
				// block; skipping it would leave the output file truncated.
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	/**
	 * 文件解密
	 * @param rawkey 密码,用于AES的KEY
	 * @param in 加密文件
	 * @param out 解密后文件
	 * @throws Exception 解密异常
	 */
	public static void decryptFile(byte[] rawkey, File in, File out) throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		SecretKeySpec skeySpec = new SecretKeySpec(rawkey, "AES");
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
		IvParameterSpec iv = new IvParameterSpec(IV_KEY.getBytes());
		
		aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		// Decryption happens as bytes are read; the padding is checked and stripped when the
		// stream reaches its end.
		CipherInputStream is = new CipherInputStream(new FileInputStream(in), aesCipher);
		try {
			FileOutputStream os = new FileOutputStream(out);
			try {
				copy(is, os);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * 字节数据流拷贝
	 * @param is 输入流
	 * @param os 输出流
	 * @throws IOException 拷贝异常
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		int i;
		byte[] b = new byte[1024];
		// Writes only the i bytes actually read, since a read can fill less than the 1024-byte
		// buffer.
		while ((i = is.read(b)) != -1) {
			os.write(b, 0, i);
		}
	}
}
