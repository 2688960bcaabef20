/*
 * Runs one HTTP GET or POST on a background thread and hands the response body to onResponse on
 * the main thread. doInBackground reads only the first HttpCall, builds a URL-encoded query from
 * its parameters with getDataString, then either appends that query to the URL (type 1) or writes
 * it as the request body (type 2). Only a 200 response is read; every other outcome returns an
 * empty string. onResponse is empty here, so a subclass must override it to use the result.
 */
package com.quabeza.sheduler.httpcall;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends AsyncTask<HttpCall, String, String> {
    private static final String UTF_8 = "UTF-8";

    @Override
    protected String doInBackground(HttpCall... params) {
        // Only the first HttpCall is used; any further arguments to execute are ignored.
        HttpCall httpCall = params[0];

        URL url;
        HttpURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();

        try {
            String query;
            try {
                query = getDataString(httpCall.getParams(), httpCall.getMethodtype());
                // method type 1 - GET, 2 - POST
                url = new URL(httpCall.getMethodtype()==1? httpCall.getUrl()+query : httpCall.getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                // Any method type other than 1 is sent as POST, but a body is written only for
                // type 2.
                urlConnection.setRequestMethod(httpCall.getMethodtype()==1? "GET" : "POST");
                // Timeouts are in milliseconds: 10 s to read and 15 s to connect. A timeout throws
                // an IOException, which the catch below logs, so the method returns an empty
                // string.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                if(httpCall.getParams()!=null && httpCall.getMethodtype()==2) {
                    // For POST only - BEGIN
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    // For POST the query has no leading "?", because getDataString adds one only
                    // for type 1.
                    writer.append(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // For POST only - END
                }
                // Only status 200 (HTTP_OK) reads the body. Any other status, or a caught failure, yields an
                // empty string.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    // readLine drops line terminators, so a body of several lines comes back
                    // joined with no newlines.
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    br.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Runs even after a caught exception, returning whatever was appended, which is empty if
        // the failure came before reading.
        return result.toString();
    }

    // onPostExecute passes the result of the AsyncTask to onResponse.
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onResponse(result);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", URL-encoding both sides in UTF-8, in
     * the HashMap's iteration order. For example, {a: "1", b: "x y"} with type 1 gives
     * "?a=1&b=x+y", and with type 2 gives "a=1&b=x+y".
     */
    private String getDataString(HashMap<String, String> params, int methodtype) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
                if(methodtype==1)
                    result.append("?");
            } else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), UTF_8));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), UTF_8));
        }

        return result.toString();
    }

    /**
     * Called on the main thread with the body, or with an empty string; it does nothing unless
     * overridden.
     */
    public void onResponse(String result) {
    }
}
