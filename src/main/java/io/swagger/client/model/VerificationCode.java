package io.swagger.client.model;

/** A mobile no and the reset code sent to it. */
public class VerificationCode {
    private String phone;
    private String code;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
