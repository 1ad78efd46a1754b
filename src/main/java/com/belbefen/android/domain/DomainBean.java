/*
 * Holds one domain record for a user: its ids, name, and web, REST API, PHP REST API and download
 * URLs, plus a login flag; toString prints every field except that flag for logging.
 */
package com.belbefen.android.domain;

public class DomainBean{

    public long user_id;
    public String domain_id;
    public String domain_name;
    public String web;
    public String restapi;
    public String php_restapi;
    public String download;
    /**
     * Only DomainDAO.getDomainByUserId fills this, from Login_Has_Success; parsing and
     * getCurrentDomain leave it false.
     */
    public boolean has_login_success;
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "domain_id = ")
          .append( domain_id ).append( "user_id").append(user_id)
          .append( ", domain_name = " )
          .append( domain_name )
          .append( ", web = " )
          .append( web )
          .append( ", restapi = " )
          .append( restapi )
          .append( ", php_restapi = " )
          .append( php_restapi )
          .append( ", download = " )
          .append( download );
        return sb.toString();
    } 
    
}
