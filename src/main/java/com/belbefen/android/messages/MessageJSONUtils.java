/*
 * Converts messages between MessageJSONBean objects and a JSON string whose fields sit inside a
 * single "message" object. createMessageJSON and createRW40MessageJSON build that string with
 * org.json. They write numbers as strings and create_time as the current time in seconds.
 * readMessageJSON finds the "message" object with org.json, streams its text through Jackson to
 * fill a bean field by field, and then derives is_group_conference. Each method catches any
 * exception in its try block, prints it and returns null, so callers must check for null.
 */
package com.belbefen.android.messages;

import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.net.URLDecoder;

import org.json.JSONObject;

public class MessageJSONUtils {
	
	private static final String TAG = "[EASIIO]MessageJSONUtils";
	
	/**
	 * Field keys inside the "message" object, shared by the writers and by readMessageJSON, so
	 * renaming one changes the wire format in both directions.
	 */
	public static final String JSON_LOCAL_MSG_ID = "local_msg_id";
	public static final String JSON_MSG_TYPE = "msg_type";
	public static final String JSON_CREATE_TIME = "create_time";
	public static final String JSON_MSG_CONTENT = "msg_content";
	public static final String JSON_FILE_NAME = "file_name";
	public static final String JSON_IMAGE = "image";
	public static final String JSON_HEAD_IMAGE = "head_image";
	public static final String JSON_USER_NAME = "user_name";
	public static final String JSON_PUSH_TYPE = "push_type";
	public static final String JSON_PUSH_URL = "push_url";
	public static final String JSON_PUSH_TITLE = "push_title";
	public static final String JSON_DISPLAY_NAME = "displayname";
	public static final String JSON_TO_GROUP_UUID = "togroupuuid";
	public static final String JSON_FROM_USER_ID = "fromuserid";
	public static final String JSON_FROM_UUID = "from_uuid";
	public static final String JSON_IS_GROUP_CHAT = "is_group_chat";
	public static final String JSON_DEVICE = "device";
	public static final String JSON_BIND_UUID = "bind_uuid";
	public static final String JSON_RESULT = "result";
	public static final String JSON_REASON = "reason";
	public static final String JSON_CALLER_NUMBER = "caller_number";
	public static final String JSON_FLAG = "flag";
	
	public static final String JSON_MESSAGE = "message";
	
