/*
 * Performs one blocking HTTP GET or POST with HttpURLConnection and keeps the outcome as state: a
 * success flag, NO_ERROR or a negative error code, the response code, and the UTF-8 body. connect
 * first calls initHttpConnection, which opens the connection and, for POST, writes the form body.
 * Each step records a failure in _error instead of throwing, and connect reads the reply only
 * while _error is still NO_ERROR. The getters are meaningful only after connect has run.
 */
package com.ralvavan.utils.web;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class HTTPRequest {

    /**
     * Constant ERROR.
     */
    public static final int ERROR_UNKNOW = -1;

    /**
     * Constant ERROR.
     */
    public static final int ERROR_PARAMETER_POST = -2;

    /**
     * Constant ERROR.
     */
    public static final int ERROR_MALFORMED_URL = -3;

    /**
     * Constant ERROR.
     */
    public static final int ERROR_OPEN_CONNECTION = -4;

    /**
     * Constant ERROR.
     */
    public static final int ERROR_CONNECTION = -5;

    /**
     * Constant ERROR.
     */
    public static final int ERROR_TIMEOUT = -6;

    /**
     * Constant NO_ERROR.
     */
    public static final int NO_ERROR = 0;
    /**
     * Passed to setConnectTimeout in milliseconds, so it bounds connecting only.
     */
    protected static final int REQUEST_TIME_OUT = 20000; //20s

    protected boolean _isSuccess;
    protected int _error;
    protected String _url;
    protected AsyncHTTPRequest.HTTPRequestMethodType _methodType;
    protected HashMap<String, String> _args;
    protected HttpURLConnection _connection;
    protected String _responseString;
    private String _requestData;
    private int _responseCode;
    private HostnameVerifier _hostnameVerifier;

    public HTTPRequest(String url) {
        this._url = url;
        init();
    }

    public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType methodType, HashMap<String, String> args) {
        _url = url;
        _methodType = methodType;
        _args = args;
        init();
    }

    /**
     * A null argument map is replaced with an empty one, so the POST body loop never iterates
     * null. _requestData starts empty, so GET requests report "".
     */
    public void init() {
        _responseString = null;
        _connection = null;
        _isSuccess = false;
        _error = NO_ERROR;
        _requestData = "";
        
        if (_args == null) {
            _args = new HashMap<String, String>();
        }
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        _hostnameVerifier = hostnameVerifier;
    }
    
    /**
     * Resetting the flag and error lets a request be connected again; _error also carries failures
     * from initHttpConnection to the check below.
     */
    public void connect() {
        _isSuccess = false;
        _error = NO_ERROR;

        initHttpConnection();
        if (_error == NO_ERROR) {

            try {
                InputStream is = null;

                // For GET, HttpURLConnection's getInputStream throws on 4xx and 5xx replies, so
                // those end in the IOException catch as ERROR_CONNECTION rather than ERROR_UNKNOW.
                if (_methodType == AsyncHTTPRequest.HTTPRequestMethodType.GET) {
                    is = _connection.getInputStream();
                }

                // For POST the response code is read first and the stream is opened only for 200,
                // so a non-200 reply (503 included) reaches the ERROR_UNKNOW branch.
                _responseCode = _connection.getResponseCode();

                if (_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST && _responseCode == HttpURLConnection.HTTP_OK) {
                    is = _connection.getInputStream();
                }

                // Only exactly 200 counts as success; 201 or 204 set ERROR_UNKNOW and read no
                // body.
                if (_responseCode == HttpURLConnection.HTTP_OK) {

                    _responseString = getStringFromStream(new BufferedInputStream(is));
                    _isSuccess = true;
                } else {
                    _error = ERROR_UNKNOW;
                }
                _connection.disconnect();
            } catch (SocketTimeoutException e) {
                _error = ERROR_TIMEOUT;
                e.printStackTrace();
            } catch (IOException e) {
                _error = ERROR_CONNECTION;
                e.printStackTrace();
            } catch (Exception e) {
                _error = ERROR_CONNECTION;
                e.printStackTrace();
            }
        }
    }

    protected void initHttpConnection() {
        try {
            URL url = new URL(_url);
            _connection = (HttpURLConnection) url.openConnection();

            if (_hostnameVerifier != null && _connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)_connection).setHostnameVerifier(_hostnameVerifier);
            }
            
            _connection.setConnectTimeout(REQUEST_TIME_OUT);
            // Any method type other than POST, null included, is sent as GET.
            if (_methodType == AsyncHTTPRequest.HTTPRequestMethodType.POST) {
                _connection.setRequestMethod("POST");
                _connection.setDoOutput(true);

                OutputStream os = null;
                try {
                    os = _connection.getOutputStream();
                    StringBuilder requestData = new StringBuilder();
                    // Every pair is prefixed with "&", so {a=1, b=2} is written as "&a=1&b=2" in
                    // HashMap order, and the same string is kept for getRequestData.
                    for (String argKey : _args.keySet()) {
                        requestData.append("&");
                        requestData.append(argKey);
                        requestData.append("=");
                        requestData.append(_args.get(argKey));
                    }
                    _requestData = requestData.toString();
                    // getOutputStream connects implicitly, so a connect timeout or refused
                    // connection surfaces here and is recorded rather than thrown; connect then
                    // skips reading.
                    os.write(requestData.toString().getBytes());
                } catch (SocketTimeoutException ste) {
                    _error = ERROR_TIMEOUT;
                    ste.printStackTrace();
                } catch (IOException e) {
                    _error = ERROR_PARAMETER_POST;
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (Exception e) {
                            // A failure while flushing or closing overwrites any earlier code, a
                            // timeout included, with ERROR_PARAMETER_POST.
                            _error = ERROR_PARAMETER_POST;
                            e.printStackTrace();
                        }
                    }
                }
            } else {//GET
                _connection.setRequestMethod("GET");
            }
        } catch (MalformedURLException e) {
            _error = ERROR_MALFORMED_URL;
            e.printStackTrace();
        } catch (IOException e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        } catch (Exception e) {
            _error = ERROR_OPEN_CONNECTION;
            e.printStackTrace();
        }
    }

    //Geters
    public boolean isSuccess() {
        return _isSuccess;
    }

    public int getError() {
        return _error;
    }

    private static String getStringFromStream(InputStream is)
            throws IOException {
        // A null stream yields null instead of an exception; otherwise commons-io reads the whole
        // stream as UTF-8.
        return is != null ? IOUtils.toString(is, "UTF-8") : null;
    }

    public String getResponseResult() {
        return _responseString;
    }
    
    public String getRequestData() {
        return _requestData;
    }

    public String getURL() {
        return _url;
    }

    /**
     * Falls back to "POST" for any value not matched by the switch.
     */
    public String getMethod() {
        String result = "POST";
        switch (_methodType) {
            case GET:
                result = "GET";
                break;
            case POST:
                result = "POST";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Null until initHttpConnection runs, and still null if the URL was malformed.
     */
    public HttpURLConnection getURLConnection() {
        return _connection;
    }

    /**
     * 0 until a reply's status line has been read.
     */
    public int getHttpResponseCode() {
        return _responseCode;
    }
    
}
