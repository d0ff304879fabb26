/*
 * Keeps the SDK's session in two private SharedPreferences files. ipsdk_session holds the user,
 * flags, client id and secret, selected application, organization JSON and cached lists;
 * ipsdk_keys holds the keys and the saved login. Objects are written as Gson JSON and parsed again
 * on every read, so each getter returns a new object reflecting the last write. Writes use
 * apply(), which updates the in-memory values at once and saves to disk in the background. Checks
 * built on the stored user return false when no user is saved.
 */
package org.zenvenix.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvenix.player.restapi.model.CategoryData;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;

/**
 * The SDK's persistent session. The keys and remember-me login live in their own file, which
 * clearSession leaves alone; everything else is dropped by it.
 */
public class AppSessionManager {
    private final SharedPreferences prefs;
    private final SharedPreferences keys;
    private final Gson gson = new Gson();

    public AppSessionManager(Context context) {
        prefs = context.getSharedPreferences("ipsdk_session", Context.MODE_PRIVATE);
        keys = context.getSharedPreferences("ipsdk_keys", Context.MODE_PRIVATE);
    }

    public String getOrgKey() { return keys.getString("org_key", null); }
    public String getSecretKey() { return keys.getString("secret_key", null); }
    public void setCredentials(String orgKey, String secretKey) {
        keys.edit().putString("org_key", orgKey).putString("secret_key", secretKey).apply();
    }
    public boolean isSsoRequest() { return keys.getBoolean("sso_request", false); }
    public void setSsoRequest(boolean ssoRequest) { keys.edit().putBoolean("sso_request", ssoRequest).apply(); }

    public boolean isRememberMe() { return keys.getBoolean("remember_me", false); }
    public void setRememberMe(boolean rememberMe) { keys.edit().putBoolean("remember_me", rememberMe).apply(); }
    public void saveCredentials(String email, String password) {
        keys.edit().putString("saved_email", email).putString("saved_password", password).apply();
    }
    public String getSavedEmail() { return keys.getString("saved_email", null); }
    public String getSavedPassword() { return keys.getString("saved_password", null); }

    /**
     * After this, isLoggedIn and isRegistered read false, isPlayerMode reads true again, getUser
     * returns null, getTours and getCategories return empty lists and the JSON getters return
     * empty objects.
     */
    public void clearSession() { prefs.edit().clear().apply(); }
    public void clear() { clearSession(); }

    /**
     * Gson returns null for a missing entry; each call builds a new User, so changes made to it
     * are lost unless passed to saveUser.
     */
    public User getUser() { return gson.fromJson(prefs.getString("user", null), User.class); }
    public User getUserDetails() { return getUser(); }
    public User getUserSession() { return getUser(); }
    /**
     * The whole user is replaced; saving null stores the text null, which getUser reads back as
     * null.
     */
    public void saveUser(User user) { putString("user", gson.toJson(user)); }
    public void saveUserDetails(User user) { saveUser(user); }

    public String getAccessToken() {
        User user = getUser();
        return user == null ? null : user.getAccesstoken();
    }

    public boolean isLoggedIn() { return prefs.getBoolean("logged_in", false); }
    public void setLoggedIn(boolean loggedIn) { putBoolean("logged_in", loggedIn); }
    /**
     * Needs both the flag and a token: a logged_in flag with a saved user lacking an access token
     * gives false.
     */
    public boolean isSessionActive() { return isLoggedIn() && getAccessToken() != null; }
    public boolean isGuest() { return !isLoggedIn(); }

    public boolean isRegistered() { return prefs.getBoolean("registered", false); }
    public void setRegistered(boolean registered) { putBoolean("registered", registered); }
    public String getAppClientId() { return prefs.getString("app_client_id", null); }
    public void setAppClientId(String appClientId) { putString("app_client_id", appClientId); }
    public String getAppClientSecret() { return prefs.getString("app_client_secret", null); }
    public void setAppClientSecret(String appClientSecret) { putString("app_client_secret", appClientSecret); }

    /**
     * PlayerService signs its guide analytics with this value: it is the client secret.
     */
    public String getAppSessionId() { return getAppClientSecret(); }

    public void setAppVersion(String appVersion) { putString("app_version", appVersion); }
    public String getAppVersion() { return prefs.getString("app_version", null); }

