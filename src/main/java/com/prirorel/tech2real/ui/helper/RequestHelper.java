/*
 * Describes one server request as a Pdtask, which holds the url, ordered name/value parameters, an
 * owner and the DownBack that receives the reply. Callers build a task, add parameters, and pass
 * it to SOApplication.addTask. The reply is later stored in response and given to callback. The
 * "method" parameter is how callbacks that share one DownBack tell their replies apart.
 */
package com.prirorel.tech2real.ui.helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A request (Pdtask) and the callback its reply goes to. SOApplication.addTask runs it.
 */
public class RequestHelper {

    /**
     * The two outcomes a task's owner can be told about. Activities and fragments in this code
     * pass themselves as this callback.
     */
    public interface DownBack {
        void onRequestResult(Pdtask task);

        void onRequestFailed(Pdtask task);
    }

    public static class Pdtask {
        /** Parsed reply body; null on any failure. */
        public JSONObject response;
        public Object owner;
        public DownBack callback;
        public String url;
        /**
         * An ordered list, not a map, so the same name can be added more than once and the order
         * of addParam calls is kept.
         */
        public List<NameValuePair> params = new ArrayList<NameValuePair>();
        // No caller shows what they are for.
        Object unused4;
        int unused5;
        String unused6;
        long unused7;
        boolean unused8;

        public Pdtask(Object owner, DownBack callback, String url, Object unused4, int unused5,
                      String unused6, long unused7, boolean unused8) {
            this.owner = owner;
            this.callback = callback;
            this.url = url;
            this.unused4 = unused4;
            this.unused5 = unused5;
            this.unused6 = unused6;
            this.unused7 = unused7;
            this.unused8 = unused8;
        }

        /**
         * Always appends, never replaces. For example, addParam("page","1") then
         * addParam("page","2") keeps both pairs, and getParam("page") returns "2".
         */
        public void addParam(String key, String value) {
            params.add(new BasicNameValuePair(key, value));
        }

        /**
         * Returns the value set for key (the last one when set twice), or null.
         */
        public String getParam(String key) {
            String value = null;
            // The whole list is scanned without stopping at the first match, which is how a later
            // pair wins.
            for (NameValuePair pair : params) {
                if (pair.getName().equals(key))
                    value = pair.getValue();
            }
            return value;
        }
    }
}
