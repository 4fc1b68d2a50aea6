/*
 * Talks to the forum over HTTP. Every public request method goes through call, which form-encodes
 * name/value pairs, POSTs them to ForumUrl plus a path, and parses the JSON reply into a Response.
 * The session token and cookie are fields shared by all calls; they are replaced whenever a reply
 * sends new ones and cleared only by signIn. ForumAccount objects are created on demand for each
 * module and receive what loadForumConfig, loadUser and login fetch. Each method blocks on the
 * network, so callers run them off the UI thread.
 */
package com.wellaren.manager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUser;
import com.wellaren.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The forum client: form posts to the forum at the config's ForumUrl, JSON replies. One session
 * (its token and cookies) is held at a time and goes with each request; what it loads goes to the
 * module's account from getAccount.
 */
public final class AccountSession {
    private final ApplicationContext appContext;
    /**
     * Holds one ForumAccount for each module id, created on first request and kept for the life of
     * this object.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<>();
    public String sessionToken;
    public String sessionCookies;

    public AccountSession(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Always returns the same instance for a module id, so whatever is written into it is seen by
     * every later caller.
     */
    public ForumAccount getAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean isSignedIn() {
        // True while any token is held, a guest's included. ForumAccount.isSignedIn instead checks
        // for a loaded user.
        return sessionToken != null;
    }

    public void loadForumConfig(long moduleId) throws Exception {
        // A refused reply has null data, so a refusal also clears any config loaded earlier.
        getAccount(moduleId).forumConfig = call("config", new ForumConfig()).data;
    }

    /** Opens a new session: a member's with a name and password, a guest's without them. */
    public Response<Object> signIn(String userName, String password) throws Exception {
        // Both values are cleared before the request, so the login goes out without the old
        // session and a refused login leaves isSignedIn false.
        sessionToken = null;
        sessionCookies = null;
        // A null name or password is left out of the body, so signIn(null, null) posts an empty
        // form.
        return call("login", null, "userName", userName, "password", password);
    }

    /** Registers a new member; the session is left as it is. */
    public Response<Object> register(String userName, String password) throws Exception {
        return call("register", null, "userName", userName, "password", password);
    }

    /** Sets the account's user when the session is a member's. */
    public void loadUser(long moduleId) throws Exception {
        Response<ForumUser> response = call("user", new ForumUser());
        // A refused reply leaves the account's user as it was.
        if (response.success) {
            getAccount(moduleId).user = response.data;
        }
    }

    public boolean signOut(long moduleId) {
        try {
            // The held token and cookie are not cleared here; they change only if the reply sends
            // new ones.
            return call("logout", null).success;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /** Signs in with the module's stored name and password, or as a guest without them. */
    public void login(long moduleId) throws Exception {
        ForumAccount forumAccount = getAccount(moduleId);
        // The sign-in reply is not checked. After a refusal sessionToken is null, and that null is
        // what the account records.
        signIn(appContext.credentialStore.getUserName(forumAccount), appContext.credentialStore.getPassword(forumAccount));
        forumAccount.session = sessionToken;
    }

    public Response<ForumStatistics> getStatistics(long moduleId) throws Exception {
        return call("statistics", new ForumStatistics());
    }

    /**
     * One of the forum's lists, a line an item: "members", "search" (by "query"), the member's
     * "messages" and "conversations", or the "profile" of a "userId".
     */
    public Response<List<String>> getList(long moduleId, String list, String... params) throws Exception {
        // The list starts empty and receives the reply's items array on success. The extra params
        // are name/value pairs, for example "query", "cats".
        return call(list, new ArrayList<String>(), params);
    }

    /**
     * Posts the name/value pairs to the forum and reads its reply. A session token or cookie the
     * forum sends is kept. On success, data's public fields are filled from the reply's keys, or a list data
     * from the reply's items.
     */
    @SuppressWarnings("unchecked")
    private <T> Response<T> call(String path, T data, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params must hold pairs, each a name then a value; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, "userName","alice","password","wonderland"
        // gives "userName=alice&password=wonderland&", trailing ampersand included.
        for (int i = 0; i < params.length; i += 2) {
            // Pairs with a null value are dropped. Only values are URL-encoded; names are sent as
            // given.
            if (params[i + 1] != null) {
                body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
            }
        }
        // ForumUrl is read on every call, so changing the config redirects later requests without
        // a new session object.
        HttpURLConnection connection = (HttpURLConnection) new URL(appContext.configManager.config.ForumUrl + "/" + path).openConnection();
        connection.setDoOutput(true);
        if (sessionCookies != null) {
            connection.setRequestProperty("Cookie", sessionCookies);
        }
        if (sessionToken != null) {
            connection.setRequestProperty("X-Session-Token", sessionToken);
        }
        // Writing the body sends the POST, and the reply headers can be read only after it.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        if (connection.getHeaderField("Set-Cookie") != null) {
            // Only the part before the first ';' is kept. For example, "sid=abc; Path=/" becomes
            // "sid=abc".
            sessionCookies = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        if (connection.getHeaderField("X-Session-Token") != null) {
            // A reply without this header keeps the current token.
            sessionToken = connection.getHeaderField("X-Session-Token");
        }
        JSONObject json;
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream a single token. An HTTP error status makes
            // getInputStream throw IOException, and an empty body makes next throw, so both reach
            // the caller as exceptions rather than as a Response.
            json = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        Response<T> response = new Response<>();
        // A missing success key reads as false, and a missing message as null.
        response.success = json.optBoolean("success");
        response.message = json.optString("message", null);
        // On failure data is not attached, so Response.data stays null.
        if (response.success && data != null) {
            for (Field field : data.getClass().getFields()) {
                if (json.has(field.getName())) {
                    // Raw JSON values are assigned by reflection. A value the field's type cannot
                    // hold, such as a JSON number into a String field, makes set throw
                    // IllegalArgumentException.
                    field.set(data, json.get(field.getName()));
                }
            }
            // Only list data reads items, and for a list the key is required: getJSONArray throws
            // JSONException if it is absent.
            JSONArray items = data instanceof List ? json.getJSONArray("items") : new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                ((List<Object>) data).add(items.get(i));
            }
            response.data = data;
        }
        return response;
    }

    /** A forum reply: whether it succeeded, what it carried, and the forum's message. */
    public static final class Response<T> {
        public boolean success;
        /**
         * Null unless the call succeeded and was given a data object.
         */
        public T data;
        public String message;
    }
}
