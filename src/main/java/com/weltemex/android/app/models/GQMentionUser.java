package com.weltemex.android.app.models;

/**
 * Represents a person who can be @mentioned in a comment. The email is the mention key; "all"
 * stands for everyone with access.
 */
public class GQMentionUser extends GQModel {

    // Public fields
    public String email;
    public String name;
    public String picUrl;

    public GQMentionUser(String email, String name, String picUrl) {
        this.email = email;
        this.name = name;
        this.picUrl = picUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
