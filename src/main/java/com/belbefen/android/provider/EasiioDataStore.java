/*
 * Defines the SQLite schema for the app's local store as singleton table descriptors, each holding
 * its column-name constants, the integer codes for values in those columns, and a CREATE TABLE
 * statement that its onCreate runs on a SQLiteDatabase passed in by the caller. Every descriptor
 * extends EasiioDbTable, returns its table name from getName, and implements BaseColumns and
 * EasiioColumns, so _ID, USER_ID and DEFAULT_SORT_ORDER can be reached through each table class. A
 * static initializer registers one instance of each of the 21 tables in a map keyed by table name,
 * and the map iterates in registration order. Nothing here opens the database or runs queries.
 */
package com.belbefen.android.provider;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.LinkedHashMap;

public class EasiioDataStore {

    /**
     * Public, unlike DB_FILE, so code outside this package can read it; none of the table classes
     * below refers to it.
     */
    public static final int DB_VERSION = 78;
    /**
     * Package-private, so only classes in this package can name the database file through this
     * constant.
     */
    static final String DB_FILE = "easiiopbx.db";

    // All tables, keyed by table name, in registration order
    static LinkedHashMap<String, EasiioDbTable> sEasiioDbTables =
            new LinkedHashMap<String, EasiioDbTable>();

    static {
        // Runs once, when EasiioDataStore is first initialized. Each getInstance call also
        // initializes that nested class and so builds its singleton. Keys come from getName, which
        // returns each class's TABLE_NAME; the 21 names are all distinct, so the map ends with 21
        // entries in this put order. Putting a second table under an existing name would replace
        // the earlier value but keep its original position, so a new table needs its own
        // TABLE_NAME as well as a put here.
        sEasiioDbTables.put(CurrentUserTable.getInstance().getName(),
                CurrentUserTable.getInstance());
        
        sEasiioDbTables.put(UserInfoTable.getInstance().getName(),
                UserInfoTable.getInstance());
        
        sEasiioDbTables.put(SipInfoTable.getInstance().getName(),
                SipInfoTable.getInstance());
        
        sEasiioDbTables.put(MessagesTable.getInstance().getName(),
                MessagesTable.getInstance());
        
        sEasiioDbTables.put(HistoryTable.getInstance().getName(),
                HistoryTable.getInstance());
        
        sEasiioDbTables.put(VoIPSettingsTable.getInstance().getName(),
        		VoIPSettingsTable.getInstance());
        
        sEasiioDbTables.put(MessagesSummaryTable.getInstance().getName(),
        		MessagesSummaryTable.getInstance());
        
        sEasiioDbTables.put(MessagesDraftTable.getInstance().getName(),
        		MessagesDraftTable.getInstance());
        
        sEasiioDbTables.put(CompanyUserTable.getInstance().getName(),
        		CompanyUserTable.getInstance());
        
        sEasiioDbTables.put(CompanyGroupUserTable.getInstance().getName(),
        		CompanyGroupUserTable.getInstance());
        
        sEasiioDbTables.put(CompanyUserInfoTable.getInstance().getName(),
        		CompanyUserInfoTable.getInstance());
        
        sEasiioDbTables.put(ConferenceTable.getInstance().getName(),
        		ConferenceTable.getInstance());
        
        sEasiioDbTables.put(ConferenceMemberTable.getInstance().getName(),
        		ConferenceMemberTable.getInstance());
        
        sEasiioDbTables.put(ConferenceChatsTable.getInstance().getName(),
        		ConferenceChatsTable.getInstance());
        
        sEasiioDbTables.put(SipCodecTable.getInstance().getName(),
        		SipCodecTable.getInstance());
        
        sEasiioDbTables.put(VoiceMailTable.getInstance().getName(),
        		VoiceMailTable.getInstance());
        
        sEasiioDbTables.put(DomainsTable.getInstance().getName(),
        		DomainsTable.getInstance());
        
        sEasiioDbTables.put(FriendUserTable.getInstance().getName(),
        		FriendUserTable.getInstance());
        
        sEasiioDbTables.put(EasiioFriendsTable.getInstance().getName(),
        		EasiioFriendsTable.getInstance());
        
        sEasiioDbTables.put(BlacklistTable.getInstance().getName(),
        		BlacklistTable.getInstance());
        
        // Registered last, so it is the last entry when the map is iterated; appending new puts
        // after this one leaves the position of every existing table unchanged.
        sEasiioDbTables.put(SpeedDialTable.getInstance().getName(),
        		SpeedDialTable.getInstance());
      
    }

    /**
     * Private and empty, so nothing outside this class can create an instance; the class only
     * groups constants, the table map and the nested table types.
     */
    private EasiioDataStore() {

    }

    /**
     * Shared by every table class here, each of which implements it together with BaseColumns, so
     * constants such as UserInfoTable.USER_ID resolve through inheritance.
     */
    public interface EasiioColumns {
        /**
         * SQLite compares column names case-insensitively, so "_ID" matches the lowercase _id
         * primary key that each CREATE statement declares. The result is ascending row id;
         * AUTOINCREMENT gives each new row a larger id, so rows come out in insert order.
         */
        public static final String DEFAULT_SORT_ORDER = "_ID ASC";
        /**
         * Column name for the owning user in every table. CurrentUserTable writes it literally as
         * "UserId" in its CREATE statement, and that matches this value.
         */
        public static final String USER_ID = "UserId";
    }

    /**
     * Current log in user summary table
     */
    public static final class CurrentUserTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        
        /**
         * Apart from _id the table has a single column, and after one run of onCreate it holds
         * exactly one row, whose UserId is USER_ID_NONE.
         */
        public static final String TABLE_NAME = "CurrentUserTab";

        /**
         * The initial user ID
         */
        public static final int USER_ID_NONE = 0;

        /**
         * Built eagerly when the nested class initializes. Because the constructor is private,
         * getInstance always returns this same object, and this is the instance that
         * sEasiioDbTables stores. Every table class below follows the same pattern.
         */
        private static final CurrentUserTable sInstance = new CurrentUserTable();

        public static CurrentUserTable getInstance() {
            return sInstance;
        }

        private CurrentUserTable() {
        }

        /**
         * Its return value is the key under which the instance is stored in sEasiioDbTables, and
         * it is also the SQL table name used in the CREATE statement.
         */
        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * Unlike UserInfoTable and the other per-user settings tables, UserId here has no UNIQUE
         * constraint, so the schema does not stop a second row from being inserted.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "UserId INTEGER );";

