/*
 * Sends one blocking HTTP request with fixed 10-second timeouts and returns the status code with
 * the body text; the GET and POST overloads fill in the method and the reading and logging flags.
 * Gzip is always requested, and the body is decoded when the response declares it. Errors are
 * caught rather than thrown, so the pair then holds whatever status and body were obtained, with
 * -1 when no response code was read.
 */
package com.zentatix.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.slf4j.LoggerFactory;

public class HttpUtils {

  /**
   * Shared by every request in the process; null sends no User-Agent header.
   */
  public static String useragent = null;

  public static final String ACCEPT_ENCODING = "Accept-encoding";

  public static final String GZIP = "gzip";

  public static Pair<Integer, String> request(String url, String postData, String method, boolean readContent, boolean isLog) {
    if (!url.startsWith("http")) {
      url = "http://"+url;
    }

    HttpURLConnection connection = null;
    StringBuilder bld =  new StringBuilder();
    // Stays -1 when an exception occurs before a response code is read.
    Integer code = -1;

    try {

      URL u = new URL(url);
      connection = (HttpURLConnection)u.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setInstanceFollowRedirects(true);
      if (useragent != null) {
        connection.addRequestProperty("User-Agent", useragent);
      }
      connection.setRequestProperty(ACCEPT_ENCODING, GZIP);

      if (method != null) {
        connection.setRequestMethod(method);
      }

      OutputStreamWriter owr = null;

      if (postData != null) {

        connection.setDoOutput(true);
        // OutputStreamWriter without a charset encodes with the platform default.
        owr = new OutputStreamWriter(connection.getOutputStream());
        owr.write(postData);
        owr.flush();
      }

      code = connection.getResponseCode();
      if (readContent) {
        String encoding = connection.getContentEncoding();
        InputStream inputStream;

        // Status codes 200 to 399 read the normal stream; others read the error stream.
        if (code >= 200 && code < 400) {
          inputStream = connection.getInputStream();
        }
        else {
          inputStream = connection.getErrorStream();
        }

        if (GZIP.equals(encoding)) {
          inputStream = new GZIPInputStream(inputStream);
        }

        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // Lines are joined with '\n', so CRLF endings are normalised and a trailing newline is
        // dropped.
        while ((line = reader.readLine()) != null) {
          if (bld.length() > 0) {
            bld.append('\n');
          }
          bld.append(line);
        }
        reader.close();
      }

      if (owr != null) {
        try {
          owr.close();
        }
        catch (Exception e) {
          // ignore
        }
      }

    }
    catch (Exception e) {
      // With logging off, failures are silent and only the returned code and partial body show
      // them.
      if (isLog) {
        LoggerFactory.getLogger(HttpUtils.class).warn("Couldn't "+method+" " + "'" + url + "'" + " with data: " + postData, e);
        e.printStackTrace();
      }
    }

    // The body is null when content was not requested, even on success.
    return new Pair<Integer, String>(code, readContent ? bld.toString() : null);
  }

  public static Pair<Integer, String> GET(String url) {
    // Reads the body and logs failures.
    return GET(url, true);
  }

  public static Pair<Integer, String> GET(String url, boolean readData) {
    return request(url, null, "GET", readData, true);
  }

  public static Pair<Integer, String> GET(String url, boolean readData, boolean isLog) {
    return request(url, null, "GET", readData, isLog);
  }

  public static Pair<Integer, String> POST(String url, String postData) {
    // Reads the response body and logs failures.
    return POST(url, postData, true);
  }

  public static Pair<Integer, String> POST(String url, String postData, boolean readData) {
    return request(url, postData, "POST", readData, true);
  }

  public static Pair<Integer, String> POST(String url, String postData, boolean readData, boolean isLog) {
    return request(url, postData, "POST", readData, isLog);
  }

  public static void setUserAgent(String agent) {
    useragent = agent;
  }
}
