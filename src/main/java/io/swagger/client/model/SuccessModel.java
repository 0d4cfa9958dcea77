package io.swagger.client.model;

/** Plain success reply. */
public class SuccessModel {
    private Boolean success;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
