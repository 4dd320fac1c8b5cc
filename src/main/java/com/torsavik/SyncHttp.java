/*
 * Performs a blocking HTTP GET or POST and hands the status code and body to a native callback.
 * The static GET and POST helpers build an instance and call start. start copies the request data,
 * runs the request plus any redirect hops, then reports through finishedCallback with the caller's
 * task index. doRequest clears the shared body buffer on each hop, so only the last hop's body is
 * reported. A failure before a status is read returns code 0, and the message and furthest
 * progress stage are stored.
 */
package com.torsavik;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SyncHttp {
    /**
     * Stages of doRequest in order; last_progress keeps the furthest one reached before any
     * exception.
     */
    public static enum REQ_PROGRESS{_null,_parse,_open,_set,_request,_read,_finish}

    /**
     * Runs entirely on the calling thread and returns only after finishedCallback has been
     * invoked.
     */
    public static void GET(int index,String url,int timeout_ms)
    {
        SyncHttp http = new SyncHttp(index,timeout_ms);
        http.start(url,"GET",null);
    }
    public static void POST(int index,String url,byte[] data,int timeout_ms)
    {
        SyncHttp http = new SyncHttp(index,timeout_ms);
        http.start(url,"POST",data);
    }
    /**
     * Implemented in native code; receives the task index, the final status code (0 if none was
     * read) and the body bytes.
     */
    public static native void finishedCallback(int taskindex,int code,byte[] body);

    public SyncHttp(int taskindex, int timeout_ms)
    {
        _task_index=taskindex;
        _progress_last = REQ_PROGRESS._null;
        _response_body_bytes = new ByteArrayOutputStream(DEFAULT_POOL_SIZE);
        _req_data = null;
        // A negative timeout becomes 10000 ms; 0 is kept, which HttpURLConnection treats as no
        // timeout.
        if(timeout_ms<0)
        {
            _timeout = DEFAULT_TIME_OUT;
        }
        else
        {
            _timeout = timeout_ms;
        }
    }

    public String getBodyContentType()
    {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }
    protected String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    public byte[] getResponseBody()
    {
        return _response_body_bytes.toByteArray();
    }
    public void start(String url,String method,byte[] data)
    {
        _url = url;_req_method =  method;
        // Null or empty data leaves _req_data null, so a POST then sends no body and no
        // Content-Type header.
        if(data!=null && data.length>0)
        {
            _req_data = new ByteArrayOutputStream(data.length);
            try {
                _req_data.write(data);
            } catch (IOException e) {
                _req_data.reset();
            }
        }
        // All redirect hops finish before the callback, so it sees only the final code and body.
        run();
        finishedCallback(_task_index,_response_code,getResponseBody());
    }
    private int doRequest(String url)
    {
        int code=0;
        String error = "";
        setLastProgress(REQ_PROGRESS._null);
        //reset
        _response_body_bytes.reset();

        REQ_PROGRESS last_progress = REQ_PROGRESS._null;
        HttpURLConnection httpConn=null;
        // Runs once; break on success leaves the loop, and finally still disconnects either way.
        do {
            try {
                String method = getMethod();
                last_progress = REQ_PROGRESS._parse;
                URL u1 = new URL(url);
                last_progress = REQ_PROGRESS._open;
                // Any protocol other than http or https leaves httpConn null, so the next call
                // throws and is caught by the generic handler.
                if(u1.getProtocol().equals("http")) {
                    httpConn = (HttpURLConnection) u1.openConnection();
                }
                if(u1.getProtocol().equals("https")) {
                    httpConn = (HttpsURLConnection) u1.openConnection();
                }
                last_progress = REQ_PROGRESS._set;
                httpConn.setRequestMethod(method);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setConnectTimeout(_timeout);
                httpConn.setReadTimeout(_timeout);
                httpConn.setUseCaches(false);
                httpConn.setDoInput(true);
                if(method.equals("POST"))
                {
                    httpConn.setDoOutput(true);
                    byte[] post_data = getPostData();
                    if(post_data!=null && post_data.length>0)
                    {
                        httpConn.addRequestProperty("Content-Type",getBodyContentType());
                        DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                        wr.write(post_data);
                        wr.close();
                    }
                }
                last_progress = REQ_PROGRESS._request;
                code = httpConn.getResponseCode();
                last_progress = REQ_PROGRESS._read;
                InputStream io = null;
                // getInputStream throws for error statuses such as 404, so the body is then read
                // from the error stream.
                try {
                    io = httpConn.getInputStream();
                }
                catch (IOException e1){
                    io = httpConn.getErrorStream();
                }

                //load
                byte[] temp = new byte[DEFAULT_POOL_SIZE];
                int readlen = 0;
                while ((readlen=io.read(temp))!=-1)
                {
                    writeResponseBody(temp,readlen);
                }
                // HttpURLConnection follows same-protocol redirects itself but not, for example,
                // http to https; those come back here and run follows them.
                if(code==301 || code==302 || code==303)
                {
                    _redirect_url = httpConn.getHeaderField("Location");
                }
                last_progress = REQ_PROGRESS._finish;
                break;
            } catch (MalformedURLException e) {
                error = e.getMessage();
                Log.e(TAG,e.toString());
            } catch (IOException e) {
                error = e.getMessage();
                Log.e(TAG,e.toString());
            }
            catch (Exception e){
                error = e.toString();
            }finally {
                if(httpConn!=null)
                {
                    httpConn.disconnect();
                }
            }
        }while (false);
        // error stays "" when the request completes.
        setErrorMsg(error);
        setLastProgress(last_progress);

        return code;
    }
    private void run()
    {
        _response_code = doRequest(_url);
        // Pre-decrement with 5: the count goes 4, 3, 2, 1, 0, allowing five follow-up requests
        // before -1 stops the loop.
        int redirect_count = _redirect_max;
        while(!_redirect_url.isEmpty() && --redirect_count>=0)//redirect
        {
            String redirect = _redirect_url;
            _redirect_url = "";
            // A 301/302/303 is followed with a GET and no body.
            _req_method = "GET";
            _response_code = doRequest(redirect);
        }
    }

    /**
     * Logs the body in 512-byte chunks: 1200 bytes logs 512, 512 and 176. Each chunk is decoded
     * with the platform charset.
     */
    public void dumpResponsese()
    {
        int data_len = getResponseBody().length;
        Log.d(TAG,"datalen="+data_len);
        int offset=0;
        while(data_len>0){
            int dump_len = data_len>512?512:data_len;
            Log.d(TAG,new String(getResponseBody(), offset, dump_len));
            offset+=512;data_len-=dump_len;
        }
    }

    private String getMethod()
    {
        return _req_method;
    }
    private byte[] getPostData()
    {
        // Returns a copy of the buffered data, or null when start got no data.
        return _req_data!=null?_req_data.toByteArray():null;
    }

    private int _timeout,_task_index;
    private int _response_code;
    private String _error_last;
    private String _url="",_redirect_url="",_req_method;
    private final  int _redirect_max = 5;
    /**
     * _response_body_bytes is reused across hops and reset at the start of each doRequest.
     */
    ByteArrayOutputStream _response_body_bytes,_req_data;
    private REQ_PROGRESS _progress_last;
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    public final String TAG = "SyncHttp";
    /**
     * Initial body buffer capacity and the read chunk size.
     */
    static private int DEFAULT_POOL_SIZE = 512;
    static private int DEFAULT_TIME_OUT = 10000;//ms

    private void setErrorMsg(String error)
    {
        _error_last = error;
    }
    private void setLastProgress(REQ_PROGRESS progress)
    {
        _progress_last = progress;
    }
    private void writeResponseBody(byte[] temp,int readlen)
    {
        _response_body_bytes.write(temp,0,readlen);
    }
}
