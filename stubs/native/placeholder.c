/*
 * Placeholder for the native libraries ServicePJSIP.loadSipStackLibrary() loads (libpjsua_app.so
 * and the 13 media and crypto libraries before it). gcc builds each of the 14 files from this one
 * empty source; the SIP engine itself is the Java stand-in org.pjsip.pjsua.pjsua_appJNI.
 */
