package com.quabeza.sheduler.httpcall;

import java.util.HashMap;

/**
 * One request for HttpRequest: the address, the method type (1 GET, 2 POST) and the parameters.
 */
public class HttpCall {
    private String url;
    private int methodtype;
    private HashMap<String, String> params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMethodtype() {
        return methodtype;
    }

    public void setMethodtype(int methodtype) {
        this.methodtype = methodtype;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
