/*
 * Holds a user's id, display name, client and language as public fields.
 */
package com.pelbefen.tasks.entity;

public class User {
    public String userId;
    public String name;
    public String client;
    public String language;

    public User(String userId, String name, String client, String language) {
        this.userId = userId;
        this.name = name;
        this.client = client;
        this.language = language;
    }
}
