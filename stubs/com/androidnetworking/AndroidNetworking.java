// Stand-in for Fast Android Networking's entry point.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    /**
     * Works without the initialize call the library needs first.
     */
    public static ANRequest.Builder get(String url) { return new ANRequest.Builder(url, false); }

    public static ANRequest.Builder post(String url) { return new ANRequest.Builder(url, true); }
}
