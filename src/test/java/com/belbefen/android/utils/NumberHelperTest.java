/*
 * Checks that formatPhoneNumber reduces several written forms of one number to a single key, and
 * returns an empty string for null. It also checks that a conference notice parses a member
 * written that way into a long, and that the whole notice is rejected when the member is not a
 * number.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.belbefen.android.conference.ConferenceChatUtils;

@RunWith(RobolectricTestRunner.class)
public class NumberHelperTest {

	@Test
	public void storedNumberFormsMeetInOneKey() {
		// Spaces and dashes are dropped and the plus is kept; the bare 86-prefixed form and the
		// key itself must map to the same key.
		String key = NumberHelper.formatPhoneNumber("+86 138-1234-5678");
		assertEquals("+8613812345678", key);
		assertEquals(key, NumberHelper.formatPhoneNumber("8613812345678"));
		assertEquals(key, NumberHelper.formatPhoneNumber(key));
		// Brackets and spaces are dropped. A number without the 86 prefix gets no plus, and a
		// ten-digit number stays as it is.
		assertEquals("13812345678", NumberHelper.formatPhoneNumber("(138) 1234 5678"));
		assertEquals("7885010001", NumberHelper.formatPhoneNumber("7885010001"));
		assertEquals("", NumberHelper.formatPhoneNumber(null));

		// The same written form becomes 8613812345678 as a member, with no plus. A member such as
		// guest makes the parser return null for the whole notice.
		assertEquals(8613812345678L, ConferenceChatUtils.readConferenceNotifyByJSON(
				"{\"confname\":\"c1\",\"member\":\"+86 138-1234-5678\",\"name\":\"mute\",\"value\":\"1\"}").member);
		assertNull(ConferenceChatUtils.readConferenceNotifyByJSON(
				"{\"confname\":\"c1\",\"member\":\"guest\",\"name\":\"mute\",\"value\":\"1\"}"));
	}
}
