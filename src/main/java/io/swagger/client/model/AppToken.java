package io.swagger.client.model;

/** The app key that initialize checks. */
public class AppToken {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }
}
