package io.github.britevel.zerohourreforged;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.R;

/** The release channel: the list of game data branches, their files and the server list. */
final class Channel {
    private Channel() {}

    /** The list's URL from the zh_channel setting, or null when it is empty or not http(s). */
    static String channelUrl(Context context) {
        String url = context.getString(R.string.zh_channel).trim();
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") ? url : null;
    }

    /**
     * A comparable number for a dotted version of up to four parts: "1.2" and "1.2.0" are equal.
     * 0 for null, empty or malformed, which matches no branch.
     */
    static long versionCode(String version) {
        if (version == null || !version.matches("\\d{1,4}(\\.\\d{1,4}){0,3}")) {
            return 0;
        }
        String[] parts = version.split("\\.");
        long code = 0;
        for (int i = 0; i < 4; i++) {
            code = code * 10_000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return code;
    }

    /** A published file's URL: the relative path, each segment encoded, against the list's folder. */
    static String fileUrl(String channel, String path) {
        if (channel == null) {
            return null;
        }
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = Uri.encode(segments[i]);
        }
        try {
            return new URL(new URL(channel), String.join("/", segments)).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The published list, or null when the channel is unreachable or the list is not JSON. */
    static JSONObject list(Context context) {
        String url = channelUrl(context);
        if (url == null) {
            return null;
        }
        try {
            return new JSONObject(new String(Servers.get(url), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
