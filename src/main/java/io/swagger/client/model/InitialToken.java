package io.swagger.client.model;

/** Token for the calls made before sign-in. */
public class InitialToken {
    private String signupToken;

    public String getSignupToken() {
        return signupToken;
    }
}
