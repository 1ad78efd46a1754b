/*
 * State and endpoints of the PBX server stand-in (see PbxServer.java). All methods run under the
 * PbxServer's lock on this object. Replies follow what the app's parsers read: most are wrapped as
 * {"response":{"status":"ok"|"error","code":n,...}}; login, provisioning, offline messages, room
 * control, blacklist and speed-dial lists answer at the top level.
 */

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Pbx {

	static final class User {
		long id;
		String phone;
		String email = "";
		String password;
		String first = "";
		String last = "";
		String headImage = "";
		String splash = "";
		String sipPassword;
		Org org;
		int contactId;
		int permission;
		String ext = "";
		String pushRegistration;
		String phoneMac = "";
		int headVersion;
		final Map<String, Integer> flags = new LinkedHashMap<>();
		final Map<String, String> info = new LinkedHashMap<>();
		final Map<String, String> blacklist = new LinkedHashMap<>();
		final Map<String, String> speedDial = new TreeMap<>();
		final Map<String, String> friends = new LinkedHashMap<>();
		final List<String[]> codecs = new ArrayList<>();
		final List<Map<String, Object>> inbox = new ArrayList<>();
		final List<VoiceMail> voiceMails = new ArrayList<>();

		String displayName() {
			return (first + " " + last).trim();
		}
	}

	static final class Org {
		int id;
		int version;
		final Map<String, String> info = new LinkedHashMap<>();
		final List<User> members = new ArrayList<>();
		final List<Group> groups = new ArrayList<>();

		String updateTime() {
			return id + "-" + version;
		}
	}

	static final class Group {
		int id;
		int parentId;
		int adminId;
		int weight = 200;
		String name;
		String description = "";
		String ext = "";
		String phone = "";
		String headImage = "";
		final Set<Long> members = new LinkedHashSet<>();
	}

	static final class Invite {
		int id;
		Org org;
		User from;
		String mobile;
		String date;
	}

	static final class Conference {
		String groupUuid;
		User host;
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
		final List<Object> messages = new ArrayList<>();
	}

	/** A conference room of the media server: who is in it and how they are treated. */
	static final class Room {
		String name;
		String dialin;
		String hostAccess;
		String guestAccess;
		boolean locked;
		final Map<String, Set<String>> online = new LinkedHashMap<>();
	}

	static final class VoiceMail {
		long id;
		long duration;
		boolean read;
		String caller;
		String called;
		String file;
		String createTime;
		byte[] audio;
	}

	static final class Doc {
		int id;
		String kind;
		long owner;
		String name;
		String desc;
		String path;
		int sizeKb;
		String updateTime;
	}

	static final class Share {
		User owner;
		User target;
		String mobile;
		String time;
	}

	private static final String[] FLAGS = {"pstn_auth", "call_center_auth", "conference_auth", "fax_auth",
			"easiio_pstn", "register_flag", "company_type", "ims_share_status", "ims_cfwd_offline", "dnd_status",
			"dev_bind", "svp3300_bind"};
	private static final String[] ORG_FIELDS = {"name", "description", "phone", "fax", "conference", "street",
			"city", "province", "country", "zipcode"};
	private static final String[] CONTACT_FIELDS = {"street", "city", "province", "country", "zipcode", "webpage",
			"qq", "icq", "skype", "title"};

	private final SecureRandom random = new SecureRandom();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, String[]> verifyCodes = new HashMap<>();
	private final Map<Integer, Org> orgs = new LinkedHashMap<>();
	private final List<Invite> invites = new ArrayList<>();
	private final Map<String, Conference> conferences = new LinkedHashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<Long, Room> provisioned = new HashMap<>();
	private final List<Doc> docs = new ArrayList<>();
	private final List<Share> shares = new ArrayList<>();
	private final Map<String, byte[]> web = new HashMap<>();
	private final Map<String, byte[]> blobs = new HashMap<>();
	private final List<Map<String, Object>> suggestions = new ArrayList<>();
	private final List<Map<String, Object>> calls = new ArrayList<>();
	private int appVersion;
	private String appUrl = "";
	private long nextUserId = 7880000001L;
	private int nextContactId = 101;
	private int nextOrgId = 2001;
	private int nextGroupId = 3001;
	private int nextInviteId = 1;
	private long nextVoiceMailId = 1;
	private int nextDocId = 1;
	private int nextRoom = 1;

	// ------------------------------------------------------------------ reply helpers

	private static PbxServer.Reply ok(Object... keyValues) {
		Map<String, Object> response = PbxServer.Json.map("status", "ok");
		response.putAll(PbxServer.Json.map(keyValues));
		return PbxServer.Reply.json(PbxServer.Json.map("response", response));
	}

	private static PbxServer.Reply error(int code, String message) {
		return PbxServer.Reply.json(PbxServer.Json.map("response",
				PbxServer.Json.map("status", "error", "code", code, "message", message)));
	}

	private static PbxServer.Reply top(Object... keyValues) {
		return PbxServer.Reply.json(PbxServer.Json.map(keyValues));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** Digits only, without a leading 86 country code on 13-digit mobile numbers. */
	private static String normalize(String number) {
		String n = number.replaceAll("[^0-9]", "");
		return n.length() == 13 && n.startsWith("86") ? n.substring(2) : n;
	}

	private static boolean validPassword(String password) {
		return password.matches("[a-zA-Z0-9]{8,20}");
	}

	private User findUser(String name) {
		if (name.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (String.valueOf(u.id).equals(name) || name.equalsIgnoreCase(u.email)
					|| normalize(name).equals(normalize(u.phone))) {
				return u;
			}
		}
		return null;
	}

	/** Every account the login name fits (an e-mail address may be used in several organizations). */
	private List<User> findUsers(String name) {
		List<User> found = new ArrayList<>();
		for (User u : users.values()) {
			if (!name.isEmpty() && (String.valueOf(u.id).equals(name) || name.equalsIgnoreCase(u.email)
					|| normalize(name).equals(normalize(u.phone)))) {
				found.add(u);
			}
		}
		return found;
	}

	private static String token(PbxServer.Req r) {
		String token = r.p("access_token");
		if (token.isEmpty()) {
			token = r.p("token");
		}
		if (token.isEmpty() && r.authorization != null && r.authorization.startsWith("Bearer ")) {
			token = r.authorization.substring(7).trim();
		}
		return token;
	}

	private User auth(PbxServer.Req r) {
		return tokens.get(token(r));
	}

	/** Revokes the user's sessions, all but the one named kept (null keeps none). */
	private void revokeTokens(User u, String kept) {
		tokens.entrySet().removeIf(e -> e.getValue() == u && !e.getKey().equals(kept));
	}

	/** The push registration a device request names, as PushTokenIntoRedis stores it. */
	private static String pushRegistration(PbxServer.Req r) {
		return r.p("registration_id").isEmpty() ? "device-" + r.p("phone_mac") : r.p("registration_id");
	}

	private String webUrl(PbxServer.Req r) {
		return "http://" + r.host + "/web/";
	}

	// ------------------------------------------------------------------ endpoints

	PbxServer.Reply api(String name, PbxServer.Req r) {
		switch (name) {
			case "SignupGetVerifyCode": return signupGetVerifyCode(r);
			case "SignupRegister": return signupRegister(r);
			case "SendResetPasswordCode": return sendResetPasswordCode(r);
			case "ResetPasswordByVerifyCode": return resetPasswordByVerifyCode(r);
			case "SyncDomains": return syncDomains(r);
			case "NewLogin": return newLogin(r);
			case "UploadHeadImage": return uploadHeadImage(r);
			default:
		}
		User me = auth(r);
		if (me == null) {
			return PbxServer.Reply.json(401, PbxServer.Json.map("response",
					PbxServer.Json.map("status", "error", "code", 401, "message", "invalid or expired token")));
		}
		switch (name) {
			case "SyncUserInfo": return ok("user", userJson(me), "sip_settings", PbxServer.Json.map("codecs", codecsJson(me)),
					"blacklist", blacklistJson(me), "speed_dial", speedDialJson(me));
			case "SyncProvision": return syncProvision(me, r);
			case "SyncSipCodec": return ok("codecs", codecsJson(me));
			case "PushTokenIntoRedis":
				me.pushRegistration = pushRegistration(r);
				return ok();
			case "DeleteTokenFromRedis":
				if (pushRegistration(r).equals(me.pushRegistration)) {
					me.pushRegistration = null;
				}
				return ok();
			case "SaveSuggestion":
			{
				Map<String, String> form = new LinkedHashMap<>(r.params);
				form.remove("access_token");
				suggestions.add(PbxServer.Json.map("from", me.id, "time", now(), "form", form));
				return ok();
			}
			case "OpenOrCloseOfflineForward": return offlineForward(me, r);
			case "ResetPassword": return resetPassword(me, r);
			case "SyncCompanyUser2": return syncCompanyUser(me, r);
			case "SyncCompanyUserStatus": return syncCompanyUserStatus(me);
			case "GetCompanyUserInfo": return companyUserInfo(me, r);
			case "AddNewFriendUser": return addFriends(me, r);
			case "DeleteFriendUser": return deleteFriends(me, r);
			case "SyncCompanyFriendUser": return friends(me);
			case "SearchEasiioFriends": return searchFriends(me, r);
			case "GetConferenceProvision": return conferenceProvision(me);
			case "CreateNewConference": return saveConference(me, r, true);
			case "UpdateConference": return saveConference(me, r, false);
			case "DeleteConference": return deleteConference(me, r);
			case "AddConferenceMembers": return addConferenceMembers(me, r);
			case "DeleteConferenceMembers": return deleteConferenceMembers(me, r);
			case "AddSingleConferenceMember": return addSingleConferenceMember(me, r);
			case "DeleteSingleConferenceMember": return deleteSingleConferenceMember(me, r);
			case "SyncConferenceInfoAndMember": return syncConference(me, r);
			case "SendMessageToGroup": return sendMessageToGroup(me, r);
			case "GetConferenceDetailWithToken": return conferenceDetail(r);
			case "DeleteConferenceWithToken": return rooms.remove(r.p("server_conf_name")) != null ? top("errno", 0) : top("errno", 2);
			case "DeleteConferenceMemberWithToken": return roomAction(r, r.p("easiio_id"), "kick");
			case "DoActionForConference": return roomAction(r, null, r.p("action"));
			case "DoActionForConferenceMember": return roomAction(r, r.p("easiio_id"), r.p("action"));
			case "MakeCallWhithAllphone": return makeCall(me, r);
			case "GetServerFilesList": return serverFiles(me);
			case "ShareIMS": return shareIms(me, r);
			case "GetShareIMSMembers": return shareImsMembers(me);
			case "DeleteShareIMSMember": return deleteShareIms(me, r);
			case "SendMessage": return sendMessage(me, r);
			case "GetOfflineMessages": return offlineMessages(me);
			case "InviteMember": return inviteMember(me, r);
			case "RemoveMember": return removeMember(me, r);
			case "CheckMemberInvite": return checkInvites(me);
			case "AcceptInvite": return acceptInvite(me, r);
			case "AddBlacklist":
				for (String n : r.p("phone_numbers").split(",")) {
					if (!n.trim().isEmpty() && !me.blacklist.containsKey(n.trim())) {
						me.blacklist.put(n.trim(), String.valueOf(System.currentTimeMillis() / 1000));
					}
				}
				return ok();
			case "RemoveBlacklist": {
				boolean removed = false;
				for (String n : r.p("phone_numbers").split(",")) {
					removed |= me.blacklist.remove(n.trim()) != null;
				}
				return removed ? ok() : error(2, "not in the blacklist");
			}
			case "GetBlacklist": return top("code", 2, "results", blacklistJson(me));
			case "AddSpeedDial": return speedDial(me, r, false, true);
			case "UpdateSpeedDial": return speedDial(me, r, true, true);
			case "RemoveSpeedDial": return speedDial(me, r, true, false);
			case "GetSpeedDial": return top("code", 2, "results", speedDialJson(me));
			case "UpdateDND": {
				int flag = parseInt(r.p("flag"), -1);
				if (flag < 0 || flag > 3) {
					return error(1, "flag must be 0 to 3");
				}
				me.flags.put("dnd_status", flag);
				return ok();
			}
			case "BindSVP3300":
				if (r.p("phone_mac").isEmpty()) {
					return error(1, "no phone given");
				}
				me.flags.put("svp3300_bind", 1);
				me.phoneMac = r.p("phone_mac");
				return ok();
			case "UnBindSVP3300":
				if (me.flags.get("svp3300_bind") != 1) {
					return error(2, "no phone bound");
				}
				me.flags.put("svp3300_bind", 0);
				me.phoneMac = "";
				return ok();
			case "GetVoiceMail": return voiceMails(me, r);
			case "DeleteVoiceMail": return ok("data", PbxServer.Json.map("affected_rows",
					me.voiceMails.removeIf(v -> String.valueOf(v.id).equals(r.p("id"))) ? 1 : 0));
			case "MakeReadVoiceMail": {
				int affected = 0;
				for (VoiceMail v : me.voiceMails) {
					if (String.valueOf(v.id).equals(r.p("id")) && !v.read) {
						v.read = true;
						affected = 1;
					}
				}
				return ok("data", PbxServer.Json.map("affected_rows", affected));
			}
			case "GetVoiceMailFile":
				for (VoiceMail v : me.voiceMails) {
					if (String.valueOf(v.id).equals(r.p("id"))) {
						return PbxServer.Reply.bytes(v.audio, "audio/wav");
					}
				}
				return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such voicemail"));
			default:
				return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such call: " + name));
		}
	}

	private static long parseLong(String s, long fallback) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---- accounts

	private PbxServer.Reply signupGetVerifyCode(PbxServer.Req r) {
		String phone = normalize(r.p("phone"));
		if (phone.length() < 10) {
			return error(1, "invalid phone number");
		}
		if (findUser(phone) != null) {
			return error(2, "phone number already registered");
		}
		return sendCode(phone, "signup");
	}

	private PbxServer.Reply sendCode(String phone, String purpose) {
		String code = digits(6);
		verifyCodes.put(phone, new String[] {code, purpose});
		System.out.println("PbxServer: verify code for " + phone + " (" + purpose + "): " + code);
		return ok();
	}

	private boolean checkCode(String phone, String purpose, String code) {
		String[] sent = verifyCodes.get(phone);
		return sent != null && sent[1].equals(purpose) && sent[0].equals(code);
	}

	private PbxServer.Reply signupRegister(PbxServer.Req r) {
		String phone = normalize(r.p("phone"));
		if (!checkCode(phone, "signup", r.p("verify_code"))) {
			return error(3, "wrong verify code");
		}
		if (findUser(phone) != null) {
			return error(2, "phone number already registered");
		}
		if (!validPassword(r.p("password")) || !r.p("password").equals(r.p("password_repeat"))) {
			return error(4, "invalid password");
		}
		verifyCodes.remove(phone);
		User u = new User();
		u.id = nextUserId++;
		u.phone = phone;
		u.password = r.p("password");
		u.first = r.p("firstname");
		u.last = r.p("lastname");
		u.sipPassword = digits(12);
		for (String flag : FLAGS) {
			u.flags.put(flag, 0);
		}
		u.flags.put("conference_auth", 1);
		u.flags.put("register_flag", 1);
		u.codecs.add(new String[] {"SILK", "240"});
		u.codecs.add(new String[] {"PCMU", "220"});
		users.put(u.id, u);
		return ok("easiio_id", u.id);
	}

	private PbxServer.Reply sendResetPasswordCode(PbxServer.Req r) {
		User u = findUser(normalize(r.p("phone")));
		if (u == null) {
			return error(2, "no such user");
		}
		return sendCode(u.phone, "reset");
	}

	private PbxServer.Reply resetPasswordByVerifyCode(PbxServer.Req r) {
		User u = findUser(normalize(r.p("phone")));
		if (u == null || !checkCode(u.phone, "reset", r.p("verify_code"))) {
			return error(4, "wrong verify code");
		}
		if (!validPassword(r.p("newpass"))) {
			return error(2, "invalid password");
		}
		verifyCodes.remove(u.phone);
		u.password = r.p("newpass");
		revokeTokens(u, null);
		return ok();
	}

	private PbxServer.Reply syncDomains(PbxServer.Req r) {
		List<Object> domains = new ArrayList<>();
		List<User> accounts = findUsers(r.p("username"));
		for (User u : accounts) {
			String base = "http://" + r.host + "/";
			String api = base + (accounts.size() > 1 ? "api/" + u.id + "/" : "api/");
			String name = u.org != null && !u.org.info.getOrDefault("name", "").isEmpty() ? u.org.info.get("name") : r.host;
			domains.add(PbxServer.Json.map("easiio_id", u.id, "domain_id", "8", "name", name,
					"web", base + "web/", "restapi", api, "php_restapi", api,
					"download", base + "files/%@/%@"));
		}
		return ok("domains", domains);
	}

	private PbxServer.Reply newLogin(PbxServer.Req r) {
		User u = findUser(r.p("username"));
		String[] path = r.path.split("/");
		if (path.length == 4 && findUsers(r.p("username")).contains(users.get(parseLong(path[2], 0)))) {
			u = users.get(parseLong(path[2], 0));
		}
		if (u == null || !u.password.equals(r.p("password"))) {
			return PbxServer.Reply.json(400, PbxServer.Json.map("error", "invalid_grant",
					"error_description", "wrong user name or password"));
		}
		String access = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(access, u);
		return top("access_token", access, "refresh_token", Long.toHexString(random.nextLong()),
				"token_type", "bearer", "expires_in", 86400);
	}

	private PbxServer.Reply resetPassword(User me, PbxServer.Req r) {
		if (!me.password.equals(r.p("oldpass"))) {
			return error(101, "wrong old password");
		}
		if (!validPassword(r.p("newpass"))) {
			return error(100, "invalid new password");
		}
		if (!r.p("newpass").equals(me.password)) {
			me.password = r.p("newpass");
			revokeTokens(me, token(r));
		}
		return ok("code", 1);
	}

	private boolean hasIms(User u) {
		if (u.flags.get("ims_share_status") == 1) {
			return true;
		}
		for (Share s : shares) {
			if (s.target == u) {
				return true;
			}
		}
		return false;
	}

	private PbxServer.Reply offlineForward(User me, PbxServer.Req r) {
		if (!hasIms(me)) {
			return error(3, "no IMS line");
		}
		me.flags.put("ims_cfwd_offline", "1".equals(r.p("flag")) ? 1 : 0);
		return ok("code", 0);
	}

	private Map<String, Object> userJson(User u) {
		Map<String, Object> m = PbxServer.Json.map("firstname", u.first, "lastname", u.last,
				"headimage", u.headImage, "permission", u.permission, "free_org_flag", u.org == null ? 1 : 0,
				"splash_screen_bg", u.splash);
		if (u.org != null) {
			m.put("id", u.contactId);
			m.put("org_id", u.org.id);
		}
		m.putAll(u.flags);
		m.put("ims_share_status", hasIms(u) ? 1 : 0);
		List<Object> phones = new ArrayList<>();
		if (!u.ext.isEmpty()) {
			phones.add(PbxServer.Json.map("phoneLabel", "ext", "phoneNumber", u.ext));
		}
		phones.add(PbxServer.Json.map("phoneLabel", "easiiophone", "phoneNumber", String.valueOf(u.id)));
		phones.add(PbxServer.Json.map("phoneLabel", "mobile", "phoneNumber", u.phone));
		m.put("contactinfo", PbxServer.Json.map("Phone", phones));
		return m;
	}

	private List<Object> codecsJson(User u) {
		List<Object> list = new ArrayList<>();
		for (String[] c : u.codecs) {
			list.add(PbxServer.Json.map("codec", c[0], "priority", c[1]));
		}
		return list;
	}

	private List<Object> blacklistJson(User u) {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : u.blacklist.entrySet()) {
			list.add(PbxServer.Json.map("phone_number", e.getKey(), "create_time", e.getValue()));
		}
		return list;
	}

	private List<Object> speedDialJson(User u) {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : u.speedDial.entrySet()) {
			list.add(PbxServer.Json.map("call_number", e.getValue(), "number", e.getKey()));
		}
		return list;
	}

	private PbxServer.Reply speedDial(User me, PbxServer.Req r, boolean mustExist, boolean store) {
		String shortNumber = r.p("short_number");
		if (shortNumber.isEmpty() || (store && r.p("call_number").isEmpty())) {
			return error(1, "short_number and call_number are required");
		}
		if (me.speedDial.containsKey(shortNumber) != mustExist) {
			return error(2, mustExist ? "no such speed dial" : "speed dial already set");
		}
		if (store) {
			me.speedDial.put(shortNumber, r.p("call_number"));
		} else {
			me.speedDial.remove(shortNumber);
		}
		return ok();
	}

	private PbxServer.Reply syncProvision(User me, PbxServer.Req r) {
		List<Object> proxies = new ArrayList<>();
		proxies.add(PbxServer.Json.map("host", r.host, "transport", "UDP", "port", "5060"));
		proxies.add(PbxServer.Json.map("host", r.host, "transport", "TCP", "port", "5060"));
		proxies.add(PbxServer.Json.map("host", r.host, "transport", "TLS", "port", "5061"));
		return top("sip_passwd", me.sipPassword, "phone", String.valueOf(me.id), "sip_realm", r.host,
				"sip_authid", String.valueOf(me.id), "username", String.valueOf(me.id), "sip_proxies", proxies);
	}

	private PbxServer.Reply uploadHeadImage(PbxServer.Req r) {
		User u = findUser(r.p("easiio_id"));
		byte[] image = r.files.get("myfile");
		if (u == null || image == null) {
			return PbxServer.Reply.json(400, PbxServer.Json.map("error", "easiio_id and myfile are required"));
		}
		String path = "headimage/" + r.p("easiio_id") + "_" + r.p("groupid") + "_" + (++u.headVersion) + ".jpg";
		web.put(path, image);
		int groupId = parseInt(r.p("groupid"), 0);
		if (groupId == 0) {
			u.headImage = path;
			if (u.org != null) {
				u.org.version++;
			}
			return ok("headimage", path);
		}
		Group g = u.org == null ? null : group(u.org, groupId);
		if (g == null) {
			return PbxServer.Reply.json(400, PbxServer.Json.map("error", "no such group"));
		}
		g.headImage = path;
		u.org.version++;
		return ok("headimage", path);
	}

	// ---- company

	private static Group group(Org org, int id) {
		for (Group g : org.groups) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	private void join(User u, Org org, int permission) {
		if (u.org != null) {
			leave(u);
		}
		u.org = org;
		u.contactId = nextContactId++;
		u.permission = permission;
		u.ext = String.valueOf(8000 + u.contactId);
		org.members.add(u);
		org.version++;
	}

	private void leave(User u) {
		Org org = u.org;
		org.members.remove(u);
		for (Group g : org.groups) {
			g.members.remove(u.id);
		}
		org.version++;
		u.org = null;
		u.contactId = 0;
		u.permission = 0;
		u.ext = "";
	}

	private PbxServer.Reply syncCompanyUser(User me, PbxServer.Req r) {
		Org org = me.org;
		if (org == null) {
			return error(2, "not a member of an organization");
		}
		if (org.updateTime().equals(r.p("update_time"))) {
			return ok("code", 1);
		}
		Map<String, Object> organization = PbxServer.Json.map("id", String.valueOf(org.id));
		for (String f : ORG_FIELDS) {
			organization.put(f, org.info.getOrDefault(f, ""));
		}
		organization.put("top_group_name", org.info.getOrDefault("name", ""));
		List<Object> users = new ArrayList<>();
		List<Object> links = new ArrayList<>();
		for (User u : org.members) {
			Group first = null;
			for (Group g : org.groups) {
				if (g.members.contains(u.id)) {
					first = first == null ? g : first;
					links.add(PbxServer.Json.map("user_id", String.valueOf(u.contactId), "group_id", String.valueOf(g.id)));
				}
			}
			List<Object> phones = new ArrayList<>();
			phones.add(PbxServer.Json.map("phoneLabel", "ext", "phoneNumber", u.ext));
			phones.add(PbxServer.Json.map("phoneLabel", "mobile", "phoneNumber", u.phone));
			List<Object> emails = new ArrayList<>();
			if (!u.email.isEmpty()) {
				emails.add(PbxServer.Json.map("emailLabel", "work", "emailAddress", u.email));
			}
			users.add(PbxServer.Json.map("id", u.contactId, "group_id", first == null ? -1 : first.id,
					"displayname", u.displayName().isEmpty() ? u.phone : "", "firstname", u.first, "lastname", u.last,
					"permission", u.permission, "group_weight", 100, "userid", String.valueOf(u.id),
					"department", first == null ? "" : first.name, "headimage", u.headImage,
					"title", u.info.getOrDefault("title", ""),
					"contactinfo", PbxServer.Json.map("Email", emails, "Phone", phones)));
		}
		List<Object> groups = new ArrayList<>();
		for (Group g : org.groups) {
			groups.add(PbxServer.Json.map("id", g.id, "parent_group_id", g.parentId, "admin_id", g.adminId,
					"weight", g.weight, "name", g.name, "description", g.description, "ext", g.ext,
					"phone", g.phone, "head_image", g.headImage));
		}
		return ok("code", 0, "update_time", org.updateTime(), "organization", organization, "users", users,
				"groups", groups, "usergroups", links, "devices", new ArrayList<>());
	}

	/** 0 offline, 1 signed in on a mobile, 2 desk phone bound, 3 both. */
	private static int presence(User u) {
		return (u.pushRegistration != null ? 1 : 0) | (u.flags.get("svp3300_bind") == 1 ? 2 : 0);
	}

	private PbxServer.Reply syncCompanyUserStatus(User me) {
		List<Object> endpoints = new ArrayList<>();
		if (me.org != null) {
			for (User u : me.org.members) {
				endpoints.add(PbxServer.Json.map("easiio_id", String.valueOf(u.id), "status", presence(u)));
			}
		}
		return ok("endpoints", endpoints);
	}

	private PbxServer.Reply companyUserInfo(User me, PbxServer.Req r) {
		if (me.org != null) {
			for (User u : me.org.members) {
				if (String.valueOf(u.contactId).equals(r.p("user_id"))) {
					Map<String, Object> contact = new LinkedHashMap<>();
					for (String f : CONTACT_FIELDS) {
						contact.put(f, u.info.getOrDefault(f, ""));
					}
					return ok("contact", contact);
				}
			}
		}
		return error(2, "no such company user");
	}

	private PbxServer.Reply addFriends(User me, PbxServer.Req r) {
		String[] ids = r.p("friend_easiio_id").split(",");
		String[] names = r.p("friend_name").split(",", -1);
		int added = 0;
		for (int i = 0; i < ids.length; i++) {
			User friend = findUser(ids[i].trim());
			if (friend != null && friend != me) {
				me.friends.put(String.valueOf(friend.id), i < names.length ? names[i] : "");
				added++;
			}
		}
		return added > 0 ? ok() : error(2, "no such user");
	}

	private PbxServer.Reply deleteFriends(User me, PbxServer.Req r) {
		int removed = 0;
		for (String id : r.p("friend_easiio_id").split(",")) {
			removed += me.friends.remove(id.trim()) != null ? 1 : 0;
		}
		return removed > 0 ? ok() : error(2, "not a friend");
	}

	private PbxServer.Reply friends(User me) {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : me.friends.entrySet()) {
			User f = users.get(Long.valueOf(e.getKey()));
			list.add(PbxServer.Json.map("friend_easiio_id", e.getKey(),
					"friend_name", f.displayName().isEmpty() ? e.getValue() : f.displayName(),
					"friend_org_id", f.org == null ? -1 : f.org.id, "friend_user_id", f.org == null ? -1 : f.contactId,
					"friend_org_name", f.org == null ? "" : f.org.info.getOrDefault("name", ""),
					"request_status", f.friends.containsKey(String.valueOf(me.id)) ? 1 : 0));
		}
		return ok("friends", list);
	}

	private PbxServer.Reply searchFriends(User me, PbxServer.Req r) {
		List<Object> results = new ArrayList<>();
		for (String number : r.p("numbers").split(",")) {
			User u = number.trim().isEmpty() ? null : findUser(normalize(number));
			if (u != null && u != me && normalize(number).equals(normalize(u.phone))) {
				results.add(PbxServer.Json.map("number", number.trim(), "easiio_id", String.valueOf(u.id),
						"head_image", u.headImage));
			}
		}
		return ok("results", results);
	}

	// ---- organization members

	private PbxServer.Reply inviteMember(User me, PbxServer.Req r) {
		if (me.org == null || me.permission != 1) {
			return error(4, "only an organization admin can invite");
		}
		User target = findUser(normalize(r.p("mobile_number")));
		if (target == null) {
			return error(3, "no user with that mobile number");
		}
		if (target.org == me.org) {
			return error(6, "already a member");
		}
		for (Invite i : invites) {
			if (i.org == me.org && i.mobile.equals(target.phone)) {
				return error(5, "already invited");
			}
		}
		Invite invite = new Invite();
		invite.id = nextInviteId++;
		invite.org = me.org;
		invite.from = me;
		invite.mobile = target.phone;
		invite.date = now();
		invites.add(invite);
		return ok("invite_id", invite.id, "message", String.valueOf(target.id));
	}

	private PbxServer.Reply removeMember(User me, PbxServer.Req r) {
		if (me.org == null || me.permission != 1) {
			return error(4, "only an organization admin can remove members");
		}
		User member = findUser(r.p("member_easiio_id"));
		if (member == null || member.org != me.org || member == me) {
			return error(3, "not a member of this organization");
		}
		leave(member);
		return ok();
	}

	private PbxServer.Reply checkInvites(User me) {
		List<Object> results = new ArrayList<>();
		for (Invite i : invites) {
			if (i.mobile.equals(me.phone)) {
				results.add(PbxServer.Json.map("id", i.id, "org_id", i.org.id, "org_name", i.org.info.getOrDefault("name", ""),
						"from_easiio_id", String.valueOf(i.from.id), "from_user_name", i.from.displayName(),
						"invite_date", i.date));
			}
		}
		return ok("code", 1, "results", results);
	}

	private PbxServer.Reply acceptInvite(User me, PbxServer.Req r) {
		for (Iterator<Invite> it = invites.iterator(); it.hasNext(); ) {
			Invite i = it.next();
			if (String.valueOf(i.id).equals(r.p("invite_id")) && i.mobile.equals(me.phone)) {
				it.remove();
				if ("1".equals(r.p("flag"))) {
					join(me, i.org, 0);
				}
				return ok();
			}
		}
		return error(2, "no such invitation");
	}

	// ---- conferences and group chats

	private PbxServer.Reply conferenceProvision(User me) {
		if (me.flags.get("conference_auth") != 1) {
			return top("error", "no conference permission");
		}
		Room room = provisioned(me);
		return top("conference", PbxServer.Json.map("name", room.name, "dialin_number", room.dialin,
				"host_access", room.hostAccess, "guest_access", room.guestAccess));
	}

	/** The user's own room: the same one on every provision until the room is deleted. */
	private Room provisioned(User u) {
		Room room = provisioned.get(u.id);
		if (room == null || rooms.get(room.name) != room) {
			room = newRoom();
			provisioned.put(u.id, room);
		}
		return room;
	}

	private Room newRoom() {
		Room room = new Room();
		room.name = "conf-" + nextRoom;
		room.dialin = String.valueOf(4000 + nextRoom++);
		room.hostAccess = digits(4);
		room.guestAccess = digits(4);
		rooms.put(room.name, room);
		return room;
	}

	private static final String[] CONFERENCE_FIELDS = {"conf_id", "conf_name", "server_conf_name", "host_access",
			"guest_access", "dialin_number", "type", "password", "recurring", "is_group_chat"};

	private PbxServer.Reply saveConference(User me, PbxServer.Req r, boolean create) {
		String uuid = r.p("group_uuid");
		Conference c = conferences.get(uuid);
		if (uuid.isEmpty() || (create && c != null) || (!create && c == null)) {
			return error(2, create ? "group_uuid missing or taken" : "no such conference");
		}
		if (!create && c.host != me) {
			return error(3, "only the host can change the conference");
		}
		if (create) {
			c = new Conference();
			c.groupUuid = uuid;
			c.host = me;
			conferences.put(uuid, c);
		}
		for (String f : CONFERENCE_FIELDS) {
			if (r.params.containsKey(f)) {
				c.fields.put(f, r.p(f));
			}
		}
		return ok("group_uuid", uuid);
	}

	private Conference conferenceOf(User me, PbxServer.Req r) {
		Conference c = conferences.get(r.p("group_uuid"));
		return c != null && (c.host == me || c.members.containsKey(String.valueOf(me.id))) ? c : null;
	}

	private PbxServer.Reply deleteConference(User me, PbxServer.Req r) {
		Conference c = conferences.get(r.p("group_uuid"));
		if (c == null || c.host != me) {
			return error(2, "no such conference of yours");
		}
		conferences.remove(c.groupUuid);
		return ok();
	}

	private static void putMember(Conference c, Map<?, ?> m) {
		String id = String.valueOf(m.get("easiio_id") == null ? "" : m.get("easiio_id"));
		if (!id.isEmpty()) {
			c.members.put(id, PbxServer.Json.map("easiio_id", id, "display_name", str(m.get("display_name")),
					"phone_number", str(m.get("phone_number")), "email", str(m.get("email"))));
		}
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private PbxServer.Reply addConferenceMembers(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		if (c == null) {
			return error(2, "no such conference");
		}
		for (Object m : (List<?>) PbxServer.Json.parse(r.p("data").isEmpty() ? "[]" : r.p("data"))) {
			putMember(c, (Map<?, ?>) m);
		}
		return ok();
	}

	private PbxServer.Reply deleteConferenceMembers(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		if (c == null) {
			return error(2, "no such conference");
		}
		for (Object m : (List<?>) PbxServer.Json.parse(r.p("data").isEmpty() ? "[]" : r.p("data"))) {
			c.members.remove(str(((Map<?, ?>) m).get("easiio_id")));
		}
		return ok();
	}

	private PbxServer.Reply addSingleConferenceMember(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		if (c == null || r.p("easiio_id").isEmpty()) {
			return error(2, "no such conference or member");
		}
		putMember(c, r.params);
		return ok();
	}

	private PbxServer.Reply deleteSingleConferenceMember(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		String member = r.p("easiio_id");
		if (c == null || (c.host != me && !member.equals(String.valueOf(me.id)))) {
			return error(2, "no such conference, or not allowed");
		}
		return c.members.remove(member) != null ? ok() : error(3, "not a member");
	}

	private PbxServer.Reply syncConference(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		if (c == null) {
			return top("error", "not a member of this conference");
		}
		Map<String, Object> conference = new LinkedHashMap<>();
		conference.put("user_id", c.host.org != null && c.host.org == me.org ? String.valueOf(c.host.contactId) : "");
		for (String f : CONFERENCE_FIELDS) {
			conference.put(f, c.fields.getOrDefault(f, ""));
		}
		conference.put("recurring", parseInt(c.fields.getOrDefault("recurring", "0"), 0));
		conference.put("is_group_chat", parseInt(c.fields.getOrDefault("is_group_chat", "0"), 0));
		conference.put("group_uuid", c.groupUuid);
		List<Object> members = new ArrayList<>();
		String hostId = String.valueOf(c.host.id);
		if (c.members.containsKey(hostId)) {
			members.add(memberJson(c.members.get(hostId)));
		}
		for (Map.Entry<String, Map<String, Object>> e : c.members.entrySet()) {
			if (!e.getKey().equals(hostId)) {
				members.add(memberJson(e.getValue()));
			}
		}
		conference.put("members", members);
		return top("conference", conference);
	}

	private Map<String, Object> memberJson(Map<String, Object> stored) {
		Map<String, Object> m = new LinkedHashMap<>(stored);
		User u = findUser((String) stored.get("easiio_id"));
		m.put("head_image", u == null ? "" : u.headImage);
		return m;
	}

	private PbxServer.Reply sendMessageToGroup(User me, PbxServer.Req r) {
		Conference c = conferenceOf(me, r);
		if (c == null) {
			return error(2, "not a member of this conference");
		}
		Set<String> recipients = new LinkedHashSet<>(c.members.keySet());
		recipients.add(String.valueOf(c.host.id));
		recipients.remove(String.valueOf(me.id));
		c.messages.add(PbxServer.Json.map("from", String.valueOf(me.id), "message", r.p("message")));
		for (String id : recipients) {
			User u = findUser(id);
			if (u != null && String.valueOf(u.id).equals(id)) {
				u.inbox.add(PbxServer.Json.map("content", r.p("message"), "from", String.valueOf(me.id)));
			}
		}
		return ok();
	}

	private PbxServer.Reply conferenceDetail(PbxServer.Req r) {
		Room room = rooms.get(r.p("server_conf_name"));
		if (room == null) {
			return top("errno", 2, "error", "no such room");
		}
		if (room.online.isEmpty()) {
			return top("errno", 3, "conference", new ArrayList<>());
		}
		List<Object> members = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : room.online.entrySet()) {
			members.add(PbxServer.Json.map("caller_id_number", e.getKey(), "muted", e.getValue().contains("mute"),
					"deaf", e.getValue().contains("deaf")));
		}
		List<Object> list = new ArrayList<>();
		list.add(PbxServer.Json.map("name", room.name, "locked", room.locked, "members", members));
		return top("errno", 0, "conference", list);
	}

	/**
	 * Actions of APIConstants.CONFERENCE_ACTION: a verb (mute, unmute, tmute, deaf, undeaf, kick,
	 * hup, lock, unlock) for one member, or with "all", "last" or "guest" for a set of them.
	 */
	private PbxServer.Reply roomAction(PbxServer.Req r, String member, String action) {
		Room room = rooms.get(r.p("server_conf_name"));
		if (room == null) {
			return top("errno", 2, "error", "no such room");
		}
		if (action.equals("lock") || action.equals("unlock")) {
			room.locked = action.equals("lock");
			return top("errno", 0);
		}
		List<String> targets = new ArrayList<>();
		String verb = action;
		if (member != null) {
			if (!room.online.containsKey(member)) {
				return top("errno", 4, "error", "not in the room");
			}
			targets.add(member);
		} else if (action.endsWith("all")) {
			verb = action.substring(0, action.length() - 3);
			targets.addAll(room.online.keySet());
		} else if (action.endsWith("last")) {
			verb = action.substring(0, action.length() - 4);
			if (!room.online.isEmpty()) {
				targets.add(new ArrayList<>(room.online.keySet()).get(room.online.size() - 1));
			}
		} else if (action.endsWith("guest")) {
			verb = action.substring(0, action.length() - 5);
			for (String number : room.online.keySet()) {
				if (findUser(number) == null) {
					targets.add(number);
				}
			}
		}
		if (verb.equals("tmuite")) {
			verb = "tmute";
		}
		for (String t : targets) {
			Set<String> state = room.online.get(t);
			switch (verb) {
				case "mute": state.add("mute"); break;
				case "unmute": state.remove("mute"); break;
				case "tmute": if (!state.remove("mute")) { state.add("mute"); } break;
				case "deaf": state.add("deaf"); break;
				case "undeaf": state.remove("deaf"); break;
				case "kick": case "hup": room.online.remove(t); break;
				default: return top("errno", 5, "error", "unknown action " + action);
			}
		}
		return top("errno", 0);
	}

	/**
	 * Rings the callee for the caller. In a conference the callee is joined into the room when it
	 * answers: a user answers when signed in somewhere, a phone number always does.
	 */
	private PbxServer.Reply makeCall(User me, PbxServer.Req r) {
		String callee = r.p("call_number");
		if (callee.isEmpty()) {
			return error(1, "no number to call");
		}
		User target = findUser(callee);
		boolean conference = "1".equals(r.p("is_conference"));
		calls.add(PbxServer.Json.map("from", me.id, "to", callee, "conference", conference,
				"conf_number", r.p("conf_number"), "group_uuid", r.p("group_uuid"), "time", now()));
		if (!conference) {
			return me.pushRegistration == null && me.flags.get("svp3300_bind") != 1
					? error(2, "none of your phones is online") : ok("code", 0);
		}
		if (target != null && String.valueOf(target.id).equals(callee) && presence(target) == 0) {
			return error(2, "the callee is offline");
		}
		Conference c = conferences.get(r.p("group_uuid"));
		Room room = c == null ? null : rooms.get(c.fields.get("server_conf_name"));
		if (room == null || room.locked) {
			return error(1, "the room is not open");
		}
		room.online.put(callee, new LinkedHashSet<>());
		return ok("code", 0);
	}

	// ---- messages

	private PbxServer.Reply sendMessage(User me, PbxServer.Req r) {
		User to = findUser(r.p("to_user_id"));
		if (to == null || r.p("message").isEmpty()) {
			return error(2, "no such recipient or empty message");
		}
		to.inbox.add(PbxServer.Json.map("content", r.p("message"), "from", String.valueOf(me.id)));
		return ok("local_msg_id", r.p("local_msg_id"));
	}

	private PbxServer.Reply offlineMessages(User me) {
		List<Object> messages = new ArrayList<>(me.inbox);
		me.inbox.clear();
		return top("messages", messages);
	}

	// ---- files, IMS share, voicemail

	private PbxServer.Reply serverFiles(User me) {
		List<Object> user = new ArrayList<>();
		List<Object> org = new ArrayList<>();
		List<Object> groups = new ArrayList<>();
		for (Doc d : docs) {
			if (d.kind.equals("user") && d.owner == me.id) {
				user.add(docJson(d, "user_id"));
			} else if (d.kind.equals("org") && me.org != null && d.owner == me.org.id) {
				org.add(docJson(d, "org_id"));
			}
		}
		if (me.org != null) {
			for (Group g : me.org.groups) {
				if (g.members.contains(me.id)) {
					List<Object> list = new ArrayList<>();
					for (Doc d : docs) {
						if (d.kind.equals("group") && d.owner == g.id) {
							list.add(docJson(d, "group_id"));
						}
					}
					groups.add(PbxServer.Json.map("group_id", g.id, "name", g.name, "documents", list));
				}
			}
		}
		return ok("documents", PbxServer.Json.map("userDocuments", user, "orgDocuments", org, "groupsDocuments", groups));
	}

	private static Map<String, Object> docJson(Doc d, String ownerKey) {
		return PbxServer.Json.map("id", d.id, ownerKey, d.owner, "name", d.name, "desc", d.desc,
				"filename", "/" + d.path, "filesize", String.valueOf(d.sizeKb), "update_time", d.updateTime);
	}

	private PbxServer.Reply shareIms(User me, PbxServer.Req r) {
		if (me.flags.get("ims_share_status") != 1) {
			return error(2, "no IMS line to share");
		}
		User target = findUser(normalize(r.p("mobile_number")));
		if (target == null || target == me) {
			return error(3, "no user with that mobile number");
		}
		for (Share s : shares) {
			if (s.owner == me && s.target == target) {
				return error(4, "already shared");
			}
		}
		Share share = new Share();
		share.owner = me;
		share.target = target;
		share.mobile = target.phone;
		share.time = now();
		shares.add(share);
		return ok("code", 0, "message", String.valueOf(target.id));
	}

	private PbxServer.Reply shareImsMembers(User me) {
		List<Object> results = new ArrayList<>();
		for (Share s : shares) {
			if (s.owner == me) {
				results.add(PbxServer.Json.map("mobile_number", s.mobile, "share_time", s.time,
						"user_shared", String.valueOf(s.target.id)));
			}
		}
		return ok("results", results);
	}

	private PbxServer.Reply deleteShareIms(User me, PbxServer.Req r) {
		boolean removed = shares.removeIf(s -> s.owner == me && String.valueOf(s.target.id).equals(r.p("user_shared")));
		return removed ? ok() : error(2, "not shared with that user");
	}

	private PbxServer.Reply voiceMails(User me, PbxServer.Req r) {
		int offset = Math.max(0, parseInt(r.p("offset"), 0));
		int pageSize = Math.max(1, parseInt(r.p("pagesize"), 20));
		List<Object> items = new ArrayList<>();
		for (int i = me.voiceMails.size() - 1 - offset; i >= 0 && items.size() < pageSize; i--) {
			VoiceMail v = me.voiceMails.get(i);
			items.add(PbxServer.Json.map("id", v.id, "duration", v.duration, "mark_read", v.read, "caller", v.caller,
					"called", v.called, "org_id", me.org == null ? 0 : me.org.id, "user_id", me.id,
					"vm_file", v.file, "create_time", v.createTime));
		}
		return ok("data", PbxServer.Json.map("paging", PbxServer.Json.map("count", items.size(), "offset", offset,
				"pagesize", pageSize, "total", me.voiceMails.size()), "items", items));
	}

	// ------------------------------------------------------------------ plain files

	PbxServer.Reply appVersion() {
		return ok("version", appVersion, "url", appUrl);
	}

	PbxServer.Reply web(String path) {
		byte[] data = web.get(path);
		if (data == null) {
			return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such file"));
		}
		String type = path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
				: path.endsWith(".png") ? "image/png" : "application/octet-stream";
		return PbxServer.Reply.bytes(data, type);
	}

	/** Message attachments, stored as sent (encrypted by the sender): POST myfile, then GET. */
	PbxServer.Reply files(PbxServer.Req r, String key) {
		if (r.method.equals("POST")) {
			byte[] file = r.files.get("myfile");
			if (file == null) {
				return PbxServer.Reply.json(400, PbxServer.Json.map("error", "myfile is required"));
			}
			blobs.put(key, file);
			return PbxServer.Reply.json(PbxServer.Json.map("size", file.length));
		}
		byte[] data = blobs.get(key);
		return data == null ? PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such file"))
				: PbxServer.Reply.bytes(data, "application/octet-stream");
	}

	// ------------------------------------------------------------------ admin: what no client call makes

	PbxServer.Reply admin(String name, PbxServer.Req r) {
		User u = findUser(r.p("user"));
		switch (name) {
			case "verify-code": {
				String[] sent = verifyCodes.get(normalize(r.p("phone")));
				return sent == null ? PbxServer.Reply.json(404, PbxServer.Json.map("error", "no code sent"))
						: top("phone", normalize(r.p("phone")), "code", sent[0], "purpose", sent[1]);
			}
			case "org": {
				if (u == null) {
					return PbxServer.Reply.json(400, PbxServer.Json.map("error", "user (the admin) is required"));
				}
				Org org = new Org();
				org.id = nextOrgId++;
				for (String f : ORG_FIELDS) {
					org.info.put(f, r.p(f));
				}
				orgs.put(org.id, org);
				join(u, org, 1);
				for (String id : r.p("members").split(",")) {
					User m = findUser(id.trim());
					if (m != null && m != u) {
						join(m, org, 0);
					}
				}
				return top("org_id", org.id);
			}
			case "group": {
				Org org = orgs.get(parseInt(r.p("org"), 0));
				if (org == null || r.p("name").isEmpty()) {
					return PbxServer.Reply.json(400, PbxServer.Json.map("error", "org and name are required"));
				}
				Group g = new Group();
				g.id = nextGroupId++;
				g.name = r.p("name");
				g.parentId = parseInt(r.p("parent"), 0);
				g.description = r.p("description");
				g.ext = r.p("ext");
				g.phone = r.p("phone");
				for (String id : r.p("members").split(",")) {
					User m = findUser(id.trim());
					if (m != null && m.org == org) {
						g.members.add(m.id);
						g.adminId = g.adminId == 0 ? m.contactId : g.adminId;
					}
				}
				org.groups.add(g);
				org.version++;
				return top("group_id", g.id);
			}
			case "user": {
				if (u == null) {
					return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such user"));
				}
				for (Map.Entry<String, String> e : r.params.entrySet()) {
					String key = e.getKey();
					if (u.flags.containsKey(key)) {
						u.flags.put(key, parseInt(e.getValue(), 0));
					} else if (key.equals("email")) {
						u.email = e.getValue();
					} else if (key.equals("firstname")) {
						u.first = e.getValue();
					} else if (key.equals("lastname")) {
						u.last = e.getValue();
					} else if (key.equals("splash_screen_bg")) {
						u.splash = e.getValue();
					} else if (key.equals("codecs")) {
						u.codecs.clear();
						for (String c : e.getValue().split(",")) {
							if (c.contains(":")) {
								u.codecs.add(c.split(":", 2));
							}
						}
					} else if (!key.equals("user")) {
						u.info.put(key, e.getValue());
					}
				}
				if (u.org != null) {
					u.org.version++;
				}
				return top("user", userJson(u));
			}
			case "voicemail": {
				if (u == null) {
					return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such user"));
				}
				VoiceMail v = new VoiceMail();
				v.id = nextVoiceMailId++;
				v.caller = r.p("caller");
				v.called = String.valueOf(u.id);
				v.duration = parseInt(r.p("duration"), 0);
				v.file = "vm_" + v.id + ".wav";
				v.createTime = now();
				v.audio = r.body;
				u.voiceMails.add(v);
				u.inbox.add(PbxServer.Json.map("content", PbxServer.Json.write(PbxServer.Json.map("message",
						PbxServer.Json.map("local_msg_id", String.valueOf(System.currentTimeMillis()), "msg_type", "19",
								"fromuserid", v.caller, "create_time", String.valueOf(System.currentTimeMillis() / 1000),
								"is_group_chat", 0))), "from", v.caller));
				return top("id", v.id, "vm_file", v.file);
			}
			case "document": {
				String kind = r.p("kind");
				if (r.p("name").isEmpty() || !(kind.equals("user") || kind.equals("org") || kind.equals("group"))) {
					return PbxServer.Reply.json(400, PbxServer.Json.map("error", "kind (user|org|group), owner and name are required"));
				}
				Doc d = new Doc();
				d.id = nextDocId++;
				d.kind = kind;
				d.owner = parseLong(r.p("owner"), 0);
				d.name = r.p("name");
				d.desc = r.p("desc");
				d.path = "docs/" + d.id + "/" + d.name;
				d.sizeKb = (r.body.length + 1023) / 1024;
				d.updateTime = now();
				docs.add(d);
				web.put(d.path, r.body);
				return top("id", d.id, "filename", "/" + d.path);
			}
			case "app-version": {
				appVersion = parseInt(r.p("version"), 0);
				String file = "apk/" + (r.p("name").isEmpty() ? "app-" + appVersion + ".apk" : r.p("name"));
				web.put(file, r.body);
				appUrl = "/web/" + file;
				return top("version", appVersion, "url", appUrl);
			}
			case "conference": {
				Conference c = conferences.get(r.p("group_uuid"));
				if (u != null) {
					Room room = provisioned(u);
					c = new Conference();
					c.groupUuid = r.p("group_uuid").isEmpty() ? "g" + digits(15) : r.p("group_uuid");
					c.host = u;
					c.fields.put("server_conf_name", room.name);
					c.fields.put("dialin_number", room.dialin);
					c.fields.put("host_access", room.hostAccess);
					c.fields.put("guest_access", room.guestAccess);
					c.fields.put("conf_name", r.p("conf_name"));
					c.fields.put("is_group_chat", r.p("is_group_chat").isEmpty() ? "0" : r.p("is_group_chat"));
					c.fields.put("type", "one_time");
					for (String id : (u.id + "," + r.p("members")).split(",")) {
						User m = findUser(id.trim());
						if (m != null) {
							putMember(c, PbxServer.Json.map("easiio_id", String.valueOf(m.id), "display_name", m.displayName(),
									"phone_number", m.phone));
						}
					}
					conferences.put(c.groupUuid, c);
				}
				if (c == null) {
					return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such conference"));
				}
				User dropped = findUser(r.p("drop"));
				if (dropped != null) {
					c.members.remove(String.valueOf(dropped.id));
				}
				User added = findUser(r.p("add"));
				if (added != null) {
					putMember(c, PbxServer.Json.map("easiio_id", String.valueOf(added.id), "display_name", added.displayName(),
							"phone_number", added.phone));
				}
				Room room = rooms.get(c.fields.get("server_conf_name"));
				Map<String, Object> online = new LinkedHashMap<>();
				if (room != null) {
					for (Map.Entry<String, Set<String>> e : room.online.entrySet()) {
						online.put(e.getKey(), new ArrayList<>(e.getValue()));
					}
				}
				return top("group_uuid", c.groupUuid, "host", String.valueOf(c.host.id), "fields", c.fields,
						"members", new ArrayList<>(c.members.keySet()), "messages", c.messages, "room",
						room == null ? null : PbxServer.Json.map("name", room.name, "locked", room.locked, "online", online));
			}
			case "conference-join":
			case "conference-leave": {
				Room room = rooms.get(r.p("room"));
				if (room == null || r.p("number").isEmpty()) {
					return PbxServer.Reply.json(404, PbxServer.Json.map("error", "room and number are required"));
				}
				if (name.equals("conference-join")) {
					room.online.put(r.p("number"), new LinkedHashSet<>());
				} else {
					room.online.remove(r.p("number"));
				}
				return top("room", room.name, "online", new ArrayList<>(room.online.keySet()));
			}
			case "message": {
				if (u == null || r.p("message").isEmpty()) {
					return PbxServer.Reply.json(400, PbxServer.Json.map("error", "user and message are required"));
				}
				u.inbox.add(PbxServer.Json.map("content", r.p("message"), "from", r.p("from")));
				return top("inbox", u.inbox.size());
			}
			case "inbox": {
				if (u == null) {
					return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such user"));
				}
				return top("messages", new ArrayList<>(u.inbox));
			}
			case "state": {
				List<Object> list = new ArrayList<>();
				for (User each : users.values()) {
					list.add(PbxServer.Json.map("id", each.id, "phone", each.phone, "org", each.org == null ? 0 : each.org.id,
							"presence", presence(each), "inbox", each.inbox.size(), "voicemails", each.voiceMails.size(),
							"push", each.pushRegistration));
				}
				return top("users", list, "orgs", orgs.size(), "conferences", conferences.size(), "rooms",
						new ArrayList<>(rooms.keySet()), "suggestions", suggestions, "calls", calls);
			}
			default:
				return PbxServer.Reply.json(404, PbxServer.Json.map("error", "no such admin call: " + name));
		}
	}
}
