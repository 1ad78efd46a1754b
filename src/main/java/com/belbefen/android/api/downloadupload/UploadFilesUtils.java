/*
 * Uploads files to the server as multipart form posts, using the HTTP client from
 * HttpClientFactory. executeUploadHttpPost builds and sends one post with a single file part. It
 * returns the raw response, or null when sending throws IOException. uploadEncryptMsgFileToServer
 * finds a message file in the user's encrypted folder, picks the upload URL from the message type
 * and sends the file through that helper. uploadHeadImage builds its own post that also carries
 * the user id and group id as text fields. Both report success only when the server answers with
 * status 200.
 */
package com.belbefen.android.api.downloadupload;

import android.content.Context;
import android.text.TextUtils;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.api.network.HttpClientFactory;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

public class UploadFilesUtils {
    private static final String TAG = "[EASIIO]UploadFilesUtils";
    /**
     * Form field names for the file, the user id and the group id. Only uploadHeadImage reads
     * these; executeUploadHttpPost writes its file field name as a literal.
     */
    private static String API_PARAM_MYFILE = "myfile"; // 文件对象
    private static String API_PARAM_EASIIO_ID = "easiio_id"; // 用户ID
    private static String API_PARAM_GROUP_ID = "groupid";
    
    /**
     * Sends the file as a part named "myfile", under a Basic Authorization header built from a
     * fixed string. Returns null if execute throws IOException, so callers must check for null
     * before reading the status.
     */
    public static HttpResponse executeUploadHttpPost(String url, File file) {
        HttpClient httpclient = HttpClientFactory.getHttpClient();
        HttpPost httpRequest = new HttpPost(url);
        String base64Str = "BASIC_AUTH_CREDENTIALS_PLACEHOLDER";
        httpRequest.addHeader("Authorization", "Basic " + base64Str);
        MultipartEntityBuilder muliEntityBuilder = MultipartEntityBuilder.create();
        // Browser-compatible mode with a UTF-8 charset sets how the part headers, such as the file
        // name, are written.
        muliEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);  
        Charset chars = Charset.forName("UTF-8");
        muliEntityBuilder.setCharset(chars);

        FileBody cbFile = new FileBody(file);
        muliEntityBuilder.addPart("myfile", cbFile);

        HttpEntity mutiPartHttpEntity = muliEntityBuilder.build();
        httpRequest.setEntity(mutiPartHttpEntity);

        HttpResponse httpResponse = null;
        try {
            httpResponse = httpclient.execute(httpRequest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return httpResponse;
    }

    /*
     * 上传消息文件（0：图片，2：语音，3：文件）到服务器
     */
    public static boolean uploadEncryptMsgFileToServer(Context mContext, String userId, String file_name, int file_type) {
        // The result stays false when the file is missing, the response is null, the status is not
        // 200, or anything throws. The catch below logs and swallows every exception.
        boolean hasSuccess = false;
        try {
            // The path is the folder string with file_name appended and no separator added. The
            // returned folder path has to end in a separator for the join to work.
            String filePathString = FileUtils.getBizCardsEncryptPath(String.valueOf(userId)) + file_name;
            File msg_file = new File(filePathString);
            if (msg_file.exists()) {
                // The URL is built from the id returned by getMD5UserId, not from userId itself.
                String easiio_id = DownloadUploadUtils.getMD5UserId(userId);
                String url_strings = null;
                // Type 0 picks the image URL, 2 the voice URL and 3 the file URL. Any other type
                // leaves url_strings null, and that null is passed on to the post.
                if (file_type == 0) {
                    url_strings = DownloadUploadURLS.getMsgImageURLS(easiio_id, file_name);
                } else if (file_type == 2) {
                    url_strings = DownloadUploadURLS.getMsgVoiceURLS(easiio_id, file_name);
                } else if (file_type == 3) {
                    url_strings = DownloadUploadURLS.getMsgFilesURLS(easiio_id, file_name);
                }

                HttpResponse httpResponse = executeUploadHttpPost(url_strings, msg_file);

                if (httpResponse != null) {
                    // The body is read to its end and discarded; only the status code decides the
                    // result.
                    EntityUtils.toString(httpResponse.getEntity());
                    int http_error = httpResponse.getStatusLine().getStatusCode();
                    if(http_error == 200){
                        hasSuccess = true;
                    }else
                    {
                        hasSuccess = false;
                    }
                }
            }

        } catch (Exception e) {
        	MarketLog.e(TAG, "uploadEncryptYcardFileToServer(): ", e);
        }

        return hasSuccess;
    }

    /* 上传头像，返回状态码 200 表示成功 */
    public static boolean uploadHeadImage(Context context, String easiio_id, String groupId, File file) {
    	boolean success = false;
        // No request is sent unless easiio_id is non-empty and the file exists and is readable.
        // groupId is not checked and is sent as given.
        if (!TextUtils.isEmpty(easiio_id) && null != file && file.exists() && file.canRead()) {
            // Unlike executeUploadHttpPost, this post carries no Authorization header and goes to
            // the fixed head-image URL.
            HttpClient httpclient = HttpClientFactory.getHttpClient();
            HttpPost httpRequest = new HttpPost(DownloadUploadURLS.getUploadHeadImageUrl());
            /*
             * 模拟浏览器表单提交（multipart/form-data）
             */

            MultipartEntityBuilder muliEntityBuilder = MultipartEntityBuilder.create();
            muliEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            Charset chars = Charset.forName("UTF-8");
            muliEntityBuilder.setCharset(chars);

            //添加其他的参数
            muliEntityBuilder.addTextBody(API_PARAM_EASIIO_ID, easiio_id);
            // Text fields are added before the file part, so the form carries easiio_id, then
            // groupid, then myfile, in that order.
            muliEntityBuilder.addTextBody(API_PARAM_GROUP_ID, groupId);

            FileBody cbFile = new FileBody(file);
            muliEntityBuilder.addPart(API_PARAM_MYFILE, cbFile);

            HttpEntity mutiPartHttpEntity = muliEntityBuilder.build();
            httpRequest.setEntity(mutiPartHttpEntity);

            HttpResponse httpResponse;
            try {
                httpResponse = httpclient.execute(httpRequest);
                if (null != httpResponse) {
                    EntityUtils.toString(httpResponse
                            .getEntity());
                    int http_error = httpResponse.getStatusLine()
                            .getStatusCode();
                    // Only exactly 200 counts as success; a 201 or 204 still returns false.
                    if (http_error == 200) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a throw from execute or from reading the body,
                // leaves success false.
                MarketLog.e(TAG,"uploadHeadImage failed, e : " + e.toString());
            }
        }
        return success;
    }
}
