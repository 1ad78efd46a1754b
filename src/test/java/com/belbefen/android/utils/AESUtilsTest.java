/*
 * Checks that encryptFile changes a file's bytes and that decryptFile restores them only with the
 * key built from the same owner and file name. The key is made the way the test does it:
 * createSeed of owner and name, hashed by getHashStr, then taken as bytes.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void attachmentDecryptsWithItsOwnersSeedOnly() throws Exception {
		byte[] clear = "voice note 0042, recorded for 7885010001".getBytes(StandardCharsets.UTF_8);
		File in = folder.newFile("note.amr");
		Files.write(in.toPath(), clear);
		File encrypted = folder.newFile("note.amr.enc");
		AESUtils.encryptFile("7885010001", "note.amr", in, encrypted);
		assertFalse(Arrays.equals(clear, Files.readAllBytes(encrypted.toPath())));

		File decrypted = folder.newFile("note.out");
		// Same owner and name as the encryptFile call, so decrypting must give back the clear
		// bytes exactly.
		byte[] key = AESUtils.getHashStr(AESUtils.createSeed("7885010001", "note.amr")).getBytes();
		AESUtils.decryptFile(key, encrypted, decrypted);
		assertArrayEquals(clear, Files.readAllBytes(decrypted.toPath()));

		File wrong = folder.newFile("wrong.out");
		// A key for another owner must not reveal the text. If decryptFile throws IOException, the
		// test ends there as a pass; otherwise its output must differ from the clear bytes.
		byte[] otherKey = AESUtils.getHashStr(AESUtils.createSeed("7885010002", "note.amr")).getBytes();
		try {
			AESUtils.decryptFile(otherKey, encrypted, wrong);
		} catch (java.io.IOException refused) {
			return;
		}
		assertFalse(Arrays.equals(clear, Files.readAllBytes(wrong.toPath())));
	}
}
