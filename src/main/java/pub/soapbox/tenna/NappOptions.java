package pub.soapbox.tenna;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The options a site passes with a notification, read as the Notification API reads them, plus
 * the "url" a click opens.
 */
final class NappOptions {

    /** A button on the notification; one of type "text" takes a typed reply. */
    static final class Action {
        final String action;
        final String title;
        final String icon;
        final boolean input;
        final String placeholder;

        private Action(JSONObject json) {
            action = text(json, "action");
            title = text(json, "title");
            icon = source(json, "icon");
            input = "text".equals(text(json, "type"));
            placeholder = source(json, "placeholder");
        }
    }

    /** Never null; "" when the notification has no tag. */
    final String tag;
    /** The same-site path a click opens, or null. */
    final String url;
    final boolean silent;
    final boolean renotify;
    /** In ms; 0 when absent. */
    final long timestamp;
    /** Never null. */
    final String body;
    final String icon;
    final String badge;
    final String image;
    final long[] vibrate;
    final List<Action> actions = new ArrayList<>();

    private NappOptions(JSONObject json) {
        tag = text(json, "tag");
        url = path(source(json, "url"));
        silent = json.optBoolean("silent", false);
        renotify = json.optBoolean("renotify", false);
        timestamp = json.optLong("timestamp", 0);
        body = text(json, "body");
        icon = source(json, "icon");
        badge = source(json, "badge");
        image = source(json, "image");
        JSONArray pattern = json.optJSONArray("vibrate");
        vibrate = pattern == null ? null : new long[pattern.length()];
        for (int i = 0; vibrate != null && i < vibrate.length; i++) {
            vibrate[i] = pattern.optLong(i);
        }
        JSONArray given = json.optJSONArray("actions");
        for (int i = 0; given != null && i < given.length(); i++) {
            // An entry that is not an object is skipped.
            JSONObject each = given.optJSONObject(i);
            if (each != null) actions.add(new Action(each));
        }
    }

    /** The options, with the defaults for whatever is missing; null gives all the defaults. */
    static NappOptions parse(JSONObject options) {
        return new NappOptions(options == null ? new JSONObject() : options);
    }

    /** The title to show: the site's label when the site gave an empty one. */
    static String title(String title, String label) {
        return title == null || title.isEmpty() ? label : title;
    }

    /**
     * A same-site path with exactly one leading slash, or null for anything that is not a path,
     * so a page can never name another site. "//other.site/x" becomes "/other.site/x".
     */
    static String path(String requested) {
        if (requested == null || !requested.startsWith("/")) return null;
        // URL parsers drop tabs and newlines and read a backslash as a slash, so any of them
        // among the leading slashes could still make "//other.site".
        return "/" + requested.replaceAll("[\t\n\r]", "").replaceFirst("^[/\\\\]+", "");
    }

    /** A string option, "" when absent or null. */
    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    /** A string option, null when absent, null or empty. */
    private static String source(JSONObject json, String name) {
        String value = text(json, name);
        return value.isEmpty() ? null : value;
    }
}
