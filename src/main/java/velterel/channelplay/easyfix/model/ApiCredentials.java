package velterel.channelplay.easyfix.model;

import java.io.Serializable;

/**
 * Fields are set only in the constructor; there are no setters, so values never change afterwards.
 */
public class ApiCredentials implements Serializable{

    private String key, secret, token;

    public ApiCredentials(String key, String secret, String token) {
        this.key = key;
        this.secret = secret;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

}
