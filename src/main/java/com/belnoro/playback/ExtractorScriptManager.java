/*
 * Keeps one shared instance that holds an extractor script and a watch-page URL format, both in
 * memory and in the "MyPreferencesFullJS" shared preferences. JSInfo.DEFAULT_EXTRACTOR decides
 * which of these values are loaded and updated. A Context must reach the class through
 * getInstance(Context) before the first instance is built, because the constructor reads
 * preferences through that static field. checkForUpdate downloads a small XML version document,
 * takes the fulljsversion text from its first country element and passes it to updateScript, which
 * compares it with the stored version. In mode "5", a newer or unreadable version triggers a JSON
 * download whose html and url fields replace the script and URL. In the other modes the stored
 * local script is cleared and the new version is always recorded.
 */
package com.belnoro.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnoro.model.JSInfo;
import com.belnoro.utlis.Base642;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExtractorScriptManager {
    /**
     * Downloaded only by updateScript in mode "5". The body must be a JSON object with string
     * fields "html" and "url", or the whole update is abandoned.
     */
    public static String fullJsXmlUrl = "http://203.0.113.10/apps/android_init/FullJS.xml";
    /**
     * Downloaded by checkForUpdate. The body is parsed as XML, and only the text of the first
     * fulljsversion element inside the first country element is used.
     */
    public static String versionXmlUrl = "http://203.0.113.10/apps/android_init/playtube37.xml";

    /**
     * Preference key for the script text, written only by updateScript after a successful download
     * and read by loadSettings in mode "5".
     */
    public static String scriptStringKey = "FULLJSScriptString";
    /**
     * Preference key for localScript. It is read in modes "6" and "7", written by saveLocalScript,
     * and reset to "" by updateScript outside mode "5".
     */
    public static String localScriptKey = "FULLJSLocalScriptString";
    /**
     * Fallback for extractorScript in mode "5" when nothing is stored. It is held in the same
     * encoded form that updateScript stores for a downloaded html field.
     */
    public static String defaultScript = "PGh0bWw+DQogICAgPHNjcmlwdD4NCmZ1bmN0aW9uIHN3YXAoYSxiKXt2YXIgYz1hWzBdO2FbMF09YVtiJWEubGVuZ3RoXTthW2JdPWM7cmV0dXJuIGF9Ow0KZnVuY3Rpb24gaXNTdHJpbmcocykge3JldHVybiAodHlwZW9mIHM9PSdzdHJpbmcnfHxzIGluc3RhbmNlb2YgU3RyaW5nKTt9DQpmdW5jdGlvbiBpc0ludGVnZXIobikge3JldHVybiAodHlwZW9mIG49PSdudW1iZXInICYmIG4lMT09MCk7fQ0KZnVuY3Rpb24gcmV2ZXJzZVN0cmluZyhzKXsNCiAgIHJldHVybiBpc1N0cmluZyhzKT9zLnNwbGl0KCcnKS5yZXZlcnNlKCkuam9pbignJyk6czsNCn0NCmZ1bmN0aW9uIGRlY29kZShzaWcsIGFycikgeyAvLyBlbmNvZGVkIGRlY3J5cHRpb24NCiAgIGlmICghaXNTdHJpbmcoc2lnKSkgcmV0dXJuIG51bGw7DQogICAgICB2YXIgc2lnQT1zaWcuc3BsaXQoJycpOw0KICAgICAgZm9yICh2YXIgaT0wO2k8YXJyLmxlbmd0aDtpKyspIHsNCiAgICAgICAgdmFyIGFjdD1hcnJbaV07DQogICAgICAgIGlmICghaXNJbnRlZ2VyKGFjdCkpIHJldHVybiBudWxsOw0KICAgICAgICBzaWdBPShhY3Q+MCk/c3dhcChzaWdBLCBhY3QpOigoYWN0PT0wKT9zaWdBLnJldmVyc2UoKTpzaWdBLnNsaWNlKC1hY3QpKTsNCiAgICAgIH0NCiAgICAgIHJldHVybiBzaWdBLmpvaW4oJycpOw0KfQ0KDQogICAgICAgIA0KZnVuY3Rpb24gZGVjcnlwdFNpZ25hdHVyZShzaWcpIHsNCiAgICBpZiAoc2lnLmxlbmd0aD09OTIpIHsNCiAgICAgIHNpZz1kZWNvZGUoc2lnLCBbLTIsMCwtMyw5LC0zLDQzLC0zLDAsMjNdKTsNCiAgICB9IGVsc2UgaWYgKHNpZy5sZW5ndGg9PTg4KSB7ICAgICAgDQogICAgICBzaWc9ZGVjb2RlKHNpZywgWy0yLDEsMTAsMCwtMiwyMywtMywxNSwzNF0pOw0KICAgIH0gZWxzZSBpZiAoc2lnLmxlbmd0aD09ODcpIHsNCiAgICAgIHZhciBzaWdBPXJldmVyc2VTdHJpbmcoc2lnLnN1YnN0cig0NCw0MCkpOw0KICAgICAgdmFyIHNpZ0I9cmV2ZXJzZVN0cmluZyhzaWcuc3Vic3RyKDMsNDApKTsNCiAgICAgIHNpZz1zaWdBLnN1YnN0cigyMSwxKStzaWdBLnN1YnN0cigxLDIwKStzaWdBLnN1YnN0cigwLDEpK3NpZ0Iuc3Vic3RyKDIyLDkpKw0KICAgICAgc2lnLnN1YnN0cigwLDEpK3NpZ0Euc3Vic3RyKDMyLDgpK3NpZy5zdWJzdHIoNDMsMSkrc2lnQjsNCiAgICB9IGVsc2UgaWYgKHNpZy5sZW5ndGg9PTg2KSB7IA0KICAgICAgdmFyIHNpZ0E9c2lnLnN1YnN0cigyLDQwKTsNCiAgICAgIHZhciBzaWdCPXNpZy5zdWJzdHIoNDMsNDApOyAgICAgICAgICAgICANCiAgICAgIHNpZz1zaWdBK3NpZy5zdWJzdHIoNDIsMSkrc2lnQi5zdWJzdHIoMCwyMCkrc2lnQi5zdWJzdHIoMzksMSkrc2lnQi5zdWJzdHIoMjEsMTgpK3NpZ0Iuc3Vic3RyKDIwLDEpOw0KICAgIH0gZWxzZSBpZiAoc2lnLmxlbmd0aD09ODUpIHsNCiAgICAgIHZhciBzaWdBPXJldmVyc2VTdHJpbmcoc2lnLnN1YnN0cig0NCw0MCkpOw0KICAgICAgdmFyIHNpZ0I9cmV2ZXJzZVN0cmluZyhzaWcuc3Vic3RyKDMsNDApKTsNCiAgICAgIHNpZz1zaWdBLnN1YnN0cig3LDEpK3NpZ0Euc3Vic3RyKDEsNikrc2lnQS5zdWJzdHIoMCwxKStzaWdBLnN1YnN0cig4LDE1KStzaWcuc3Vic3RyKDAsMSkrDQogICAgICBzaWdBLnN1YnN0cigyNCw5KStzaWcuc3Vic3RyKDEsMSkrc2lnQS5zdWJzdHIoMzQsNikrc2lnLnN1YnN0cig0MywxKStzaWdCOw0KICAgIH0gZWxzZSBpZiAoc2lnLmxlbmd0aD09ODQpIHsNCiAgICAgIHZhciBzaWdBPXJldmVyc2VTdHJpbmcoc2lnLnN1YnN0cig0NCw0MCkpOw0KICAgICAgdmFyIHNpZ0I9cmV2ZXJzZVN0cmluZyhzaWcuc3Vic3RyKDMsNDApKTsNCiAgICAgIHNpZz1zaWdBK3NpZy5zdWJzdHIoNDMsMSkrc2lnQi5zdWJzdHIoMCw2KStzaWcuc3Vic3RyKDIsMSkrc2lnQi5zdWJzdHIoNyw5KSsNCiAgICAgIHNpZ0Iuc3Vic3RyKDM5LDEpK3NpZ0Iuc3Vic3RyKDE3LDIyKStzaWdCLnN1YnN0cigxNiwxKTsNCiAgICB9IGVsc2UgaWYgKHNpZy5sZW5ndGg9PTgzKSB7DQogICAgICBzaWc9ZGVjb2RlKHNpZywgWzI0LDUzLC0yLDMxLDRdKTsgICAgDQogICAgfSBlbHNlIGlmIChzaWcubGVuZ3RoPT04Mikgew0KICAgICAgdmFyIHNpZ0E9cmV2ZXJzZVN0cmluZyhzaWcuc3Vic3RyKDM0LDQ4KSk7DQogICAgICB2YXIgc2lnQj1yZXZlcnNlU3RyaW5nKHNpZy5zdWJzdHIoMCwzMykpOw0KICAgICAgc2lnPXNpZ0Euc3Vic3RyKDQ1LDEpK3NpZ0Euc3Vic3RyKDIsMTIpK3NpZ0Euc3Vic3RyKDAsMSkrc2lnQS5zdWJzdHIoMTUsMjYpKw0KICAgICAgc2lnLnN1YnN0cigzMywxKStzaWdBLnN1YnN0cig0MiwxKStzaWdBLnN1YnN0cig0MywxKStzaWdBLnN1YnN0cig0NCwxKSsNCiAgICAgIHNpZ0Euc3Vic3RyKDQxLDEpK3NpZ0Euc3Vic3RyKDQ2LDEpK3NpZ0Iuc3Vic3RyKDMyLDEpK3NpZ0Euc3Vic3RyKDE0LDEpKw0KICAgICAgc2lnQi5zdWJzdHIoMCwzMikrc2lnQS5zdWJzdHIoNDcsMSk7DQogICAgfQ0KICAgIHJldHVybiBzaWc7ICANCn07DQogICAgICAgIA0KICAgICAgICBmdW5jdGlvbiBleHRyYWN0KGh0bWwsZXR5cGUpDQogICAgICAgIHsNCiAgICAgICAgICAgIGh0bWwgPSBhdG9iKGh0bWwpOw0KICAgICAgICAgICAgDQogICAgICAgICAgICBodG1sID0gaHRtbC5zcGxpdCgndXJsX2VuY29kZWRfZm10X3N0cmVhbV9tYXAiOiAiJylbMV07DQogICAgICAgICAgICBodG1sID0gaHRtbC5zcGxpdCgnIiwgIicpWzBdOw0KICAgICAgICAgICAgDQogICAgICAgICAgICBodG1sID0gaHRtbC5yZXBsYWNlKC9cXHUwMDI2L2csIiYiKTsNCiAgICAgICAgICAgIA0KICAgICAgICAgICAgdmFyIHZpZGVvRm9ybWF0c0dyb3VwID0gaHRtbC5zcGxpdCgnLCcpOw0KICAgICAgICAgICAgDQogICAgICAgICAgICBmb3IgKHZhciBpPTA7aTx2aWRlb0Zvcm1hdHNHcm91cC5sZW5ndGg7aSsrKSB7DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgdmFyIHZpZGVvRm9ybWF0c0VsZW09dmlkZW9Gb3JtYXRzR3JvdXBbaV0uc3BsaXQoJyYnKTsNCiAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICB2YXIgdmlkZW9Gb3JtYXRzUGFpcj1uZXcgQXJyYXkoKTsNCiAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICBmb3IgKHZhciBqPTA7ajx2aWRlb0Zvcm1hdHNFbGVtLmxlbmd0aDtqKyspIHsNCiAgICAgICAgICAgICAgICAgICAgdmFyIHBhaXI9dmlkZW9Gb3JtYXRzRWxlbVtqXS5zcGxpdCgnPScpOw0KICAgICAgICAgICAgICAgICAgICBpZiAocGFpci5sZW5ndGg9PTIpIHsNCiAgICAgICAgICAgICAgICAgICAgICAgIHZpZGVvRm9ybWF0c1BhaXJbcGFpclswXV09cGFpclsxXTsNCiAgICAgICAgICAgICAgICAgICAgfQ0KICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICB2YXIgdXJsID0gdmlkZW9Gb3JtYXRzUGFpclsndXJsJ107DQogICAgICAgICAgICAgICAgdmFyIGl0YWcgPSB2aWRlb0Zvcm1hdHNQYWlyWydpdGFnJ107DQogICAgICAgICAgICAgICAgdmFyIHNpZyA9IHZpZGVvRm9ybWF0c1BhaXJbJ3NpZyddOw0KICAgICAgICAgICAgICAgIHZhciBmYWxsYmFja0hvc3QgPSB2aWRlb0Zvcm1hdHNQYWlyWydmYWxsYmFja19ob3N0J107DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgaWYgKHVybCA9PSBudWxsIHx8IGl0YWcgPT0gbnVsbCB8fCBmYWxsYmFja0hvc3QgPT0gbnVsbCkgeyBjb250aW51ZTsgfQ0KICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgIGlmKGl0YWcgPT0gMTgpIHsNCiAgICAgICAgICAgICAgICAgICAgaWYoc2lnID09IG51bGwgfHwgc2lnID09ICcnKSB7DQogICAgICAgICAgICAgICAgICAgICAgICB2YXIgdGVtcFNpZyA9IHZpZGVvRm9ybWF0c1BhaXJbJ3MnXTsNCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFNpZyA9IGRlY3J5cHRTaWduYXR1cmUodGVtcFNpZyk7DQogICAgICAgICAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFVybCA9IHVybCArICcmc2lnbmF0dXJlPScgKyBmaW5hbFNpZzsNCiAgICAgICAgICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgDQoJCQkJCSBqc0ludGVyZmFjZS5GaW5pc2hFeHRyYWN0KGZpbmFsVXJsLGV0eXBlKTsNCiAgICAgICAgICAgICAgICAgICAgICAgIHJldHVybjsNCiAgICAgICAgICAgICAgICAgICAgfSBlbHNlIHsNCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFVybCA9IHVybCArICcmc2lnbmF0dXJlPScgKyBzaWc7DQogICAgICAgICAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICAgICAgICAgIGZpbmFsVXJsID0gZGVjb2RlVVJJQ29tcG9uZW50KGZpbmFsVXJsKTsNCiAgICAgICAgICAgICAgICAgICAgICAgIGZpbmFsVXJsID0gZGVjb2RlVVJJQ29tcG9uZW50KGZpbmFsVXJsKTsNCiAgICAgICAgICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgICAgICAgICAganNJbnRlcmZhY2UuRmluaXNoRXh0cmFjdChmaW5hbFVybCxldHlwZSk7DQogICAgICAgICAgICAgICAgICAgICAgICByZXR1cm47DQogICAgICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgICAgICB9DQogICAgICAgICAgICB9DQogICAgICAgICAgICANCgkJICAganNJbnRlcmZhY2UuRmluaXNoRXh0cmFjdCgpOw0KICAgICAgICAgICAgcmV0dXJuIGh0bWw7DQogICAgICAgIH07DQogICAgICAgIA0KICAgICAgICA8L3NjcmlwdD4NCjwvaHRtbD4=";
    public static String htmlScriptOpen = "<html><script>";
    public static String sampleVideoUrl = "http://www.youtube.com/watch?v=EHkozMIXZ8w";
    public static String watchUrlPrefix = "http://www.youtube.com/watch?v=";
    public static String alternateEncodedScript = "ZnVuY3Rpb24gZXh0cmFjdChodG1sLGV0eXBlKQ0KICAgICAgICB7DQogICAgICAgICAgICBodG1sID0gYXRvYihodG1sKTsNCiAgICAgICAgICAgIA0KICAgICAgICAgICAgaHRtbCA9IGh0bWwuc3BsaXQoJ3VybF9lbmNvZGVkX2ZtdF9zdHJlYW1fbWFwIjogIicpWzFdOw0KICAgICAgICAgICAgaHRtbCA9IGh0bWwuc3BsaXQoJyIsICInKVswXTsNCiAgICAgICAgICAgIA0KICAgICAgICAgICAgaHRtbCA9IGh0bWwucmVwbGFjZSgvXFx1MDAyNi9nLCImIik7DQogICAgICAgICAgICANCiAgICAgICAgICAgIHZhciB2aWRlb0Zvcm1hdHNHcm91cCA9IGh0bWwuc3BsaXQoJywnKTsNCiAgICAgICAgICAgIA0KICAgICAgICAgICAgZm9yICh2YXIgaT0wO2k8dmlkZW9Gb3JtYXRzR3JvdXAubGVuZ3RoO2krKykgew0KICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgIHZhciB2aWRlb0Zvcm1hdHNFbGVtPXZpZGVvRm9ybWF0c0dyb3VwW2ldLnNwbGl0KCcmJyk7DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgdmFyIHZpZGVvRm9ybWF0c1BhaXI9bmV3IEFycmF5KCk7DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgZm9yICh2YXIgaj0wO2o8dmlkZW9Gb3JtYXRzRWxlbS5sZW5ndGg7aisrKSB7DQogICAgICAgICAgICAgICAgICAgIHZhciBwYWlyPXZpZGVvRm9ybWF0c0VsZW1bal0uc3BsaXQoJz0nKTsNCiAgICAgICAgICAgICAgICAgICAgaWYgKHBhaXIubGVuZ3RoPT0yKSB7DQogICAgICAgICAgICAgICAgICAgICAgICB2aWRlb0Zvcm1hdHNQYWlyW3BhaXJbMF1dPXBhaXJbMV07DQogICAgICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgICAgICB9DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgdmFyIHVybCA9IHZpZGVvRm9ybWF0c1BhaXJbJ3VybCddOw0KICAgICAgICAgICAgICAgIHZhciBpdGFnID0gdmlkZW9Gb3JtYXRzUGFpclsnaXRhZyddOw0KICAgICAgICAgICAgICAgIHZhciBzaWcgPSB2aWRlb0Zvcm1hdHNQYWlyWydzJ107DQogICAgICAgICAgICAgICAgdmFyIGZhbGxiYWNrSG9zdCA9IHZpZGVvRm9ybWF0c1BhaXJbJ2ZhbGxiYWNrX2hvc3QnXTsNCiAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICBpZiAodXJsID09IG51bGwgfHwgaXRhZyA9PSBudWxsIHx8IGZhbGxiYWNrSG9zdCA9PSBudWxsKSB7IGNvbnRpbnVlOyB9DQogICAgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgaWYoaXRhZyA9PSAxOCkgew0KICAgICAgIAkgICAgICBpZihzaWcgPT0gbnVsbCB8fCBzaWcgPT0gJycpIHsNCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFVybCA9IHVybDsNCiAgICAgICAgICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgDQoJCQkgICBqc0ludGVyZmFjZS5GaW5pc2hFeHRyYWN0KGZpbmFsVXJsLGV0eXBlKTsNCiAgICAgICAgICAgICAgICAgICAgICAgIHJldHVybiBmaW5hbFVybCA7DQogICAgICAgICAgICAgICAgICAgIH0gZWxzZSB7DQogICAgICAgICAgICAgICAgICAgICAgICB2YXIgdGVtcFNpZyA9IHZpZGVvRm9ybWF0c1BhaXJbJ3MnXTsNCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFNpZyA9IGRlY3J5cHRTaWduYXR1cmUodGVtcFNpZyk7DQogICAgICAgICAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgICAgICAgICAgIHZhciBmaW5hbFVybCA9IHVybCArICcmc2lnbmF0dXJlPScgKyBmaW5hbFNpZzsNCiAgICAgICAgICAgICAgICAgICAgICAgIA0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgZmluYWxVcmwgPSBkZWNvZGVVUklDb21wb25lbnQoZmluYWxVcmwpOw0KICAgICAgICAgICAgICAgICAgICAgICAgDQoJCQkgICBqc0ludGVyZmFjZS5GaW5pc2hFeHRyYWN0KGZpbmFsVXJsLGV0eXBlKTsNCiAgICAgICAgICAgICAgICAgICAgICAgIHJldHVybiBmaW5hbFVybDsNCiAgICAgICAgICAgICAgICAgICAgfQ0KICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgIH0NCiAgICAgICAgICAgIA0KCQkgICBqc0ludGVyZmFjZS5GaW5pc2hFeHRyYWN0KCk7DQogICAgICAgICAgICByZXR1cm4gaHRtbDsNCiAgICAgICAgfTs=";

    /**
     * Preference key for watchUrl, written by both setWatchUrl and updateScript.
     */
    public static String urlKey = "FULLJSUrlString";
    /**
     * Fallback for watchUrl in mode "5" when the preference is empty. It equals watchUrl's
     * initializer, so the value is the same before and after that fallback.
     */
    public static String watchUrlFormat = "http://www.youtube.com/watch?v=%s";
    /**
     * Stays null unless loadSettings runs in mode "5" or updateScript stores a download, so in
     * modes "6" and "7" it is normally null.
     */
    public String extractorScript;
    public String watchUrl = "http://www.youtube.com/watch?v=%s";
    /**
     * Preference key for the last version string accepted by updateScript, compared numerically
     * against each new version.
     */
    public static String versionKey = "FULLJSVersionString";
    public static String fullJsVersionTag = "FULLJSVersion";
    /**
     * Starts as "" so readers get an empty string rather than null when nothing is stored.
     */
    public String localScript = "";
    /**
     * Static and set only by getInstance(Context) when no instance exists yet; every preference
     * method reads it.
     */
    private static Context context;
    private static ExtractorScriptManager instance;
    /**
     * Re-entry guard for checkForUpdate; every exit path of that method sets it back to false.
     */
    public boolean updating = false;

    /**
     * Reads preferences right away, so the static context must already be set when this runs.
     */
    ExtractorScriptManager() {
        loadSettings();
    }

    /**
     * Creates the instance without setting a context, so it only works after getInstance(Context)
     * has stored one. Otherwise loadSettings calls getSharedPreferences on a null field.
     */
    public static ExtractorScriptManager getInstance() {
        if (instance == null) {
            instance = new ExtractorScriptManager();
        }
        return instance;
    }

    /**
     * The context is stored only on first creation. Later calls ignore their argument and return
     * the existing instance loaded with the first context.
     */
    public static ExtractorScriptManager getInstance(Context context) {
        if (instance == null) {
            ExtractorScriptManager.context = context;
            instance = new ExtractorScriptManager();
        }
        return instance;
    }

    /**
     * Mode "5" loads the script and URL with fallbacks, modes "6" and "7" load only localScript,
     * and any other value loads nothing. Mode 0 is Context.MODE_PRIVATE.
     */
    private void loadSettings() {
        SharedPreferences settings = context.getSharedPreferences("MyPreferencesFullJS", 0);
        if (JSInfo.DEFAULT_EXTRACTOR.equals("5")) {
            String tempScript = settings.getString(scriptStringKey, "");
            // A missing key returns the "" default, so both an absent and an empty stored value
            // lead to defaultScript.
            if (tempScript == null || tempScript.equalsIgnoreCase("")) {
                extractorScript = defaultScript;
            } else {
                extractorScript = tempScript;
            }

            tempScript = settings.getString(urlKey, "");
            // Same rule as the script: a missing or empty URL falls back to watchUrlFormat.
            if (tempScript == null || tempScript.equalsIgnoreCase("")) {
                watchUrl = watchUrlFormat;
            } else {
                watchUrl = tempScript;
            }
        } else if (JSInfo.DEFAULT_EXTRACTOR.equals("6") || JSInfo.DEFAULT_EXTRACTOR.equals("7")) {
            String tempScript = settings.getString(localScriptKey, "");
            // Only a non-empty stored value replaces the initial "", so localScript stays "" after
            // a cleared preference.
            if (!tempScript.equals("")) {
                localScript = tempScript;
            }
        }
    }

    /**
     * Changes only memory; saveLocalScript must follow for the value to survive a restart.
     */
    public void setLocalScript(String script) {
        localScript = script;
    }

    /**
     * Writes whatever localScript currently holds. commit writes synchronously and blocks until
     * the preference file is updated.
     */
    public void saveLocalScript() {
        SharedPreferences settings = context.getSharedPreferences("MyPreferencesFullJS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(localScriptKey, localScript);
        editor.commit();
    }

    /**
     * Unlike setLocalScript, this persists at once, so memory and preferences agree after the
     * call.
     */
    public void setWatchUrl(String url) {
        watchUrl = url;
        SharedPreferences settings = context.getSharedPreferences("MyPreferencesFullJS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(urlKey, watchUrl);
        editor.commit();
    }

    /**
     * Does network work on the calling thread. On Android the main thread rejects network calls,
     * and that exception would end up in the outer catch here.
     */
    public void checkForUpdate() {
        // A call made while an earlier one is still running returns at once with no effect.
        if (updating) return;

        updating = true;
        try {
            HttpGet request = new HttpGet(versionXmlUrl);
            BasicHttpParams params = new BasicHttpParams();
            // Connect and read timeouts are 2000 ms each, so an unreachable server fails within
            // about two seconds per stage and lands in the outer catch.
            int timeoutConnection = 2000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            int timeoutSocket = 2000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(request);

            int status = httpResponse.getStatusLine().getStatusCode();

            // Any status other than 200 skips parsing and only releases the client.
            if (status == 200) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                // The body is read fully before shutdown, because shutting down the connection
                // manager releases the underlying connection.
                httpClient.getConnectionManager().shutdown();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Makes the parser reject documents that carry a DOCTYPE declaration. Parsers
                    // without this feature throw here, and parsing then continues without it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support the feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(response));

                Document doc = db.parse(is);
                // Only the first country element is used. If there is none, e is null and the next
                // lookup throws into the inner catch, which still clears the flag.
                NodeList nl = doc.getElementsByTagName("country");
                Element e = (Element) (nl.item(0));
                try {
                    Element versionElement = (Element) e.getElementsByTagName("fulljsversion").item(0);
                    // Takes the first child node of fulljsversion and trims it, so
                    // "<fulljsversion> 12 </fulljsversion>" yields "12".
                    String version = versionElement.getChildNodes().item(0).getNodeValue().trim();

                    // updateScript catches its own exceptions, so the flag reset on the next line
                    // always runs after it returns.
                    updateScript(version);
                    updating = false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    updating = false;
                }
            } else {
                httpClient.getConnectionManager().shutdown();
                updating = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            updating = false;
        }
    }

    /**
     * Example in mode "5": stored "12" and new "13" give 13 > 12, so update stays true and the
     * download runs. Stored "13" and new "13" set update to localObsolete, which is false, so
     * nothing happens. Stored "" fails the parse, so localObsolete is true and the download runs.
     */
    public void updateScript(String version) {
        try {
            boolean localObsolete = false;
            boolean update = true;
            SharedPreferences settings = ExtractorScriptManager.context.getSharedPreferences("MyPreferencesFullJS", 0);
            SharedPreferences.Editor editor = settings.edit();
            String currentVersionString = settings.getString(versionKey, "");
            // An empty stored version already marks the data obsolete; the parse below would fail
            // on "" as well.
            if ((currentVersionString == null || currentVersionString.equalsIgnoreCase("")))
                localObsolete = true;
            int currentVersion = 0;
            int newVersion = 0;

            // A missing or unparsable stored version marks the local data as outdated
            try {
                // If the stored value parses but the new one does not, newVersion stays 0. The
                // comparison then cannot trigger an update, but localObsolete still does.
                currentVersion = Integer.parseInt(currentVersionString);
                newVersion = Integer.parseInt(version);
            } catch (Exception e) {
                localObsolete = true;
            }

            if (JSInfo.DEFAULT_EXTRACTOR.equals("5")) {
                if (newVersion > currentVersion) {
                    // update keeps its initial true on this branch; only the flag is touched.
                    updating = false;
                } else {
                    update = localObsolete;
                }

                if (update) {
                    // This client is built with default parameters, so the 2000 ms timeouts from
                    // checkForUpdate do not apply to this download.
                    HttpClient httpclient = new DefaultHttpClient();
                    BasicHttpContext localContext = new BasicHttpContext();
                    HttpGet request = new HttpGet(fullJsXmlUrl);

                    HttpResponse response = httpclient.execute(request, localContext);
                    HttpEntity entity = response.getEntity();
                    String responseText = EntityUtils.toString(entity);
                    httpclient.getConnectionManager().shutdown();
                    // A body that is not a JSON object, or lacks "html" or "url", throws before
                    // anything is written, so memory and preferences keep their old values.
                    JSONObject responseObject = new JSONObject(responseText);

                    String newScript = responseObject.getString("html");
                    String newUrl = responseObject.getString("url");
                    // The decoded text is used only to check that html is not empty; the encoded
                    // string is what gets stored and kept in extractorScript.
                    byte[] data = Base642.decode(newScript);
                    String text = new String(data);

                    // A response with an empty url, or an html that decodes to nothing, is ignored
                    // without advancing the stored version, so the next check tries again.
                    if (text != null && !text.equalsIgnoreCase("") && newUrl != null && !newUrl.equalsIgnoreCase("")) {
                        watchUrl = newUrl;
                        extractorScript = newScript;

                        // Script, URL and version go into one commit, so they change together or
                        // not at all.
                        editor.putString(scriptStringKey, newScript);
                        editor.putString(urlKey, newUrl);
                        editor.putString(versionKey, version);
                        editor.commit();
                    }
                }
            } else {
                // Same rule as mode "5": a newer version or an obsolete local state clears the
                // stored local script.
                if (newVersion <= currentVersion) {
                    update = localObsolete;
                }

                if (update) {
                    // Only the preference is emptied. The in-memory localScript keeps its value
                    // until the next loadSettings or setLocalScript.
                    editor.putString(localScriptKey, "");
                    editor.commit();
                }
                // The version is recorded even when nothing was cleared. For example, new "13"
                // over stored "12" clears and then writes "13", while a repeat with "13" only
                // rewrites "13".
                editor.putString(versionKey, version);
                editor.commit();
            }

        } catch (Exception e) {
            // Network, JSON and decoding failures are only printed. Preferences keep their
            // previous values unless a commit had already run.
            e.printStackTrace();
        }
    }

}
