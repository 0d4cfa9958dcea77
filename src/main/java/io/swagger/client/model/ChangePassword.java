package io.swagger.client.model;

/** New passcode of the signed-in user. */
public class ChangePassword {
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
