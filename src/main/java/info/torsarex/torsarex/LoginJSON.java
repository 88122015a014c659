package info.torsarex.torsarex;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the login reply; fields stay null when the JSON does not contain them.
 */
class TwoStepJSON {

    private String response_code;

    private String response;

    private String request;

    /**
     * The JSON key is "session", and it is stored as the session string after a successful check.
     */
    @SerializedName("session") private String sessionuser;

    public TwoStepJSON() {
    }

    public TwoStepJSON(String response_code, String response, String request, String sessionuser) {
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
}