    /**
     * Tours are matched to screens by class name, so the screen name is the app URL.
     */
    public void setCurrentActivityName(String activityName) { putString("app_url", activityName); }
    public String getAppUrl() { return prefs.getString("app_url", null); }

    public String getApplicationId() { return prefs.getString("application_id", null); }
    public void setApplicationId(String applicationId) { putString("application_id", applicationId); }
    public void setSelectedAppId(String applicationId) { setApplicationId(applicationId); }
    public void setApplicationTitle(String title) { putString("application_title", title); }

    /**
     * True once the user's role is the one it has in the selected application.
     */
    public boolean isApplicationSet() {
        User user = getUser();
        String appId = getApplicationId();
        // TextUtils.equals treats two nulls as equal, so a user with neither a role nor a role for
        // the selected application also passes.
        return user != null && appId != null && TextUtils.equals(user.getRole(), user.getAppRole(appId));
    }

    public boolean hasOrganization() {
        User user = getUser();
        return user != null && user.getOrganizationId() != null;
    }

    public boolean hasAccess() {
        User user = getUser();
        String appId = getApplicationId();
        // True only when the role for the selected application is exactly "owner"; the comparison
        // is case-sensitive.
        return user != null && appId != null && "owner".equals(user.getAppRole(appId));
    }

    public boolean isAdmin() {
        User user = getUser();
        // A substring test on the original role: "admin" and "super_admin" pass, "Admin" does not.
        return user != null && user.getOriginal_role() != null && user.getOriginal_role().contains("admin");
    }

    public boolean isAdminMode() { return prefs.getBoolean("admin_mode", false); }
    public void setAdminMode(boolean adminMode) { putBoolean("admin_mode", adminMode); }

    /**
     * Player mode is on until the user switches it off.
     */
    public boolean isPlayerMode() { return prefs.getBoolean("player_mode", true); }
    /**
     * Because player_mode lives in the session file, clearSession turns player mode back on.
     */
    public void setPlayerMode(boolean playerMode) { putBoolean("player_mode", playerMode); }

    public String getOrgJson() { return prefs.getString("org_json", null); }
    public void setOrgJson(String orgJson) { putString("org_json", orgJson); }
    public OrgJsonResponse getOrgJsonResponse() {
        return gson.fromJson(prefs.getString("org_json_response", null), OrgJsonResponse.class);
    }
    public void setOrgJsonResponse(OrgJsonResponse response) { putString("org_json_response", gson.toJson(response)); }
    public void setLastUpdatedTime(String time) { putString("last_updated_time", time); }

    /**
     * Returns a new list on each call, empty when nothing is cached; edits to it are kept only
     * after setTours.
     */
    public List<Tour> getTours() { return getList("tours", new TypeToken<ArrayList<Tour>>() {}); }
    public void setTours(List<Tour> tours) { putString("tours", gson.toJson(tours)); }
    public List<CategoryData> getCategories() { return getList("categories", new TypeToken<ArrayList<CategoryData>>() {}); }
    public void setCategories(List<CategoryData> categories) { putString("categories", gson.toJson(categories)); }

    /**
     * The "{}" default gives an empty object when nothing is cached; stored text that is not a
     * JSON object makes the constructor throw JSONException.
     */
    public JSONObject getTourCache() throws JSONException { return new JSONObject(prefs.getString("tour_cache", "{}")); }

    public JSONObject getNotificationStatusList() throws JSONException {
        return new JSONObject(prefs.getString("notification_status", "{}"));
    }
    /**
     * Takes already serialized text, which getNotificationStatusList must later be able to parse
     * as a JSON object.
     */
    public void saveNotificationStatusList(String statuses) { putString("notification_status", statuses); }

    public boolean isTooltipEnabled() { return isLoggedIn(); }

    public boolean isTooltipAvailable() {
        for (Tour tour : getTours()) {
            // Scans the cached tours and stops at the first whose type contains "smartTip"
            // (case-sensitive); an empty cache gives false.
            if (tour.tour_type != null && tour.tour_type.contains("smartTip")) return true;
        }
        return false;
    }

    private <T> List<T> getList(String key, TypeToken<ArrayList<T>> type) {
        // The TypeToken carries the element type, so Gson builds Tour or CategoryData objects
        // rather than maps; a missing entry parses to null and becomes a new empty list.
        List<T> list = gson.fromJson(prefs.getString(key, null), type.getType());
        return list == null ? new ArrayList<>() : list;
    }

    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
}
