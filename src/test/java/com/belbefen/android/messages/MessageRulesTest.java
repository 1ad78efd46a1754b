/*
 * Checks the message and file rules that need no running app. It covers the JSON a message is sent
 * and stored as, in both directions, and the parsing of the server's document list into user,
 * organisation and group files. It also covers the text format that names a shared server file or
 * an attached local file, and how file sizes are shown.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@Test
	public void messageJsonCarriesTextNameAndKindBothWays() {
		MessageJSONBean sent = new MessageJSONBean();
		sent.msg_type = 0;
		sent.msg_content = "Grüße, 你好";
		sent.displayname = "Bea";
		sent.from_user_id = "7880000001";
		// Round-trips the bean through createMessageJSON with local id 42. The result keeps the
		// text, including non-ASCII characters, and gets a creation time within 5 seconds of now.
		MessageJSONBean got = MessageJSONUtils.readMessageJSON(MessageJSONUtils.createMessageJSON(42, sent));
		assertEquals(42, got.local_msg_id);
		assertEquals("Grüße, 你好", got.msg_content);
		assertEquals("Bea", got.displayname);
		assertEquals("7880000001", got.from_user_id);
		assertFalse(got.is_group_conference);
		assertTrue(Math.abs(System.currentTimeMillis() - got.create_time) < 5000);

		// Setting a group uuid alone is enough for the read-back message to count as a group
		// conference.
		sent.to_group_uuid = "g1";
		assertTrue(MessageJSONUtils.readMessageJSON(MessageJSONUtils.createMessageJSON(1, sent)).is_group_conference);
		// An incoming invite carries its fields as strings. Type 10 reads as a conference,
		// create_time in seconds is scaled to milliseconds (1342009588 becomes 1342009588000), and
		// the reason DND maps to missed_reason 1.
		got = MessageJSONUtils.readMessageJSON("{\"message\":{\"msg_type\":\"10\",\"create_time\":\"1342009588\","
				+ "\"reason\":\"DND\",\"caller_number\":\"2001\"}}");
		assertTrue("a conference invite", got.is_group_conference);
		assertEquals(1342009588000L, got.create_time);
		assertEquals(1, got.missed_reason);
		assertEquals("2001", got.caller_number);
		// Text that is not JSON yields null rather than an exception.
		assertNull(MessageJSONUtils.readMessageJSON("Hello"));
	}

	@Test
	public void serverFileListsParseIntoUserOrgAndGroupFiles() {
		MessageFileDetail detail = MessageFileUtils.parseServerFiles("{\"response\":{\"status\":\"ok\",\"documents\":{"
				+ "\"userDocuments\":[{\"id\":1,\"user_id\":5,\"name\":\"A\",\"filename\":\"/docs/1/a.pdf\",\"filesize\":\"2048\"}],"
				+ "\"orgDocuments\":[],\"groupsDocuments\":[{\"group_id\":7,\"name\":\"Sales\",\"documents\":"
				+ "[{\"id\":2,\"group_id\":7,\"filename\":\"/docs/2/b.xls\",\"filesize\":\"512\"}]}]}}}");
		MessageFileBean a = detail.user_file_list.get(0);
		// The filesize "2048" is shown as "2.00M", so server sizes are taken as kilobytes: 2048 K
		// becomes 2.00 M. The .pdf file gets type 1, and a user document has file_kind 0.
		assertEquals("a.pdf|1|2.00M|0", a.file_name + "|" + a.file_type_int + "|" + a.file_size + "|" + a.file_kind);
		assertTrue(a.file_path.endsWith("docs/1/a.pdf"));
		assertEquals(0, detail.org_file_list.size());
		assertEquals("Sales", detail.group_list.get(0).group_name);
		MessageFileBean b = detail.group_file_list.get(0);
		// The filesize "512" reads as "512.00K", and the .xls file gets type 4. A group document
		// keeps its group id, and the group's name is listed separately in group_list.
		assertEquals("b.xls|4|512.00K|7", b.file_name + "|" + b.file_type_int + "|" + b.file_size + "|" + b.group_id);
		// A response whose status is not ok parses to null.
		assertNull(MessageFileUtils.parseServerFiles("{\"response\":{\"status\":\"error\",\"code\":2}}"));
	}

	@Test
	public void sharedFileTextNamesAServerOrAnAttachedFile() {
		String shared = MessageFileUtils.formatShareServerFileContent("http://pbx.example/web/docs/1/a.pdf", "2.00M");
		assertTrue(MessageFileUtils.isShareServerFileContent(shared));
		MessageFileBean server = MessageFileUtils.getServerFileByContent(shared);
		// The file name is taken from the last segment of the URL, and a server file has kind 0.
		assertEquals("a.pdf|http://pbx.example/web/docs/1/a.pdf|0", server.file_name + "|" + server.file_path + "|" + server.file_kind);
		MessageFileBean local = MessageFileUtils.getLocalFileByContent(
				MessageFileUtils.formatShareServerFileContent("report.pdf", MessageFileUtils.formetFileSize(17)));
		// When the content names a bare file name instead of a URL, it reads as a local file of
		// kind 1. The size text passes through as formatted, so 17 bytes becomes "17.00B " with a
		// trailing space.
		assertEquals("report.pdf|17.00B |1|1", local.file_name + "|" + local.file_size + "|" + local.file_kind + "|" + local.file_type_int);
		// formetFileSize takes bytes: 2 * 1048576 bytes formats as "2.00M".
		assertEquals("2.00M", MessageFileUtils.formetFileSize(2 * 1048576));
		// A size marker without the path part is not treated as shared-file content.
		assertFalse(MessageFileUtils.isShareServerFileContent("E-FILE-SIZE: 2K"));
		assertNull(MessageFileUtils.getServerFileByContent("plain text"));
		// Only the user part between "sip:" and "@" is returned.
		assertEquals("1001", MessagesUtils.getNumberFromRemote("sip:1001@pbx.example"));
	}
}