        /**
         * Creates the table first, because the INSERT needs it to exist. The CREATE is guarded by
         * IF NOT EXISTS but the INSERT is not, so each call adds one row. On a fresh database the
         * seed row gets _id 1, the first value AUTOINCREMENT assigns.
         */
        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
            db.execSQL(INIT_TABLE_STMT);
        }
        
        /**
         * Built only from constants, so its position after onCreate does not matter. It expands to
         * INSERT INTO CurrentUserTab (UserId) VALUES (0); _id is left out, so AUTOINCREMENT
         * assigns it.
         */
        private static final String INIT_TABLE_STMT = "INSERT INTO "
            + TABLE_NAME + " (" + USER_ID + ")" + " VALUES (" + USER_ID_NONE
            + ")";
    }

    /**
     * User info table
     */
    public static final class UserInfoTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * Holds one row per user: the UNIQUE ON CONFLICT REPLACE on UserId means that inserting a
         * row for a UserId already present deletes the old row first. REPLACE removes the whole
         * row, so an insert that carries only some columns leaves the rest NULL and gives the row
         * a new, larger _id. Changing single fields while keeping the others needs an UPDATE, not
         * an insert.
         */
        public static final String TABLE_NAME = "UserInfoTab";
        
        /**
         * Each constant is both the Java name and the exact SQL column name. SQLite compares these
         * names case-insensitively, but String.equals in Java does not.
         */
        public static final String USER_NAME = "User_Name";
        public static final String USER_PASSWORD = "User_Password";
        public static final String USER_DISPLAY_NAME = "User_Display_Name";
        public static final String USER_HEAD_IMAGE = "User_Head_Image";
        public static final String USER_AGENT_STATUS = "User_Agent_Status";
        public static final String USER_LOGIN_TIME = "User_Login_Time";
        public static final String REFRESH_TOKEN = "Refresh_Token";
        public static final String ACCESS_TOKEN = "Access_Token";
        public static final String LAST_CALL_SUCCESS_NUMBER = "Last_Call_Success_Number";
        public static final String LAST_LOGIN_TIME = "Last_Login_Time";
        public static final String LAST_CONTACTS_UPDATE_TIME = "Last_Contacts_Update_Time";
        public static final String IMS_SHARE_PERMISSION = "IMS_Share_Permission";
        public static final String DND_STATUS = "DND_Status";
        public static final String IMS_CFWD_OFFLINE = "IMS_CFWD_Offline";

        public static final String LOGIN_UUID = "Login_UUID";

        public static final String EXT_NUMBER = "Ext_Number";
        public static final String EASIIO_PHONE = "Easiio_Phone";
        public static final String PHONE = "Phone";
        public static final String MOBILE = "Mobile";
        public static final String COMPANY_INFO = "Company_Info";

        public static final String CONTACT_ID = "Contact_ID";
        public static final String PSTN_AUTH = "Pstn_Auth";
        public static final String CALL_CENTER_AUTH = "Call_Center_Auth";
        public static final String FAX_AUTH = "Fax_Auth";
        public static final String EASIIO_PSTN_AUTH = "Easiio_Pstn_Auth";
        public static final String CONFERENCE_AUTH = "Conference_Auth";
        public static final String DEV_BIND = "Dev_Bind";
        public static final String SVP3300_BIND = "SVP3300_Bind";
               
        public static final String SPLASH_SCREEN_BG = "Splash_Screen_Bg";
        public static final String ORG_ID = "Org_Id";
        public static final String COMPANY_TYPE = "Company_Type";
        public static final String REGISTER_FLAG = "Register_Flag";
        public static final String MANAGER_LEVEL = "Manager_Level";
        public static final String FREE_ORG_FLAG = "Free_Org_Flag";
        
        
        /**
         * A generic 0/1 pair. NO_PERMISSION/HAS_PERMISSION and FORWARD_OFFLINE_CLOSE/OPEN below
         * use the same two numbers.
         */
        public static final int CLOSE = 0;
        public static final int OPEN = 1;

        
        /**
         * DND_APP_DEV_OPEN equals DND_APP_OPEN | DND_DEV_OPEN (1 | 2 = 3), so the four codes can
         * also be read as two independent bits; DND_CLOSE is the value with neither bit set.
         */
        public static final int DND_CLOSE = 0;
        public static final int DND_APP_OPEN = 1;
        public static final int DND_DEV_OPEN = 2;
        public static final int DND_APP_DEV_OPEN = 3;
        
        public static final int IS_FREE_ORG = 1;
        
        /**
         * Contiguous codes from 0 to 4, so the range COMPANY_TYPE_UNKNOWN to COMPANY_TYPE_FREE
         * covers every defined value.
         */
        public static final int COMPANY_TYPE_UNKNOWN = 0;
        public static final int COMPANY_TYPE_COMPANY = 1;
        public static final int COMPANY_TYPE_HOME = 2;
        public static final int COMPANY_TYPE_OPERATOR = 3;
        public static final int COMPANY_TYPE_FREE = 4;
        
        /**
         * A third value, DISABLE = 2, sits beside the closed/open pair, so a test written as value
         * != 0 treats a disabled setting as open.
         */
        public static final int FORWARD_OFFLINE_CLOSE = 0;
        public static final int FORWARD_OFFLINE_OPEN = 1;
        public static final int FORWARD_OFFLINE_DISABLE = 2;
		
        /**
         * OFFLINE and ONLINE are 0 and 1, and NETWORK_OFF extends the same sequence with 2. A
         * check that compares only against USER_AGENT_STATUS_ONLINE therefore counts 2 as not
         * online.
         */
        public static final int USER_AGENT_STATUS_OFFLINE = 0;
        public static final int USER_AGENT_STATUS_ONLINE = 1;
        
        public static final int USER_AGENT_STATUS_NETWORK_OFF = 2;
        
        
        /**
         * Five codes from 0 to 4 in one sequence, with NORMAL as 0.
         */
        public static final int MANAGER_LEVEL_NORMAL = 0;
        public static final int MANAGER_LEVEL_ADMIN = 1;
        public static final int MANAGER_LEVEL_REGULAR = 2;
        public static final int MANAGER_LEVEL_GUEST = 3;  
        public static final int MANAGER_LEVEL_ROOM = 4;
        
        public static final int NO_PERMISSION = 0;
        public static final int HAS_PERMISSION = 1;

        private static final UserInfoTable sInstance = new UserInfoTable();

        public static UserInfoTable getInstance() {
            return sInstance;
        }

        private UserInfoTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * USER_ID is the only constrained column. All the others are nullable INTEGER or TEXT, so
         * a row written through REPLACE starts with NULL in every column the insert left out.
         * LAST_CONTACTS_UPDATE_TIME is TEXT while the other time columns are INTEGER, so its
         * values compare as strings. The columns are listed in a different order than the
         * constants above, which does no harm because every access goes by name.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
                + USER_NAME + " TEXT,"
                + USER_PASSWORD + " TEXT,"
                + USER_DISPLAY_NAME + " TEXT,"
                + USER_HEAD_IMAGE + " TEXT,"
                + USER_AGENT_STATUS + " INTEGER,"
                + USER_LOGIN_TIME + " INTEGER,"
                + REFRESH_TOKEN + " TEXT,"
                + ACCESS_TOKEN + " TEXT,"
                + LAST_CALL_SUCCESS_NUMBER + " TEXT,"
                + LAST_LOGIN_TIME + " INTEGER,"
                + LOGIN_UUID + " TEXT,"
                + EXT_NUMBER + " TEXT,"
                + EASIIO_PHONE + " TEXT,"
                + PHONE + " TEXT,"
                + MOBILE + " TEXT,"
                + COMPANY_INFO + " TEXT,"
                + CONTACT_ID + " INTEGER,"
                + LAST_CONTACTS_UPDATE_TIME + " TEXT,"
                + PSTN_AUTH + " INTEGER,"
                + CALL_CENTER_AUTH + " INTEGER,"
                + CONFERENCE_AUTH + " INTEGER,"
                + FAX_AUTH + " INTEGER,"
                + EASIIO_PSTN_AUTH + " INTEGER,"
                + SPLASH_SCREEN_BG + " TEXT,"
                + ORG_ID + " INTEGER,"
                + REGISTER_FLAG + " INTEGER,"
                + MANAGER_LEVEL + " INTEGER,"
                + FREE_ORG_FLAG + " INTEGER,"
                + COMPANY_TYPE + " INTEGER,"
                + IMS_SHARE_PERMISSION + " INTEGER,"
                + IMS_CFWD_OFFLINE + " INTEGER,"
                + DND_STATUS + " INTEGER,"
                + DEV_BIND + " INTEGER,"
                + SVP3300_BIND + " INTEGER"
                + ");";

        /**
         * Only creates the table and, unlike CurrentUserTable, writes no seed row, so the table
         * stays empty until a user is inserted. Because the statement uses IF NOT EXISTS, a table
         * that already exists is left as it is, so columns added to CREATE_TABLE_STMT do not
         * appear in an existing table through this call; the same holds for every table here.
         */
        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }
    }

    /**
     * SIP info summary table
     */
    public static final class SipInfoTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * Also keyed one row per UserId through UNIQUE ON CONFLICT REPLACE, with the same
         * whole-row replacement on a repeated insert as UserInfoTable.
         */
        public static final String TABLE_NAME = "SipInfoTab";
        
        public static final String SIP_PASSWORD = "SIP_Password";
        public static final String SIP_PHONE = "SIP_Phone";
        public static final String SIP_REALM = "SIP_Realm";
        public static final String SIP_AUTHID = "SIP_Authid";
        public static final String SIP_USER_NAME = "SIP_User_Name";

        /**
         * Three parallel host/transport/port triples numbered 1 to 3. Each value is its own
         * column, so a fourth triple needs new constants plus matching lines in CREATE_TABLE_STMT.
         */
        public static final String SIP_PROXIES_HOST1 = "SIP_Proxies_Host1";
        public static final String SIP_PROXIES_TRANSPORT1 = "SIP_Proxies_Transport1";
        public static final String SIP_PROXIES_PORT1 = "SIP_Proxies_Port1";

        public static final String SIP_PROXIES_HOST2 = "SIP_Proxies_Host2";
        public static final String SIP_PROXIES_TRANSPORT2 = "SIP_Proxies_Transport2";
        public static final String SIP_PROXIES_PORT2 = "SIP_Proxies_Port2";

        public static final String SIP_PROXIES_HOST3 = "SIP_Proxies_Host3";
        public static final String SIP_PROXIES_TRANSPORT3 = "SIP_Proxies_Transport3";
        public static final String SIP_PROXIES_PORT3 = "SIP_Proxies_Port3";

        private static final SipInfoTable sInstance = new SipInfoTable();

        public static SipInfoTable getInstance() {
            return sInstance;
        }

        private SipInfoTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * Every SIP column, ports included, is TEXT. A port saved as 5060 comes back as the string
         * "5060" and has to be parsed before numeric use, and in SQL "10000" sorts before "5060"
         * because the comparison is character by character.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
                + SIP_PASSWORD + " TEXT,"
                + SIP_PHONE + " TEXT,"
                + SIP_REALM + " TEXT,"
                + SIP_AUTHID + " TEXT,"
                + SIP_USER_NAME + " TEXT,"
                + SIP_PROXIES_HOST1 + " TEXT,"
                + SIP_PROXIES_TRANSPORT1 + " TEXT,"
                + SIP_PROXIES_PORT1 + " TEXT,"
                + SIP_PROXIES_HOST2 + " TEXT,"
                + SIP_PROXIES_TRANSPORT2 + " TEXT,"
                + SIP_PROXIES_PORT2 + " TEXT,"
                + SIP_PROXIES_HOST3 + " TEXT,"
                + SIP_PROXIES_TRANSPORT3 + " TEXT,"
                + SIP_PROXIES_PORT3 + " TEXT"
                + ");";

        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }

    }
    
    /**
     * chat message table
     */
    public static final class MessagesTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * UserId carries no UNIQUE constraint, so any number of rows can exist per user, and each
         * row is identified only by its _id.
         */
        public static final String TABLE_NAME = "MessagesTab";
        
    	/**
    	 * These column names are identical to the matching ones in MessagesSummaryTable, so the
    	 * same strings address both tables.
    	 */
    	public final static String OPPOSITE_USER_ID = "Opposite_User_ID";
    	public final static String OPPOSITE_UUID = "Opposite_UUID";
    	public final static String OPPOSITE_AVATAR = "Opposite_Avatar";
    	public final static String OPPOSITE_NAME = "Opposite_Name";
    	public final static String LOCAL_MESSAGE_ID = "Local_Message_Id";  
    	public final static String MESSAGE_TYPE = "Message_Type"; 
    	public final static String HAS_READ = "Has_Read";  
    	public final static String MESSAGE_STATE = "Message_State"; 
    	public final static String CREATE_TIME = "Create_Time"; 
    	public final static String MESSAGE_CONTENT = "Message_Content"; 
    	public final static String ATTACHMENT_NAME = "Attachment_Name"; 
    	public final static String ATTACHMENT_SIZE = "Attachment_Size";  
    	
    	public final static String SIP_RESULT_CODE = "Sip_Result_Code";  
    	public final static String SIP_RESULT_TEXT = "Sip_Result_Text";
    	
    	public final static String UNREAD_AMOUNT = "Unread_Amount";  
        
        public final static String PUSH_TYPE = "Push_Type";  
        
        public final static String PUSH_URL="Push_Url";
        
        public final static String PUSH_TITLE="Push_Title";
              
   	    /**
   	     * Codes run from 0 to 5 in this table. ConferenceChatsTable uses different numbers for
   	     * similar names (its STATE_SENT is 3 where this one is 2, and its STATE_FAILED is 2), so
   	     * state values cannot be copied from one table to the other as they are.
   	     */
   	    public final static int STATE_DRAFT	= 0;    // message draft
   	    public final static int STATE_INIT = 1;      // init state
   	    public final static int STATE_SENT = 2;     // message sent
   	    public final static int STATE_RECEIVED = 3;  // message received.
   	    public final static int STATE_ERROR = 4;    // send message error. 
   	    public final static int STATE_ERROR_UPLOAD = 5;
          
        
   	    /**
   	     * READ = 1 and UNREAD = 0, the same pair that ConferenceChatsTable and VoiceMailTable
   	     * define.
   	     */
   	    public final static int READ = 1;
   	    public final static int UNREAD = 0;

   	    public final static int NO_CONTACT = 0;
   	    public final static int HAS_CONTACT = 1;
   	    
   	    public final static int NOT_PERSONAL_CONTACT = 0;
   	    public final static int IS_PERSONAL_CONTACT = 1;
   	    
        /**
         * Same eager-singleton pattern as CurrentUserTable.sInstance.
         */
        private static final MessagesTable sInstance = new MessagesTable();

        public static MessagesTable getInstance() {
            return sInstance;
        }

        private MessagesTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * CREATE_TIME and ATTACHMENT_SIZE are INTEGER, so sorting and comparing them in SQL is
         * numeric. The trailing spaces after the commas are ignored by SQLite.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER, "         
                + OPPOSITE_USER_ID + " TEXT, "         
                + OPPOSITE_UUID + " TEXT, "
                + OPPOSITE_AVATAR + " TEXT, "
                + OPPOSITE_NAME + " TEXT, "
                + LOCAL_MESSAGE_ID + " INTEGER, "
                + MESSAGE_TYPE + " INTEGER, "
                + HAS_READ + " INTEGER, "
                + MESSAGE_STATE + " INTEGER, "
                + CREATE_TIME + " INTEGER, "
                + MESSAGE_CONTENT + " TEXT, "
                + ATTACHMENT_NAME + " TEXT, "
                + ATTACHMENT_SIZE + " INTEGER,"
                + SIP_RESULT_CODE + " INTEGER, "
                + SIP_RESULT_TEXT + " TEXT, "
                + PUSH_TYPE + " INTEGER, "
                + PUSH_URL + " TEXT, "
                + PUSH_TITLE + " TEXT "
                + ");";

        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }

    }


    /**
     * call history table
     */

    public static final class HistoryTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * UserId has no UNIQUE constraint, so each insert adds a row, and USER_ID keeps the rows
         * of different users apart within one table.
         */
        public static final String TABLE_NAME = "HistoryTab";
        public static final String HISTORY_TYPE = "History_Type";
        public static final String CREATE_TIME = "Create_Time";
        public static final String START_TIME = "Start_Time";
        public static final String END_TIME = "End_Time";
        public static final String PARTNER_CONTACT = "Partner_Contact";
        public static final String PARTNER_NAME= "Partner_Name";
        public static final String PARTNER_HEAD= "Partner_Head";
        
        public static final String CALL_ID= "Call_ID";
        
        public static final String BIND_HAS_CONTACT = "Bind_Has_Contact";
        public static final String BIND_IS_PERSONAL_CONTACT = "Bind_Is_Personal_Contact";
        
        
        public static final String BIND_PHONE_ID = "Bind_Phone_ID";
        public static final String BIND_CONTACT_ID = "Bind_Contact_ID";
        public static final String BIND_PHOTO_ID = "Bind_Photo_ID";
        public static final String BIND_PHONE_TYPE = "Bind_Phone_Type";
        
        public static final String IS_COMPANY_CONTACT = "Is_Company_Contact";
       
        
        public static final String TRAFFIC_STATISTICS = "Traffic_Statistics";
        
        public static final String MISSED_REASON = "Missed_Reason";
        
        
        
        /**
         * The codes are grouped in tens: 0 to 3 for plain calls, 10 to 13 for local numbers, 20 to
         * 23 for video. Within each group the units digit follows the same pattern: 0 in, 1
         * missed, 2 cancel, 3 out. For example TYPE_IN_VIDEO_MISSED = 21 gives 21 / 10 = 2 (the
         * video group) and 21 % 10 = 1, the same offset as TYPE_IN_CALL_MISSED.
         */
        public final static int TYPE_IN_CALL 	= 	0;    // in calls
        public final static int TYPE_IN_CALL_MISSED = 1;    // in calls missed
        public final static int TYPE_IN_CALL_CANCEL = 2;    // in call cancel
        
        public final static int TYPE_OUT_CALL  	= 	3;    // out calls
        
        public final static int TYPE_IN_LOCAL_CALL = 10;    // inbound local numbers
   	    public final static int TYPE_IN_LOCAL_CALL_MISSED = 11;    // inbound local numbers missed
        public final static int TYPE_IN_LOCAL_CALL_CANCEL = 12;    // inbound local calls cancel
          
        public final static int TYPE_OUT_LOCAL_CALL  = 13;    // out local numbers 
        
        
   	    public final static int TYPE_IN_VIDEO 	= 	20;    // in video calls
   	    public final static int TYPE_IN_VIDEO_MISSED = 21;    // in video calls missed
        public final static int TYPE_IN_VIDEO_CANCEL = 22;    // in video call cancel
   	    public final static int TYPE_OUT_VIDEO  	= 	23;    // out video calls
   	    

   	    /**
   	     * Codes from 0 to 2, with TIMEOUT as 0.
   	     */
   	    public final static int MISSED_REASON_TIMEOUT = 0;
   	    
   	    public final static int MISSED_REASON_DND = 1;
   	    public final static int MISSED_REASON_BLACKLIST = 2;   	    
   	    

   	    /**
   	     * The same numbers as MessagesTable's NO_CONTACT/HAS_CONTACT and
   	     * NOT_PERSONAL_CONTACT/IS_PERSONAL_CONTACT pairs.
   	     */
   	    public final static int NO_CONTACT = 0;
   	    public final static int HAS_CONTACT = 1;
   	    
   	    public final static int NOT_PERSONAL_CONTACT = 0;
   	    public final static int IS_PERSONAL_CONTACT = 1;
        
        /**
         * Company contact is 1 and not a company contact is 0. VoiceMailTable uses the reverse
         * mapping, with 0 for a company user.
         */
        public final static int THIS_IS_COMPANY_CONTACT = 1;
   	    public final static int THIS_IS_NOT_COMPANY_CONTACT = 0;
   	    
        
        private static final HistoryTable sInstance = new HistoryTable();

        public static HistoryTable getInstance() {
            return sInstance;
        }

        private HistoryTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * Create, start and end times are INTEGER, so ordering and arithmetic such as End_Time -
         * Start_Time are numeric in SQL. BIND_PHONE_TYPE is TEXT although the other BIND_ columns
         * are INTEGER.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER,"
                + HISTORY_TYPE + " INTEGER,"
                + CREATE_TIME + " INTEGER,"
                + START_TIME + " INTEGER,"
                + END_TIME + " INTEGER,"
                + PARTNER_CONTACT + " TEXT,"
                + PARTNER_NAME + " TEXT,"
                + PARTNER_HEAD + " TEXT,"
                + CALL_ID + " TEXT,"
                + BIND_HAS_CONTACT + " INTEGER,"
                + BIND_IS_PERSONAL_CONTACT + " INTEGER,"
                + BIND_PHONE_ID + " INTEGER,"
                + BIND_CONTACT_ID + " INTEGER,"
                + BIND_PHOTO_ID + " INTEGER,"
                + BIND_PHONE_TYPE + " TEXT,"
                + IS_COMPANY_CONTACT + " INTEGER,"
                + TRAFFIC_STATISTICS + " INTEGER,"
                + MISSED_REASON + " INTEGER"
                
                + ");";

        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }

    }
    
   /**
   * voip settings table
   */
    
  public static final class VoIPSettingsTable extends EasiioDbTable implements    
          BaseColumns, EasiioColumns {    
      /**
       * Holds one settings row per user through UNIQUE ON CONFLICT REPLACE on UserId. Saving with
       * an insert replaces the entire row, so any setting column missing from that insert becomes
       * NULL.
       */
      public static final String TABLE_NAME = "VoIPSettingsTab";
      
      
      
      public final static String VOIP_CALLS_STATE = "VoIP_Calls_State"; // no : 0,  wifi : 1,  wifi & 3G/4G : 2
      public final static String USE_NATIVE_CALL = "Use_Native_Call";
      public final static String OPUS_IN_WIFI = "Opus_In_Wifi";
      public final static String OPUS_IN_3G_4G = "Opus_In_3G_4G";
      public final static String AUDIO_MODE = "Audio_Mode"; //0 in-communication, 1 in-call, 2 normal
      public final static String ECHO_TYPE = "Echo_Type";
      public final static String PREFER_OPUS = "Prefer_Opus"; //0 no, 1: open opus codec
      public final static String VIDEO_RESOLUTION = "Video_Resolution"; 
      public final static String VIDEO_FPS = "Video_Fps"; 
      
      /**
       * A generic off/on pair, 0 and 1. NATIVE_CALL_*, PREFER_OPUS_* and the first two
       * VOIP_CALLS_* values use the same numbers.
       */
      public final static int STATE_CLOSE = 0;
      public final static int STATE_OPEN = 1;

      
      /**
       * The numbers match the comment on VOIP_CALLS_STATE: 0, 1 and 2 in that order.
       */
      public final static int VOIP_CALLS_CLOSE = 0;
      public final static int VOIP_CALLS_OVER_WIFI = 1;
      public final static int VOIP_CALLS_OVER_3G_4G_OR_WIFI = 2;
      
      public final static int NATIVE_CALL_CLOSE = 0;
      public final static int NATIVE_CALL_OPEN = 1;
      
      /**
       * These are codes belonging to this table. Their numbers differ from
       * android.media.AudioManager's MODE_ constants (for example AudioManager.MODE_NORMAL is 0,
       * here it is 2), so the two sets are not interchangeable.
       */
      public final static int AUDIO_MODE_IN_COMMUCATION  = 0;
      public final static int AUDIO_MODE_IN_CALL = 1;
      public final static int AUDIO_MODE_NORMAL = 2;
      
   
      public final static int PREFER_OPUS_CLOSE  = 0;
      public final static int PREFER_OPUS_OPEN = 1;
      
      private static final VoIPSettingsTable sInstance = new VoIPSettingsTable();

      public static VoIPSettingsTable getInstance() {
          return sInstance;
      }

      private VoIPSettingsTable() {
      }

      @Override
      String getName() {
          return TABLE_NAME;
      }

      /**
       * ECHO_TYPE, VIDEO_RESOLUTION and VIDEO_FPS are INTEGER columns, and this class defines no
       * named codes for them.
       */
      private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
              + TABLE_NAME + " ("
              + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + USER_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
              + VOIP_CALLS_STATE + " INTEGER,"
              + USE_NATIVE_CALL + " INTEGER,"
              + OPUS_IN_WIFI + " INTEGER,"
              + OPUS_IN_3G_4G + " INTEGER,"
              + AUDIO_MODE + " INTEGER,"
              + ECHO_TYPE + " INTEGER,"
              + PREFER_OPUS + " INTEGER,"
              + VIDEO_RESOLUTION + " INTEGER,"
              + VIDEO_FPS + " INTEGER"
              + ");";

      @Override
      void onCreate(SQLiteDatabase db) {
          db.execSQL(CREATE_TABLE_STMT);
      }

  }  

  
    /**
     * message summary table
     */
    public static final class MessagesSummaryTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * UserId has no UNIQUE constraint here, so the schema does not make summary rows unique
         * per user or per opposite party.
         */
        public static final String TABLE_NAME = "MessagesSummaryTab";
        
    	public final static String OPPOSITE_USER_ID = "Opposite_User_ID";
    	public final static String OPPOSITE_UUID = "Opposite_UUID";
    	public final static String OPPOSITE_AVATAR = "Opposite_Avatar";
    	public final static String OPPOSITE_NAME = "Opposite_Name";
    	public final static String LOCAL_MESSAGE_ID = "Local_Message_Id";  
    	public final static String MESSAGE_TYPE = "Message_Type"; 
    	public final static String HAS_READ = "Has_Read";  
    	public final static String MESSAGE_STATE = "Message_State"; 
    	public final static String CREATE_TIME = "Create_Time"; 
    	public final static String MESSAGE_CONTENT = "Message_Content"; 
    	public final static String ATTACHMENT_NAME = "Attachment_Name"; 
    	public final static String ATTACHMENT_SIZE = "Attachment_Size";    	   
        
        public final static String SIP_RESULT_CODE = "Sip_Result_Code";  
    	public final static String SIP_RESULT_TEXT = "Sip_Result_Text";
    	
    	/**
    	 * The BIND_ columns use the same names as HistoryTable's, so one set of strings addresses
    	 * both tables.
    	 */
    	public final static String BIND_HAS_CONTACT = "Bind_Has_Contact";
        public final static String BIND_IS_PERSONAL_CONTACT = "Bind_Is_Personal_Contact";
        public final static String BIND_PHONE_ID = "Bind_Phone_ID";
        public final static String BIND_CONTACT_ID = "Bind_Contact_ID";
        public final static String BIND_PHOTO_ID = "Bind_Photo_ID";
        public final static String BIND_PHONE_TYPE = "Bind_Phone_Type";
    	
    	public final static String BIZCARD_IMAGE = "Bizcard_Image";
        
    	public final static String VOIP_CALL_TYPE = "Voip_Call_Type";
    	
        public final static String PUSH_TYPE = "Push_Type";
        
        public final static String PUSH_URL="Push_Url";
        
        public final static String PUSH_TITLE="Push_Title";
        
        public final static String IS_COMPANY_CONTACT = "Is_Company_Contact";
        
        public final static String MISSED_REASON = "Missed_Reason";
        
        /**
         * The same 1/0 company-contact values as HistoryTable.
         */
        public final static int THIS_IS_COMPANY_CONTACT = 1;
   	    public final static int THIS_IS_NOT_COMPANY_CONTACT = 0;
        
        private static final MessagesSummaryTable sInstance = new MessagesSummaryTable();

        public static MessagesSummaryTable getInstance() {
            return sInstance;
        }

        private MessagesSummaryTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }

        /**
         * Contains every MessagesTable column under the same name and type, plus the BIND_ block,
         * BIZCARD_IMAGE, VOIP_CALL_TYPE, IS_COMPANY_CONTACT and MISSED_REASON. A column added to
         * MessagesTable is not mirrored here unless it is added to this statement as well.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER, "         
                + OPPOSITE_USER_ID + " TEXT, "         
                + OPPOSITE_UUID + " TEXT, "
                + OPPOSITE_AVATAR + " TEXT, "
                + OPPOSITE_NAME + " TEXT, "
                + LOCAL_MESSAGE_ID + " INTEGER, "
                + MESSAGE_TYPE + " INTEGER, "
                + HAS_READ + " INTEGER, "
                + MESSAGE_STATE + " INTEGER, "
                + CREATE_TIME + " INTEGER, "
                + MESSAGE_CONTENT + " TEXT, "
                + ATTACHMENT_NAME + " TEXT, "
                + ATTACHMENT_SIZE + " INTEGER, "
                
                + SIP_RESULT_CODE + " INTEGER,"
                + SIP_RESULT_TEXT + " TEXT,"
                
                + BIND_HAS_CONTACT + " INTEGER, "
                + BIND_IS_PERSONAL_CONTACT + " INTEGER, "
                + BIND_PHONE_ID + " INTEGER, "
                + BIND_CONTACT_ID + " INTEGER, "
                + BIND_PHOTO_ID + " INTEGER, "
                + BIND_PHONE_TYPE+ " TEXT, "
                
                + BIZCARD_IMAGE + " TEXT, "
                
                + VOIP_CALL_TYPE + " INTEGER, "
                
                + PUSH_TYPE + " INTEGER, "
                
                + PUSH_URL + " TEXT, "
                + PUSH_TITLE + " TEXT, "
                
                + IS_COMPANY_CONTACT + " INTEGER, "
                
                + MISSED_REASON + " INTEGER "
                
                + ");";

        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }

    }
    
    /**
     * message draft table
     * 
     */ 
    public static final class MessagesDraftTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
         /**
          * No UNIQUE constraint, so several draft rows for the same user and opposite party can
          * exist at once unless the writer updates or deletes the earlier one.
          */
         public static final String TABLE_NAME = "MessagesDraftTab";
         
     	 public final static String MESSAGE_TYPE = "Message_Type";
     	 /**
     	  * The value is "Opposite_User_Id" with a lowercase d, unlike "Opposite_User_ID" in
     	  * MessagesTable. SQLite treats both spellings as the same column name, but Java code that
     	  * compares names with String.equals sees two different strings.
     	  */
     	 public final static String OPPOSITE_USER_ID = "Opposite_User_Id";
     	 public final static String MESSAGE_CONTENT = "Message_Content"; 
     	 public final static String ATTACHMENT_NAME = "Attachment_Name"; 
     	   
         private static final MessagesDraftTable sInstance = new MessagesDraftTable();

         public static MessagesDraftTable getInstance() {
             return sInstance;
         }

         private MessagesDraftTable() {
         }

         @Override
         String getName() {
             return TABLE_NAME;
         }

         /**
          * Only five data columns, with no state, time or read flag, so _id is the only ordering
          * value a draft carries.
          */
         private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                 + TABLE_NAME + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + USER_ID + " INTEGER,"
                 + MESSAGE_TYPE + " INTEGER,"
                 + OPPOSITE_USER_ID + " TEXT, "         
                 + MESSAGE_CONTENT + " TEXT, "
                 + ATTACHMENT_NAME + " TEXT "
                 + ");";

         @Override
         void onCreate(SQLiteDatabase db) {
             db.execSQL(CREATE_TABLE_STMT);
         }

    }
    
    /**
     * Company Peers table
     */
    public static final class CompanyUserTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * Rows of all three TYPE_ kinds share one column set. There is no foreign key and no
         * UNIQUE constraint, so SQLite does not check the integer id columns against other rows.
         */
        public static final String TABLE_NAME = "CompanyUserTab";
        
        public static final String COMPANY_CONTACT_TYPE = "Company_Contact_Type";
        
        public static final String COMPANY_CONTACT_ID = "Company_Contact_ID";
        
        public static final String COMPANY_PARENT_ID = "Company_Parent_ID";
        
        public static final String COMPANY_CONTACT_GROUP_ID = "Company_Contact_Group_ID";
        
        public static final String COMPANY_CONTACT_DISPLAY_NAME = "Company_Contact_Display_Name";
        
        public static final String COMPANY_CONTACT_FIRST_NAME = "Company_Contact_First_Name";
        public static final String COMPANY_CONTACT_LAST_NAME = "Company_Contact_Last_Name";
        public static final String COMPANY_CONTACT_USER_ID = "Company_Contact_User_ID";
        public static final String COMPANY_CONTACT_HEAD_IMAGE = "Company_Contact_Head_Image";
        public static final String COMPANY_CONTACT_DEPARTMENT = "Company_Contact_Department";
        public static final String COMPANY_CONTACT_TITLE = "Company_Contact_Title";
        /**
         * The SQL column is "Company_Group_Description" even though the constant is
         * COMPANY_CONTACT_DESCRIPTION; SQL must use the string value, which is what the constant
         * supplies.
         */
        public static final String COMPANY_CONTACT_DESCRIPTION = "Company_Group_Description";
        
        public static final String COMPANY_GROUP_EXT = "Company_Group_Ext";
        public static final String COMPANY_GROUP_PHONE = "Company_Group_Phone";
        
        /**
         * TEXT, so ORDER BY on it uses SQLite's default BINARY collation, which compares bytes and
         * puts every uppercase ASCII letter before every lowercase one.
         */
        public static final String COMPANY_CONTACT_SORT_KEY = "Company_Contact_Sort_Key";
        
        public static final String COMPANY_EXT_NUMBER = "Company_Ext_Number";
        
        public static final String COMPANY_DEV_STATUS = "Company_Dev_Status";
        public static final String COMPANY_DEV_NAME = "Company_Dev_Name";
        /**
         * The constant COMPANY_GROUP_ADMING_ID maps to the SQL column "Company_Group_Admin_ID".
         */
        public static final String COMPANY_GROUP_ADMING_ID = "Company_Group_Admin_ID";
        
        public static final String COMPANY_CONTACT_WEIGHT = "Company_Contact_Weight";
        public static final String COMPANY_MANAGER_LEVEL = "Company_Manager_Level";
         
       
        /**
         * Codes 0 to 2. CompanyGroupUserTable repeats TYPE_USER and TYPE_GROUP with the same
         * values but has no TYPE_DEVICE.
         */
        public static final int TYPE_USER = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_DEVICE = 2;
        
        
        private static final CompanyUserTable sInstance = new CompanyUserTable();

        public static CompanyUserTable getInstance() {
            return sInstance;
        }

        private CompanyUserTable() {
        }

        @Override
        String getName() {
            return TABLE_NAME;
        }
       
        /**
         * COMPANY_CONTACT_USER_ID is TEXT while COMPANY_CONTACT_ID and the group id columns are
         * INTEGER. Under SQLite type affinity, a numeric string such as "42" stored in an INTEGER
         * column becomes the integer 42, while an integer 42 stored in the TEXT column becomes
         * "42", so comparisons against that column have to use strings.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER,"
                + COMPANY_CONTACT_TYPE + " INTEGER,"
                + COMPANY_CONTACT_ID + " INTEGER,"
                + COMPANY_PARENT_ID + " INTEGER,"
                + COMPANY_CONTACT_GROUP_ID + " INTEGER,"
                + COMPANY_CONTACT_DISPLAY_NAME + " TEXT,"          
                + COMPANY_CONTACT_FIRST_NAME + " TEXT,"
                + COMPANY_CONTACT_LAST_NAME + " TEXT,"
                + COMPANY_CONTACT_USER_ID + " TEXT,"
                + COMPANY_CONTACT_HEAD_IMAGE + " TEXT,"
                + COMPANY_CONTACT_DEPARTMENT + " TEXT,"
                + COMPANY_CONTACT_TITLE + " TEXT,"
                + COMPANY_CONTACT_DESCRIPTION + " TEXT,"
                + COMPANY_GROUP_EXT + " TEXT,"
                + COMPANY_GROUP_PHONE + " TEXT,"
                + COMPANY_CONTACT_SORT_KEY + " TEXT,"
                + COMPANY_EXT_NUMBER + " TEXT,"
                + COMPANY_DEV_STATUS + " INTEGER,"
                + COMPANY_DEV_NAME + " TEXT,"
                + COMPANY_GROUP_ADMING_ID + " INTEGER,"
                + COMPANY_CONTACT_WEIGHT + " INTEGER,"
                + COMPANY_MANAGER_LEVEL + " INTEGER"
                + ");";

        @Override
        void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_STMT);
        }

    }
     
    /**
     * Company Group Peers table
     */
    
    public static final class CompanyGroupUserTable extends EasiioDbTable implements
    BaseColumns, EasiioColumns {
    /**
     * The value has no "Tab" suffix, unlike the other tables, but it is still both the SQL table
     * name and the key under which this table is registered.
     */
    public static final String TABLE_NAME = "CompanyGroupUser";
     
    /**
     * Each row pairs one COMPANY_CONTACT_ID with one COMPANY_GROUP_ID for a UserId. With no UNIQUE
     * constraint, inserting the same pair twice stores two rows.
     */
    public static final String COMPANY_CONTACT_ID = "Company_Contact_ID";
    
    public static final String COMPANY_GROUP_ID = "Company_Group_ID";
    
    public static final int TYPE_USER = 0;
    public static final int TYPE_GROUP = 1;
     
        
    private static final CompanyGroupUserTable sInstance = new CompanyGroupUserTable();

    public static CompanyGroupUserTable getInstance() {
        return sInstance;
    }
    
    private CompanyGroupUserTable() {
    }
    
    @Override
    String getName() {
        return TABLE_NAME;
    }
    
    private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
        + TABLE_NAME + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + USER_ID + " INTEGER,"
        + COMPANY_CONTACT_ID + " INTEGER,"
        + COMPANY_GROUP_ID + " INTEGER"
        + ");";
    
    @Override
    void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_STMT);
    }
    
}
     
    /**
    * Company Peer info table
    */
     public static final class CompanyUserInfoTable extends EasiioDbTable implements
            BaseColumns, EasiioColumns {
        /**
         * CONTACT_ID is not unique, so one contact id can appear in many rows.
         */
        public static final String TABLE_NAME = "CompanyUserInfoTab";
        
        public static final String CONTACT_ID = "Contact_ID";
        public static final String CONTACT_TYPE = "Contact_Type";
        public static final String CONTACT_LABEL = "Contact_Label";
        public static final String CONTACT_TEXT = "Contact_Text";
        /**
         * The three CONTACT_T9 columns are TEXT, so their values keep leading zeros and compare as
         * strings.
         */
        public static final String CONTACT_T9_ALL = "Contact_T9_All";
        public static final String CONTACT_T9_FIRST = "Contact_T9_First";
        public static final String CONTACT_T9 = "Contact_T9";
        public static final String CONTACT_DISPLAY_NAME = "Contact_Display_Name";
        public static final String CONTACT_HEAD_IMAGE = "Contact_Head_Image";
               
        /**
         * Codes 0 to 2, with PHONE as 0.
         */
        public static final int TYPE_PHONE = 0;
        public static final int TYPE_EMAIL = 1;
        public static final int TYPE_URL = 2;
               
        private static final CompanyUserInfoTable sInstance = new CompanyUserInfoTable();

        public static CompanyUserInfoTable getInstance() {
        	return sInstance;
        }

        private CompanyUserInfoTable() {
        }

        @Override
        String getName() {
        	return TABLE_NAME;
        }
       
        /**
         * CONTACT_DISPLAY_NAME and CONTACT_HEAD_IMAGE are stored in each row, so every row for the
         * same CONTACT_ID carries its own copy, and changing a name means updating all of those
         * rows.
         */
        private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USER_ID + " INTEGER,"
                + CONTACT_ID + " INTEGER,"
                + CONTACT_TYPE + " INTEGER,"
                + CONTACT_LABEL + " TEXT,"
                + CONTACT_TEXT + " TEXT,"
                + CONTACT_T9_ALL + " TEXT,"
                + CONTACT_T9_FIRST + " TEXT,"          
                + CONTACT_T9 + " TEXT,"
                + CONTACT_DISPLAY_NAME + " TEXT,"      
                + CONTACT_HEAD_IMAGE + " TEXT"
                + ");";
        
        @Override
        void onCreate(SQLiteDatabase db) {
        	db.execSQL(CREATE_TABLE_STMT);
        }
     }
     
     /**
      * conferences table
      */
      public static final class ConferenceTable extends EasiioDbTable implements
             BaseColumns, EasiioColumns {
         /**
          * No UNIQUE constraint on GROUP_UUID or CONF_ID, so the schema allows repeated rows for
          * the same identifiers.
          */
         public static final String TABLE_NAME = "ConferenceTab";
         
        
     	 public final static String GROUP_UUID = "Group_UUID";
    	 public final static String EASIIO_ID = "Easiio_ID";    
    	 public final static String DIALIN_NUMBER = "Dialin_Number"; 
    	 public final static String HOST_ACCESS = "Host_Access"; 
    	 public final static String GUEST_ACCESS = "Guest_Access"; 
    	 public final static String CONF_NAME = "Conf_Name";
    	 public final static String CONF_ID = "Conf_ID";
    	 /**
    	  * TYPE is stored as TEXT while RECURRING is INTEGER.
    	  */
    	 public final static String TYPE = "Type";
    	 public final static String RECURRING = "Recurring";
    	 public final static String PASSWORD = "Password";
    	 public final static String SERVER_CONF_NAME = "Server_Conf_Name";
    	 public final static String CREATE_TIME = "Create_Time";
    	 public final static String IS_GROUP_CHAT = "Is_Group_Chat";
    	 
    	 /**
    	  * Codes 0 and 1, identical to ConferenceChatsTable's constants of the same names.
    	  */
    	 public final static int NOT_GROUP_CHAT_GROUP_CHAT = 0;
    	 public final static int IS_GROUP_CHAT_GROUP_CHAT = 1;
    	           
         private static final ConferenceTable sInstance = new ConferenceTable();

         public static ConferenceTable getInstance() {
             return sInstance;
         }

         private ConferenceTable() {
         }

         @Override
         String getName() {
             return TABLE_NAME;
         }
        
         /**
          * CREATE_TIME is INTEGER here and sorts numerically, unlike the TEXT CREATE_TIME columns
          * of VoiceMailTable and BlacklistTable.
          */
         private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                 + TABLE_NAME + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + USER_ID + " INTEGER,"
                 + GROUP_UUID + " TEXT,"
                 + EASIIO_ID + " TEXT,"
                 + DIALIN_NUMBER + " TEXT," 
                 + HOST_ACCESS + " TEXT," 
                 + GUEST_ACCESS + " TEXT," 
                 + CONF_NAME + " TEXT," 
                 + CONF_ID + " TEXT," 
                 + TYPE + " TEXT," 
                 + RECURRING + " INTEGER," 
                 + PASSWORD + " TEXT," 
                 + SERVER_CONF_NAME+ " TEXT,"
                 + CREATE_TIME + " INTEGER,"
                 + IS_GROUP_CHAT + " INTEGER"
                 + ");";

         @Override
         void onCreate(SQLiteDatabase db) {
             db.execSQL(CREATE_TABLE_STMT);
         }

    }
     
     /**
      * conference members table
      */
      public static final class ConferenceMemberTable extends EasiioDbTable implements
             BaseColumns, EasiioColumns {
         /**
          * Shares the Group_UUID column name with ConferenceTable, but no foreign key links the
          * two tables, so SQLite neither checks nor cascades values between them.
          */
         public static final String TABLE_NAME = "ConferenceMemberTab";
         
        
         public final static String GROUP_UUID = "Group_UUID";
    	 public final static String EASIIO_ID = "Easiio_ID";    
    	 /**
    	  * The SQL column name is exactly "Diaplay_Name", which differs from the "Display_Name"
    	  * other tables use, so hand-written SQL must go through this constant.
    	  */
    	 public final static String DISPLAY_NAME = "Diaplay_Name"; 
    	 public final static String PHONE_NUMBER = "Phone_Number"; 
    	 public final static String EMAIL = "Email"; 
    	 public final static String STATE = "State"; 
    	 
    	 /**
    	  * Three states 0, 1 and 2, with OFFLINE as 0.
    	  */
    	 public final static int STATE_OFFLINE = 0;
    	 public final static int STATE_TEMPORARY_ONLINE = 1;
    	 public final static int STATE_ONLINE = 2;
        
    	
         private static final ConferenceMemberTable sInstance = new ConferenceMemberTable();

         public static ConferenceMemberTable getInstance() {
             return sInstance;
         }

         private ConferenceMemberTable() {
         }

         @Override
         String getName() {
             return TABLE_NAME;
         }
        
         private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                 + TABLE_NAME + " ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + USER_ID + " INTEGER,"
                 + GROUP_UUID + " TEXT,"
                 + EASIIO_ID + " TEXT,"
                 + DISPLAY_NAME + " TEXT," 
                 + PHONE_NUMBER + " TEXT," 
                 + EMAIL + " TEXT," 
                 + STATE + " INTEGER"                 
                 + ");";

         @Override
         void onCreate(SQLiteDatabase db) {
             db.execSQL(CREATE_TABLE_STMT);
         }

    }
      
      /**
       * conference chats table
       */
        public static final class ConferenceChatsTable extends EasiioDbTable implements
               BaseColumns, EasiioColumns {
           public static final String TABLE_NAME = "ConferenceChatsTab";
           
          
       	   /**
       	    * Despite the constant's name, the SQL column is "Group_ID", not the "Group_UUID" used
       	    * by ConferenceTable and ConferenceMemberTable. A join must therefore name each side
       	    * through its own table's GROUP_UUID constant.
       	    */
       	   public final static String GROUP_UUID = "Group_ID";
      	   public final static String EASIIO_ID = "Easiio_ID";  
      	 
      	   public final static String DISPLAY_NAME = "Display_Name";
           public final static String HEAD_IMAGE = "Head_Image"; 
      	    	 
      	   public final static String CHAT_CONTENT = "Chat_Content"; 
      	   public final static String CHAT_ATTACHMENT = "Chat_Attachment"; 
      	   public final static String CHAT_ATTACHMENT_SIZE = "Chat_Attachment_Size"; 
      	   public final static String CHAT_TYPE = "Chat_Type"; 
      	   public final static String CHAT_STATE = "Chat_State";    
      	   public final static String CHAT_LOCAL_ID = "Chat_Local_ID";
      	 
      	   public final static String UPDATE_TIME = "Update_Time"; 
      	   public final static String HAS_READ = "Has_Read"; 
      	   public final static String IS_GROUP_CHAT = "Is_Group_Chat";
      	   
           public final static int UNREAD = 0;
      	   public final static int READ = 1;
      	 
      	   /**
      	    * Codes 0 to 4: FAILED is 2, SENT 3 and RECEIVED 4. MessagesTable numbers the same
      	    * ideas differently.
      	    */
      	   public final static int STATE_DRAFT	= 0;
      	   public final static int STATE_INIT = 1;  
      	   public final static int STATE_FAILED = 2; 
      	   public final static int STATE_SENT = 3;
      	   public final static int STATE_RECEIVED = 4;
      	   
      	   public final static int NOT_GROUP_CHAT_GROUP_CHAT = 0;
      	   public final static int IS_GROUP_CHAT_GROUP_CHAT = 1; 	   
             
           private static final ConferenceChatsTable sInstance = new ConferenceChatsTable();

           public static ConferenceChatsTable getInstance() {
               return sInstance;
           }

           private ConferenceChatsTable() {
           }

           @Override
           String getName() {
               return TABLE_NAME;
           }
          
           /**
            * UPDATE_TIME is the only time column and is INTEGER, so ordering by it is numeric.
            */
           private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                   + TABLE_NAME + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + USER_ID + " INTEGER,"
                   + GROUP_UUID + " TEXT,"
                   + EASIIO_ID + " TEXT,"
                   + DISPLAY_NAME + " TEXT," 
                   + HEAD_IMAGE + " TEXT," 
                   + CHAT_CONTENT + " TEXT," 
                   + CHAT_ATTACHMENT + " TEXT," 
                   + CHAT_ATTACHMENT_SIZE + " INTEGER," 
                   + CHAT_TYPE + " INTEGER," 
                   + CHAT_STATE + " INTEGER," 
                   + CHAT_LOCAL_ID + " INTEGER,"
                   + UPDATE_TIME + " INTEGER,"
                   + HAS_READ + " INTEGER,"
                   + IS_GROUP_CHAT + " INTEGER"
                   + ");";

           @Override
           void onCreate(SQLiteDatabase db) {
               db.execSQL(CREATE_TABLE_STMT);
           }

      }
        
        /**
         * Codec rows for each user have no UNIQUE constraint, so the same codec can appear twice
         * for one UserId.
         */
        public static final class SipCodecTable extends EasiioDbTable implements
        BaseColumns, EasiioColumns {
    public static final String TABLE_NAME = "SipCodecTab";
    
    public final static String CODEC = "Codec";   
    public final static String PRIORITY = "Priority"; 
    	          
    private static final SipCodecTable sInstance = new SipCodecTable();

    public static SipCodecTable getInstance() {
        return sInstance;
    }

    private SipCodecTable() {
    }

    @Override
    String getName() {
        return TABLE_NAME;
    }
   
    /**
     * PRIORITY is TEXT, so ORDER BY Priority compares strings: "10" sorts before "9" because '1'
     * is less than '9'. Numeric ordering needs CAST(Priority AS INTEGER) or values of equal width.
     */
    private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + USER_ID + " INTEGER,"
            + CODEC + " TEXT,"
            + PRIORITY + " TEXT"
            + ");";

    @Override
    void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_STMT);
    }
    }
        
        /**
    	 * Voice Mail Table
    	 */
    	 
    	public static final class VoiceMailTable extends EasiioDbTable implements BaseColumns, EasiioColumns {
    		/**
    		 * Uniqueness here is on VOICE_ID, not USER_ID. Inserting a row whose Voice_ID already
    		 * exists deletes the old row, whichever UserId it had, and stores the new one with a
    		 * fresh _id. Rows with a NULL Voice_ID never conflict, because SQLite treats NULLs in
    		 * a UNIQUE column as distinct.
    		 */
    		public static final String TABLE_NAME = "VoiceMailTab";
            
            public static final String VOICE_ID = "Voice_ID";
            public static final String VOICE_ORG_ID = "Voice_Org_ID";
            public static final String VOICE_USER_ID = "Voice_User_ID";            
            public static final String CALLER_NUMBER = "Caller_Number";
            public static final String CALLER_NAME = "Caller_Name";
            public static final String CALLER_HEAD = "Caller_Head";
            public static final String CALLED_NUMBER = "Called_Number";
            public static final String VOICE_FILE = "Voice_File";
            public static final String READ_STATE = "Read_State";
            public static final String DURATION = "Duration";
            /**
             * Declared TEXT in CREATE_TABLE_STMT, so its values compare as strings.
             */
            public static final String CREATE_TIME = "Create_Time";
            public static final String PHOTO_ID = "Photo_ID";
            public static final String IS_COMPANY_CONTACT = "Is_Company_Contact";
                  
            /**
             * The same 0 unread / 1 read pair as MessagesTable and ConferenceChatsTable.
             */
            public static final int UNREAD = 0;
       	    public final static int READ = 1;
       	    
       	    
       	    /**
       	     * Here 0 means company user and 1 means not, the reverse of HistoryTable's and
       	     * MessagesSummaryTable's THIS_IS_COMPANY_CONTACT = 1, even though all three tables
       	     * name the column Is_Company_Contact.
       	     */
       	    public final static int THIS_IS_COMPANY_USER = 0;
       	    public final static int THIS_IS_NOT_COMPANY_USER = 1;
       	    
            
    		private static final VoiceMailTable sInstance = new VoiceMailTable();
    		
    		public static VoiceMailTable getInstance() {
    			return sInstance;
    		}
    		
    		private VoiceMailTable() {}
    		
    		@Override
    		String getName() {
    			return TABLE_NAME;
    		}
    		
    		private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
    			+ TABLE_NAME + " ("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ USER_ID + " INTEGER,"
    			+ VOICE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
    			+ VOICE_ORG_ID + " INTEGER,"
    			+ VOICE_USER_ID + " INTEGER,"
    			+ CALLER_NUMBER + " TEXT,"
    			+ CALLER_NAME + " TEXT,"
    			+ CALLER_HEAD + " TEXT,"
    			+ CALLED_NUMBER + " TEXT,"
    			+ VOICE_FILE + " TEXT," 
    			+ READ_STATE + " INTEGER,"
    			+ DURATION + " INTEGER," 
    			+ CREATE_TIME + " TEXT,"
    			+ PHOTO_ID +" INTEGER,"
    			+ IS_COMPANY_CONTACT +" INTEGER"
    			+ ");";
    		
    	    @Override
    		void onCreate(SQLiteDatabase db) {
    			db.execSQL(CREATE_TABLE_STMT);
    		}
    		
    	}
    	
    	/**
    	 * Holds one row per UserId through UNIQUE ON CONFLICT REPLACE. DOMAIN_ID is TEXT here,
    	 * unlike the INTEGER id columns of most other tables.
    	 */
    	public static final class DomainsTable extends EasiioDbTable implements BaseColumns, EasiioColumns {
    		public static final String TABLE_NAME = "DomainsTab";
            
            public static final String DOMAIN_ID = "Domain_ID";
            public static final String DOMAIN_NAME = "Domain_Name";
            public static final String WEB = "Web";            
            public static final String RESTAPI = "Restapi";
            public static final String PHP_RESTAPI = "Php_Restapi";
            public static final String DOWNLOAD = "Download";
            public static final String LOGIN_HAS_SUCCESS = "Login_Has_Success";
                  
            /**
             * SUCCESS is 1 and FAILED is 0. A row inserted without LOGIN_HAS_SUCCESS stores NULL
             * there, which matches neither value in an equality test.
             */
            public static final int LOGIN_SUCCESS = 1;
       	    public final static int LOGIN_FAILED = 0;
       	
            
    		private static final DomainsTable sInstance = new DomainsTable();
    		
    		public static DomainsTable getInstance() {
    			return sInstance;
    		}
    		
    		private DomainsTable() {}
    		
    		@Override
    		String getName() {
    			return TABLE_NAME;
    		}
    		
    		/**
    		 * Web, Restapi, Php_Restapi and Download are plain TEXT columns, and SQLite stores
    		 * whatever string it is given without checking its form.
    		 */
    		private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
    			+ TABLE_NAME + " ("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ USER_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
    			+ DOMAIN_ID + " TEXT,"
    			+ DOMAIN_NAME + " TEXT,"
    			+ WEB + " TEXT,"
    			+ RESTAPI + " TEXT,"
    			+ PHP_RESTAPI + " TEXT," 
    			+ DOWNLOAD + " TEXT,"
    			+ LOGIN_HAS_SUCCESS + " INTEGER"
    			+ ");";
    		
    	    @Override
    		void onCreate(SQLiteDatabase db) {
    			db.execSQL(CREATE_TABLE_STMT);
    		}
    		
    	}
    	
    	/**
 	     * Friend Users table
 	     */
    	
    	public static final class FriendUserTable extends EasiioDbTable implements
                BaseColumns, EasiioColumns {
            public static final String TABLE_NAME = "FriendUserTab";
            
            public static final String FRIEND_TYPE = "Friend_Type";
            public static final String FRIEND_EASIIO_ID = "Friend_Easiio_ID";
            
            public static final String FRIEND_DISPLAY_NAME = "Friend_Display_Name";
            public static final String FRIEND_CONTACT_ID = "Friend_Contact_ID";
            public static final String FRIEND_HEAD_IMAGE = "Friend_Head_Image";
            public static final String FRIEND_ORG_ID = "Friend_Org_ID";
            public static final String FRIEND_ORG_NAME = "Friend_Org_Name";
            public static final String FRIEND_SORT_KEY = "Friend_Sort_Key";  
            public static final String FRIEND_EXT_NUMBER = "Friend_Ext_Number";
            public static final String FRIEND_REQUEST_STATUS = "Friend_Request_Status";
            
            /**
             * Codes 0 to 2, with COMPANY as 0.
             */
            public static final int FRIEND_TYPE_COMPANY = 0;
            public static final int FRIEND_TYPE_EASIIO_FRIEND = 1;
            public static final int FRIEND_TYPE_OTHER = 2;
                            
    		private static final FriendUserTable sInstance = new FriendUserTable();

            public static FriendUserTable getInstance() {
                return sInstance;
            }

            private FriendUserTable() {
            }

            @Override
            String getName() {
                return TABLE_NAME;
            }
           
            /**
             * FRIEND_REQUEST_STATUS is INTEGER with no named codes in this class. FRIEND_ORG_ID is
             * INTEGER while FRIEND_EASIIO_ID is TEXT.
             */
            private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS "
                    + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + USER_ID + " INTEGER,"
                    + FRIEND_TYPE + " INTEGER,"
                    + FRIEND_EASIIO_ID + " TEXT,"
                    + FRIEND_DISPLAY_NAME + " TEXT,"          
                    + FRIEND_CONTACT_ID + " INTEGER,"
                    + FRIEND_HEAD_IMAGE + " TEXT,"
                    + FRIEND_ORG_ID + " INTEGER,"
                    + FRIEND_ORG_NAME + " TEXT,"
                    + FRIEND_SORT_KEY + " TEXT,"                   
                    + FRIEND_EXT_NUMBER + " TEXT,"
                    + FRIEND_REQUEST_STATUS + " INTEGER"
                    + ");";

            @Override
            void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE_STMT);
            }

        }
    	
    	/**
    	 * EasiioFriends table
    	 */
        public static final class EasiioFriendsTable extends EasiioDbTable implements BaseColumns, EasiioColumns {
    		
            /**
             * Uses the same three CONTACT_T9 column names as CompanyUserInfoTable, so the same
             * strings address both tables.
             */
            public static final String TABLE_NAME = "EasiioFriendsTab";
            
            public static final String LOCAL_NUMBER = "Local_Number";
            public static final String EASIIO_ID = "Easiio_ID";
            public static final String DISPLAY_NAME = "Display_Name";
            public static final String CONTACT_T9_ALL = "Contact_T9_All";
            public static final String CONTACT_T9_FIRST = "Contact_T9_First";
            public static final String CONTACT_T9 = "Contact_T9";
            public static final String HEAD_IMAGE = "Head_Image";
            public static final String STATUS = "Status";
            public static final String TYPE = "Type";
            public static final String SORT_KEY = "Sort_Key";
            public static final String PHOTO_ID = "Photo_Id";
            public static final String LOCAL_CONTACT_ID = "Local_Contact_ID";
            
            /**
             * Only TYPE has named codes, 0 and 1; STATUS has none in this class.
             */
            public static final int TYPE_LOCAL = 0;
            public static final int TYPE_ADD = 1;
            
    		private static final EasiioFriendsTable sInstance = new EasiioFriendsTable();
    		
    		public static EasiioFriendsTable getInstance() {
    			return sInstance;
    		}
    		
    		
    		private EasiioFriendsTable() {}
    		
    		@Override
    		String getName() {
    			return TABLE_NAME;
    		}
    		
    		/**
    		 * LOCAL_NUMBER is TEXT, so a number keeps its leading zeros and a leading '+'.
    		 * PHOTO_ID and LOCAL_CONTACT_ID are INTEGER.
    		 */
    		private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
    			+ TABLE_NAME + " ("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ USER_ID + " INTEGER,"
    			+ LOCAL_NUMBER + " TEXT,"
    			+ EASIIO_ID + " TEXT,"
    			+ DISPLAY_NAME + " TEXT,"
    			+ CONTACT_T9_ALL + " TEXT,"
    			+ CONTACT_T9_FIRST + " TEXT,"
    			+ CONTACT_T9 + " TEXT,"
    			+ HEAD_IMAGE + " TEXT,"
    			+ STATUS + " INTEGER,"
    			+ TYPE + " INTEGER,"
    			+ SORT_KEY + " TEXT,"
    			+ PHOTO_ID + " INTEGER,"
    			+ LOCAL_CONTACT_ID + " INTEGER"
    			+ ");";
    		
    	    @Override
    		void onCreate(SQLiteDatabase db) {
    			db.execSQL(CREATE_TABLE_STMT);
    		}
    		
    	}
        
        /**
    	 * BlacklistTable
    	 */
    	public static final class BlacklistTable extends EasiioDbTable implements BaseColumns, EasiioColumns {
    		/**
    		 * No UNIQUE constraint on BLACK_NUMBER, so the same number can be stored twice for one
    		 * user unless the inserting code checks first.
    		 */
    		public static final String TABLE_NAME = "BlacklistTab";
            
            public static final String BLACK_NUMBER = "Black_Number";
            /**
             * TEXT, as in VoiceMailTable, so ordering by it is string ordering.
             */
            public static final String CREATE_TIME = "Create_Time";
            public static final String DISPLAY_NAME = "Display_Name";
          	
            
    		private static final BlacklistTable sInstance = new BlacklistTable();
    		
    		public static BlacklistTable getInstance() {
    			return sInstance;
    		}
    		
    		private BlacklistTable() {}
    		
    		@Override
    		String getName() {
    			return TABLE_NAME;
    		}
    		
    		private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
    			+ TABLE_NAME + " ("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ USER_ID + " INTEGER,"
    			+ BLACK_NUMBER + " TEXT,"
    			+ CREATE_TIME + " TEXT,"
    			+ DISPLAY_NAME + " TEXT"
    			+ ");";
    		
    	    @Override
    		void onCreate(SQLiteDatabase db) {
    			db.execSQL(CREATE_TABLE_STMT);
    		}
    		
    	}
    	
    	/**
    	 * SpeedDialTable
    	 */
    	public static final class SpeedDialTable extends EasiioDbTable implements BaseColumns, EasiioColumns {
    		/**
    		 * SHORT_NUMBER has no UNIQUE constraint, so two rows for one user can hold the same
    		 * short number.
    		 */
    		public static final String TABLE_NAME = "SpeedDialTab";
            
            /**
             * Both numbers are TEXT, so a short number such as "01" keeps its leading zero instead
             * of becoming 1.
             */
            public static final String SHORT_NUMBER = "Short_Number";
            public static final String DIAL_NUMBER = "Dial_Number";
            public static final String DISPLAY_NAME = "Display_Name";
          	
            
    		private static final SpeedDialTable sInstance = new SpeedDialTable();
    		
    		public static SpeedDialTable getInstance() {
    			return sInstance;
    		}
    		
    		private SpeedDialTable() {}
    		
    		@Override
    		String getName() {
    			return TABLE_NAME;
    		}
    		
    		private static final String CREATE_TABLE_STMT = "CREATE TABLE IF NOT EXISTS " 
    			+ TABLE_NAME + " ("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
    			+ USER_ID + " INTEGER,"
    			+ SHORT_NUMBER + " TEXT,"
    			+ DIAL_NUMBER + " TEXT,"
    			+ DISPLAY_NAME + " TEXT"
    			+ ");";
    		
    	    /**
    	     * Like the other tables except CurrentUserTable, it only runs its CREATE statement and
    	     * writes no rows.
    	     */
    	    @Override
    		void onCreate(SQLiteDatabase db) {
    			db.execSQL(CREATE_TABLE_STMT);
    		}
    		
    	}
    	
        
}
