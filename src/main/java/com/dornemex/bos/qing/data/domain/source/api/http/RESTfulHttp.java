/*
 * Sends form-encoded HTTP POST requests with Apache HttpClient, creating a fresh default client
 * per call and shutting its connection manager down in a finally block. checkConnectable probes an
 * address and reduces the outcome to an error string, while post returns the response body as text
 * and can refuse responses whose declared length exceeds a configurable limit. Both build request
 * headers and a UTF-8 form body from their maps in the same way.
 */
package com.dornemex.bos.qing.data.domain.source.api.http;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.data.domain.source.db.util.SQLHelper;
import com.dornemex.bos.qing.data.exception.api.OpenAPIException;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RESTfulHttp {

    // 请求和响应信息的字符编码
    private static final String CODE = "UTF-8";

    /**
     * 请求地址是否可连接
     * @param url
     * @param headers
     * @param params
     * @return 返回错误码
     */

    public static String checkConnectable(String url, Map<String, String> headers, Map<String, Object> params) {

        HttpClient httpClient = HttpClients.createDefault();

        HttpResponse response = null;
        BufferedReader in = null;

        try {

            //step 1.创建http请求
            HttpPost httpPost = null;

            try {
                // A malformed URL makes the HttpPost constructor throw; its stack trace is
                // returned as the error string instead of propagating.
                httpPost = new HttpPost(url);
            } catch (Exception e1) {
                return StackTraceUtil.getStackTrace(e1.fillInStackTrace());
            }

            //step 2.添加请求的头信息
            if(headers != null) {
                for(Map.Entry<String, String> entry: headers.entrySet()) {
                    httpPost.setHeader(entry.getKey(), entry.getValue());
                }
            }

            //step 3.发起请求
            try{

                if(params != null){
                    List<NameValuePair> pairList = new ArrayList<NameValuePair>(params.size());
                    for(Map.Entry<String, Object> entry: params.entrySet()) {
                        // Null parameter values are sent as empty strings; other values use
                        // toString().
                        pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null? "" : entry.getValue().toString()));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(pairList, Charset.forName("UTF-8")));
                }

                //设置超时时间
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1000).setConnectionRequestTimeout(2000).setSocketTimeout(2000).build();
                // Connect timeout is 1 s, waiting for a pooled connection 2 s and socket read 2 s,
                // so an unresponsive endpoint fails within a few seconds.
                httpPost.setConfig(requestConfig);

                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                // A failure while building the body or executing the request, such as a refused
                // connection or a timeout, returns its stack trace as the result.
                return StackTraceUtil.getStackTrace(e.fillInStackTrace());
            }

            //step 4.获取相应，并将response转换为string
            int status = response.getStatusLine().getStatusCode();
            //网络连通
            if(status == 200){
                // null means reachable; 401 is reported as the bare string "401", which separates
                // an authorization failure from other statuses.
                return null;
            } else if(status == 401){
                return "401";
            }

            // For any other status the response body, read line by line with the line breaks
            // dropped, becomes the returned error text.
            StringBuffer result = new StringBuffer();
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), CODE));
            String line = "";

            while((line = in.readLine()) != null){
                result.append(line);
            }

            return result.toString();


        } catch (IOException e) {

            // An IOException while reading the body is logged, and the method then returns null.
            LogUtil.error("postByJson() occours an exception!", e);
        } finally {
            // Runs on every exit, including the early returns above, so each call's client is
            // released.
            httpClient.getConnectionManager().shutdown();

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                LogUtil.error("fail to check connectable", ex);
            }
        }

        return null;

    }

    /**
     * Returns the body decoded as UTF-8; an IOException during the request or the read yields the
     * exception's stack trace as the result instead of a thrown exception. The URL first passes
     * through SQLHelper.openAPISystemVarTransformToSql with the context.
     */
    public static String post(QingContext qingContext, String url, Map<String, String> headers, Map<String, Object> params, Boolean checkResponseLengthFlag) throws OpenAPIException {
        // 1 transform system variable to sql
        url = SQLHelper.openAPISystemVarTransformToSql(qingContext, url);

        String result;
        HttpClient httpClient = HttpClients.createDefault();
        try {

            HttpPost httpPost = new HttpPost(url);

            if(headers != null) {
                for(Map.Entry<String, String> entry: headers.entrySet()) {
                    httpPost.setHeader(entry.getKey(), entry.getValue());
                }
            }

            try {
                if(params != null){
                    List<NameValuePair> pairList = new ArrayList<NameValuePair>(params.size());
                    for(Map.Entry<String, Object> entry: params.entrySet()) {
                        pairList.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null? "" : entry.getValue().toString()));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(pairList, Charset.forName("UTF-8")));
                }

                // set timeout time
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1000).setConnectionRequestTimeout(2000).build();
                // Unlike checkConnectable, no socket timeout is set here, only the 1 s connect and
                // 2 s connection-request limits.
                httpPost.setConfig(requestConfig);

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();

                if(checkResponseLengthFlag) {
                    // The system property gives the limit in megabytes, 10 by default, so the
                    // default is 10 * 1024 * 1024 = 10485760 bytes.
                    Long contentLengthLimit = Long.parseLong(System.getProperty("qing.openapi.response.contentlengthlimit","10")) * 1024L * 1024L;
                    // getContentLength returns a negative value when the length is not declared,
                    // so such responses pass this check whatever their actual size.
                    if(entity.getContentLength() > contentLengthLimit) {
                        String errorMsg = getOverContentLengthErrorMsg(qingContext,contentLengthLimit);
                        throw new OpenAPIException(2061101,errorMsg);
                    }
                }

                result = EntityUtils.toString(entity, CODE);

                EntityUtils.consume(entity);
            } catch (IOException e) {
                result = StackTraceUtil.getStackTrace(e.fillInStackTrace());
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    private static String getOverContentLengthErrorMsg(QingContext qingContext,Long contentLengthLimit) {
        String errorMsg = Messages.getMLS(qingContext, String.valueOf(2061101), "网络或服务器异常", Messages.ProjectName.QING_DATA);
        StringBuilder errorMsgSb = new StringBuilder(errorMsg);
        String greaterThanMsg = Messages.getMLS(qingContext, "greaterThan", "大于了", Messages.ProjectName.QING_DATA);
        // Appends the limit converted back to megabytes, e.g. 10485760 bytes gives "(" + the
        // greater-than text + "10M)".
        errorMsgSb.append("(").append(greaterThanMsg).append(String.valueOf(contentLengthLimit/(1024*1024))).append("M)");

        return errorMsgSb.toString();

    }
}
