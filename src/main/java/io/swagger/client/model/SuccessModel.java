package io.swagger.client.model;

/** Plain success reply. */
public class SuccessModel {
    private Boolean success;
    private String message;
}
