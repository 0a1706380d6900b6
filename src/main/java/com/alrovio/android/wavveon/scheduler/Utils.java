/*
 * Reads the device's hardware address and sends form-encoded POSTs to a server; both helpers catch
 * I/O failures, print the stack trace and return an empty string.
 */
package com.alrovio.android.wavveon.scheduler;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

public class Utils {

    // The device's MAC address, from the Ethernet port first, else Wi-Fi, as colon-separated hex.
    public static String GetMacAddress() {
        // An interface that is absent, where getByName gives null, or that has no hardware address
        // falls through to the next name, so the first name that yields an address wins.
        for (String name : new String[] {"eth0", "wlan0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] mac = (ni == null) ? null : ni.getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Only the first byte has no colon before it, so bytes 0x0a, 0xf0 become
                        // "0a:f0"; a negative byte still prints as two unsigned hex digits.
                        sb.append(String.format(sb.length() == 0 ? "%02x" : ":%02x", b));
                    }
                    return sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    // POSTs the params form-encoded and returns the response body; a failed call returns "".
    public static String performPostCall(String requestURL, Map<String, String> postDataParams) {
        // The Uri.Builder is used only to percent-encode each key and value and join the pairs
        // with "&".
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // Asking for output makes HttpURLConnection send the request as a POST rather than a
            // GET.
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));

            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body fails hasNext and gives "".
            Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
