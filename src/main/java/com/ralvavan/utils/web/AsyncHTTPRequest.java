/*
 * Runs one HTTPRequest off the main thread through Android's AsyncTask and reports the outcome to
 * one optional listener. doInBackground builds and connects the request on a worker thread.
 * onPostExecute runs on the main thread and passes the finished request, with the caller's opaque
 * tag, to either the success callback or the failure callback.
 */
package com.ralvavan.utils.web;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class AsyncHTTPRequest extends AsyncTask<Void, Void, HTTPRequest> {

    public enum HTTPRequestMethodType {
        GET,
        POST
    }

    protected String _url;
    protected HTTPRequestMethodType _methodType;
    protected HashMap<String, String> _args;
    protected Object _tag;

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, String> args, Object tag) {
        this(url, methodType, args, tag, false);
    }

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, String> args, Object tag, boolean isHTTPS) {
        _url = url;
        _methodType = methodType;
        _args = args;
        _tag = tag;
        _isHTTPS = isHTTPS;
    }
    
    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    /**
     * A new HTTPRequest is built on each run, so the blocking network I/O in connect stays on the
     * worker thread. For HTTPS, the platform's default hostname verifier is installed before
     * connecting.
     */
    @Override
    protected HTTPRequest doInBackground(final Void... v) {
        HTTPRequest httpRequest = new HTTPRequest(_url, _methodType, _args);
        if (_isHTTPS) {
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            httpRequest.setHostnameVerifier(hostnameVerifier);
        }
        httpRequest.connect();
        return httpRequest;
    }
    

    /**
     * isSuccess is true only for a 200 reply whose body was read. Every other outcome, timeouts
     * included, goes to the failure callback, which can read the request's error code.
     */
    @Override
    protected void onPostExecute(HTTPRequest result) {
        super.onPostExecute(result);
        if (result.isSuccess()) {
            performHTTPRequestSucceed(_tag, result);
        } else {
            performHTTPRequestFailed(_tag, result);
        }
    }

    public String getURLRequest() {
        String result = _url;
        if (_args != null && !_args.isEmpty()) {
            result += "?";

            int count = 0;
            Iterator<String> it = _args.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (count != 0) {
                    result += "&";
                }
                result += key + "=" + _args.get(key);
                count++;
            }
        }
        return result;
    }

    //Listener
    public static interface AsyncHTTPRequestListener {

        public void onHTTPRequestSucceed(Object tag, HTTPRequest httpRequest);

        public void onHTTPRequestFailed(Object tag, HTTPRequest httpRequest);
    }
    protected AsyncHTTPRequestListener _asyncHTTPRequestListener;

    public AsyncHTTPRequestListener getAsyncHTTPRequestListener() {
        return _asyncHTTPRequestListener;
    }

    public void setAsyncHTTPRequestListener(AsyncHTTPRequestListener asyncHTTPRequestListener) {
        _asyncHTTPRequestListener = asyncHTTPRequestListener;
    }

    /**
     * Nothing happens when no listener is set, so a request can run without one.
     */
    public void performHTTPRequestSucceed(Object tag, HTTPRequest httpRequest) {
        if (_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestSucceed(tag, httpRequest);
        }
    }

    public void performHTTPRequestFailed(Object tag, HTTPRequest httpRequest) {
        if (_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestFailed(tag, httpRequest);
        }

    }
    
    protected boolean _isHTTPS;
}
