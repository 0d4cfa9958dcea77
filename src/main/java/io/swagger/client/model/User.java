/*
 * Serves both as the sign-in request body and as the account reply. Only username, password,
 * grantType and phone have setters, and Gson leaves out null fields, so a sign-in body carries
 * just what was set. Replies fill the rest, including token and role.
 */
package io.swagger.client.model;

/** A user account (role "3" driver, "2" passenger) as the server sends it, with its token. */
public class User {
    /**
     * Gson writes this as the string custom.
     */
    public enum GrantTypeEnum {custom}

    private Integer id;
    private String username;
    private String password;
    private GrantTypeEnum grantType;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String image;
    private String role;
    /**
     * Filled only from the server's reply, since the client has no setter for it.
     */
    private String token;
    private Double rate;

    public Integer getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGrantType(GrantTypeEnum grantType) {
        this.grantType = grantType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public String getRole() {
        return role;
    }

    public String getToken() {
        return token;
    }

    public Double getRate() {
        return rate;
    }
}
