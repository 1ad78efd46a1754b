/*
 * Turns a JSON server reply into a list of EasiioFriendBean records, matching each entry to the
 * local address book by phone number and adding pinyin and T9 keys for sorting and keypad search.
 * The reply needs a "response" object whose "status" is "ok" and whose "results" array holds
 * entries with "number" and "easiio_id". Any other status, or any exception during parsing or
 * lookup, returns null instead of a partial list, so callers can tell failure apart from an empty
 * result.
 */
package com.belbefen.android.contacts.easiiofriends;

import android.content.Context;

import com.belbefen.android.contacts.ContactBinding;
import com.belbefen.android.contacts.ContactsUtils;
import com.belbefen.android.search.SearchUtils;
import com.belbefen.android.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EasiioFriendsUtils {

    private static final String TAG = "[EASIIO]EasiioFriendsUtils";

    public static List<EasiioFriendBean> parseEasiioFriendsResponse(Context context, String easiioFriendsResponse) {
        List<EasiioFriendBean> easiioFriends = null;
        try {
            easiioFriends = new ArrayList<EasiioFriendBean>();
            JSONObject jsonObjectInfo = new JSONObject(easiioFriendsResponse).getJSONObject("response");
            if(jsonObjectInfo.getString("status").equals("ok")) {
                JSONArray easiioFriendlist = jsonObjectInfo.getJSONArray("results");
                for(int i = 0; i < easiioFriendlist.length(); i++) {

                    JSONObject jsonObject = easiioFriendlist.getJSONObject(i);

                    EasiioFriendBean bean = new EasiioFriendBean();
                    bean.local_number = jsonObject.getString("number");
                    bean.easiio_id = jsonObject.getString("easiio_id");
                    // The phone number is the only key used to find the local contact.
                    ContactBinding binding = ContactsUtils.bindContactByNumber(context, bean.local_number);

                    if(binding != null) {
                        bean.local_contact_id = binding.contact_id;
                        bean.display_name = binding.displayName;
                        bean.photo_id = binding.photoId;
                    } else {
                        bean.display_name = bean.local_number;
                        bean.local_contact_id = -1;
                    }

                    // The full pinyin spelling serves as the sort key, and its keypad-digit form
                    // as the full-name T9 key.
                    String spell_all = PinYinUtils.getPinYin(bean.display_name);
                    bean.sort_key = spell_all;
                    bean.t9_all = SearchUtils.charToT9(spell_all);
                    // The spaces in the head-letter string are removed before T9 conversion, so
                    // the initials key is one unbroken digit run; a null or empty result gives "".
                    String spell_first_space = PinYinUtils.getPinYinHeadChar(bean.display_name, true);
                    String spell_first = "";
            		if(TextUtils.isEmpty(spell_first_space)) {
            			spell_first = "";
            		} else {
            			spell_first = spell_first_space.replace(" ", "");
            		}
            		bean.t9_first = SearchUtils.charToT9(spell_first);

            		// head_image is optional in each entry and falls back to "".
            		bean.head_image = (jsonObject.has("head_image")) ? jsonObject.getString("head_image") : "";
                    bean.type = 0;

                    easiioFriends.add(bean);
                }
            } else {
                easiioFriends = null;
            }
        } catch(Exception ex) {
            easiioFriends = null;
        }

        return easiioFriends;
    }
}
