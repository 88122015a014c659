package info.torsarex.torsarex;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson target for the login reply; fields stay null when the JSON does not contain them.
 */
public class LoginJSON {

    /**
     * The reply parsed, or null when it is empty or not JSON, which the callers show as a failed
     * request.
     */
    static LoginJSON parse(Gson gson, String reply) {
        try {
            return gson.fromJson(reply, LoginJSON.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Kept as text, so callers compare it with "200" rather than a number.
     */
    private String response_code;

    /**
     * "OK" with a session; "2step" when the account needs its two-step code first.
     */
    private String response;

    private String request;

    /**
     * The JSON key is "session", and it is stored as the session string after a successful check.
     */
    @SerializedName("session") private String sessionuser;

    /**
     * Milliseconds the app waits before it reloads.
     */
    private Long reload_timeout;

    private String app_msg;

    private String account_currency;

    /**
     * Account id to account name; callers write the map back as JSON to read it into a sorted map.
     */
    private Map<String, String> current_user;

    private Map<String, String> change_user;

    /**
     * Used by Gson; keys it does not find leave their fields null.
     */
    public LoginJSON() {
    }

    /**
     * The other fields stay null.
     */
    public LoginJSON(String response_code, String response, String request, String sessionuser) {
        this.response_code = response_code;
        this.response = response;
        this.request = request;
        this.sessionuser = sessionuser;
    }

    public String getResponse_code() {
        return response_code;
    }

    public String getResponse() {
        return response;
    }

    public String getRequest() {
        return request;
    }

    public String getSessionuser() {
        return sessionuser;
    }

    public Long getReload_timeout() {
        return reload_timeout;
    }

    public String getApp_msg() {
        return app_msg;
    }

    public String getAccount_currency() {
        return account_currency;
    }

    public Map<String, String> getCurrent_user() {
        return current_user;
    }

    public Map<String, String> getChange_user() {
        return change_user;
    }
}
