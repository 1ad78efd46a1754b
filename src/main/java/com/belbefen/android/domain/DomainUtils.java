/*
 * Turns a domain-list JSON reply into DomainBean objects. The reply needs a top-level "response"
 * object whose "status" is exactly "ok" and whose "domains" array holds objects with easiio_id,
 * domain_id, name, web, restapi, php_restapi and download. Each such object becomes a bean in the
 * shape DomainDAO.saveDomains stores.
 */
package com.belbefen.android.domain;

import com.lanvazo.android.logging.MarketLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUtils {

    public static final String TAG = "[EASIIO]DomainUtils";
    
    /**
     * Returns null for unparsable JSON, a missing response, status or domains key, or a status
     * other than the case-sensitive "ok". Otherwise it returns a list, which is empty when the
     * array is.
     */
    public static List<DomainBean> parsDomainsJSON(String domainResult) {
        try {
            JSONObject jsonObject = new JSONObject(domainResult);
            JSONObject response = jsonObject.getJSONObject("response");
            String status = response.getString("status");
            if (status.equals("ok")) {
                JSONArray domainArrays = response.getJSONArray("domains");
                List<DomainBean> domainList = new ArrayList<DomainBean>();
                // The length check only skips the loop; an empty array still returns an empty
                // list, not null.
                if( domainArrays != null && domainArrays.length() > 0 ){
                    for( int i = 0; i < domainArrays.length(); i++ ){
                        // Each element has its own try, so one bad entry is logged and skipped:
                        // three entries with one lacking "web" yield a list of two.
                        try{
                            JSONObject domain = domainArrays.getJSONObject(i);
                            DomainBean bean = new DomainBean();
                            bean.user_id = domain.getLong("easiio_id");
                            bean.domain_id = domain.getString("domain_id");
                            bean.domain_name = domain.getString("name");
                            bean.web = domain.getString("web");
                            bean.restapi = domain.getString("restapi");
                            bean.php_restapi = domain.getString("php_restapi");
                            bean.download = domain.getString("download");
                            domainList.add(bean);
                        }catch(Exception ex){
                            MarketLog.e(TAG, "parsDomainsJSON single failed, e : " + ex.toString());
                        }
                    }
                }
                
                return domainList;
            }
        } catch (Exception e) {
            MarketLog.e(TAG, "parsDomainsJSON failed, e : " + e.toString());
        }
        return null;
    }
}
