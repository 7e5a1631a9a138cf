/*
 * Holds an email address with its authorization flag and two further strings, emailLastAuthed and
 * emailAuthCreated, each with a getter and a setter.
 */
package com.tornetia.userapp.DatabaseObjects;

import org.json.JSONObject;

public class UserEmail {
    /**
     * The only constructor always replaces this false default with its argument.
     */
    private boolean emailAuthorized = false;
    private String email;
    private String emailLastAuthed;
    private String emailAuthCreated;

    public UserEmail(boolean emailAuthorized, String email, String emailLastAuthed, String emailAuthCreated) {
        this.emailAuthorized = emailAuthorized;
        this.email = email;
        this.emailLastAuthed = emailLastAuthed;
        this.emailAuthCreated = emailAuthCreated;
    }

    public boolean isEmailAuthorized() {
        return emailAuthorized;
    }

    /**
     * Maps the flag to an int: 1 for true, 0 for false.
     */
    public int isEmailAuthorizedInt() {
        return (emailAuthorized ? 1 : 0);
    }

    public void setEmailAuthorized(boolean emailAuthorized) {
        this.emailAuthorized = emailAuthorized;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailLastAuthed() {
        return emailLastAuthed;
    }

    public void setEmailLastAuthed(String emailLastAuthed) {
        this.emailLastAuthed = emailLastAuthed;
    }

    public String getEmailAuthCreated() {
        return emailAuthCreated;
    }

    public void setEmailAuthCreated(String emailAuthCreated) {
        this.emailAuthCreated = emailAuthCreated;
    }

    public JSONObject getEmailJsonObject() {
        JSONObject emailObject = new JSONObject();

        return emailObject;
    }

}