	/**
	 * A null msgBean throws NullPointerException here, before the try, instead of returning null.
	 * create_time is always stamped now, and any time held in the bean is ignored.
	 */
	public static final String createMessageJSON(long local_msg_id, MessageJSONBean msgBean) {
		// Content is Base64 encoded, without line breaks, from the platform default charset bytes,
		// which readMessageJSON decodes. For example "hi" is sent as "aGk=", and null or empty
		// content is sent as "".
		String content = "";
		if (!TextUtils.isEmpty(msgBean.msg_content)) {
			content = Base64.encodeToString(msgBean.msg_content.getBytes(), Base64.NO_WRAP);
		}
		
		try {
			JSONObject json = new JSONObject();
			JSONObject messageObj = new JSONObject();
					                  
			messageObj.put(JSON_LOCAL_MSG_ID, String.valueOf(local_msg_id));
			messageObj.put(JSON_MSG_TYPE, String.valueOf(msgBean.msg_type));
			messageObj.put(JSON_MSG_CONTENT, content);
			// JSONObject.put with a null value drops the key, so null string fields such as
			// file_name or to_group_uuid are simply absent from the output.
			messageObj.put(JSON_FILE_NAME, msgBean.file_name);
			messageObj.put(JSON_IMAGE, msgBean.image);
			messageObj.put(JSON_HEAD_IMAGE, msgBean.head_image);
			messageObj.put(JSON_CREATE_TIME, String.valueOf(System.currentTimeMillis()/1000));
			messageObj.put(JSON_FROM_USER_ID, String.valueOf(msgBean.from_user_id));
			messageObj.put(JSON_FROM_UUID, msgBean.from_uuid);
			messageObj.put(JSON_TO_GROUP_UUID, msgBean.to_group_uuid);
			messageObj.put(JSON_USER_NAME, msgBean.user_name);
			// The display name gets the same Base64 treatment as the content, and readMessageJSON
			// decodes it the same way.
			String displayname = TextUtils.isEmpty(msgBean.displayname) ? "" : Base64.encodeToString(msgBean.displayname.getBytes(), Base64.NO_WRAP);
			messageObj.put(JSON_DISPLAY_NAME, displayname);
			// Written as the number 1 or 0; the reader accepts it because getText returns a number
			// token's digits.
			messageObj.put(JSON_IS_GROUP_CHAT, msgBean.is_group_chat ? 1 : 0);
			
			json.put(JSON_MESSAGE, messageObj);
			
			return json.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * {'message':{
	 * 		'caller_number' : '2001',
	 * 		'create_time' : '1345000000',
	 * 		'msg_type' : '1',
	 * 		'device' : 'android_4.0.3',
	 * 		'bind_uuid' : '1234',
	 * 		'result' : 1}}
	 * 
	 * @param json
	 * @return
	 */
	public static MessageJSONBean readMessageJSON(String json) {
		// Returns null when json is not valid JSON or has no "message" object.
		try {
			JSONObject jObject = new JSONObject(json);
			JSONObject messageObj = jObject.getJSONObject(JSON_MESSAGE);
			
			JsonFactory jf = new JsonFactory();
			// The first nextToken consumes START_OBJECT, so each loop pass below starts on a field
			// name.
			JsonParser jp = jf.createJsonParser(messageObj.toString());
			jp.nextToken(); // START_OBJECT
			
			// Defaults for absent fields: text type, and the receive time in milliseconds.
			MessageJSONBean msgBean = new MessageJSONBean();
			msgBean.msg_type = MessageType.MSG_TYPE_TEXT;
			msgBean.create_time = System.currentTimeMillis();
			
			// Each pass reads a field name, then advances to its value, whose text getText returns
			// for strings and numbers alike. Unknown names fall through every branch.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				
				if (JSON_CREATE_TIME.equals(fieldName)) {
					try {
						msgBean.create_time = Long.valueOf(jp.getText());
						// A 10-digit value is treated as seconds and scaled to milliseconds. Any
						// other length, or text that fails to parse, becomes the current time.
						// Example: "1345000000" becomes 1345000000000, while a 13-digit
						// "1345000000000" is replaced by now.
						if (String.valueOf(msgBean.create_time).length() == "1342009588".length()) {
							msgBean.create_time *= 1000;
						} else {
							msgBean.create_time = System.currentTimeMillis();
						}
					} catch (Exception e) {
						msgBean.create_time = System.currentTimeMillis();
					}
					
				} else if (JSON_LOCAL_MSG_ID.equals(fieldName)) {
					try {
						msgBean.local_msg_id = Long.valueOf(jp.getText());
					} catch (Exception e) {
						
					}
					
				} else if (JSON_MSG_TYPE.equals(fieldName)) {
					try {
						msgBean.msg_type = Integer.valueOf(jp.getText());
					} catch (Exception e) {
						
					}
					
				} else if (JSON_MSG_CONTENT.equals(fieldName)) {
					// If the text is not valid Base64, decode throws and the raw text is kept
					// instead.
					try {
						String text = jp.getText();
						msgBean.msg_content = new String(Base64.decode(text, Base64.NO_WRAP));
					} catch (Exception e) {
						msgBean.msg_content = jp.getText();
					}
					
				} else if (JSON_FILE_NAME.equals(fieldName)) {
					String srcString = jp.getText();
					// URL-decoded with the platform default encoding, so "%20" and "+" both become
					// spaces.
					msgBean.file_name = URLDecoder.decode(srcString);
					
				}
				// This chain is separate from the one above, but each field name matches at most
				// one branch across both chains.
				if (JSON_USER_NAME.equals(fieldName)) {
					msgBean.user_name = jp.getText();
					
				} else if (JSON_HEAD_IMAGE.equals(fieldName)) {
					String srcString = jp.getText();
					msgBean.head_image = URLDecoder.decode(srcString);
					
				} else if (JSON_IMAGE.equals(fieldName)) {
					msgBean.image = jp.getText();
					
				} else if (JSON_PUSH_TYPE.equals(fieldName)) {
					try {
						msgBean.push_type = Integer.valueOf(jp.getText());
					} catch (Exception e) {
						
					}
				} else if (JSON_PUSH_URL.equals(fieldName)) {
					String srcString = jp.getText();
					msgBean.push_url = URLDecoder.decode(srcString);
					
				} else if (JSON_DISPLAY_NAME.equals(fieldName)) {
					try {
						String text = jp.getText();
						msgBean.displayname = new String(Base64.decode(text, Base64.NO_WRAP));
					} catch (Exception e) {
						msgBean.displayname = jp.getText();
					}
					
				} else if (JSON_PUSH_TITLE.equals(fieldName)) {
					try {
						String text = jp.getText();
						msgBean.push_title = new String(Base64.decode(text, Base64.NO_WRAP));
					} catch (Exception e) {
						msgBean.push_title = jp.getText();
					}
					
				} else if (JSON_TO_GROUP_UUID.equals(fieldName)) {
					msgBean.to_group_uuid = jp.getText();
					
				} else if (JSON_FROM_USER_ID.equals(fieldName)) {
					msgBean.from_user_id = jp.getText();
					
				} else if (JSON_FROM_UUID.equals(fieldName)) {
					msgBean.from_uuid = jp.getText();
					
				} else if (JSON_IS_GROUP_CHAT.equals(fieldName)) {
					try {
						// Only the value 1 means a group chat; any other number or non-numeric
						// text gives false.
						msgBean.is_group_chat = Integer.valueOf(jp.getText()) == 1;
					} catch (Exception e) {
						msgBean.is_group_chat = false;
					}
				} else if (JSON_DEVICE.equals(fieldName)) {
					msgBean.device = jp.getText();
					
				} else if (JSON_BIND_UUID.equals(fieldName)) {
					msgBean.bind_uuid = jp.getText();
					
				} else if (JSON_RESULT.equals(fieldName)) {
					try {
						msgBean.bind_result = Integer.valueOf(jp.getText());
					} catch (Exception e) {
						msgBean.bind_result = -1;
					}
					
				} else if (JSON_REASON.equals(fieldName)) {
					String value = jp.getText();
					// Only "DND" (1) and "blacklist" (2) set missed_reason; any other reason
					// leaves it unchanged.
					if (value.equals("DND")) {
						msgBean.missed_reason = 1;
					} else if (value.equals("blacklist")) {
						msgBean.missed_reason = 2;
					}
					
				} else if (JSON_CALLER_NUMBER.equals(fieldName)) {
					msgBean.caller_number = jp.getText();
					
				}
			}
			jp.close();
			
			// Conference invite and notify types, or any message with a non-empty to_group_uuid,
			// count as group conferences; is_group_chat plays no part.
			msgBean.is_group_conference = false;
			
			if (msgBean.msg_type == MessageType.MSG_TYPE_CONF_INVITE ||
					msgBean.msg_type == MessageType.MSG_TYPE_CONF_NOTIFY) {
				msgBean.is_group_conference = true;
				
			} else if (!TextUtils.isEmpty(msgBean.to_group_uuid)) {
				msgBean.is_group_conference = true;
			}
			
			return msgBean;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * {'message':{
	 * 		'local_msg_id' : '1345000000',
	 * 		'msg_type' : '102',
	 * 		'create_time' : '1345000000',
	 * 		'bind_uuid' : '1234',
	 * 		'flag' : '1'}}
	 * 
	 * @param local_msg_id
	 * @param bind_uuid
	 * @param isBind
	 * @return
	 */
	public static final String createRW40MessageJSON(long local_msg_id, String bind_uuid, boolean isBind) {
		// Builds a bind reply whose type is always MSG_TYPE_RW40_BIND_RESP, whose flag is "1" when
		// isBind is true and "0" otherwise, and whose create_time is now in seconds. A null
		// bind_uuid leaves that key out.
		try {
			JSONObject json = new JSONObject();
			JSONObject messageObj = new JSONObject();
			
			messageObj.put(JSON_LOCAL_MSG_ID, String.valueOf(local_msg_id));
			messageObj.put(JSON_MSG_TYPE, String.valueOf(MessageType.MSG_TYPE_RW40_BIND_RESP));
			messageObj.put(JSON_CREATE_TIME, String.valueOf(System.currentTimeMillis()/1000));
			messageObj.put(JSON_BIND_UUID, bind_uuid);
			messageObj.put(JSON_FLAG, isBind ? "1" : "0");
			
			json.put(JSON_MESSAGE, messageObj);
			
			return json.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
