package com.pelbefen.tasks.entity;

/**
 * This class keeps information about the environment in which the user is logged in.
 *
 */
public class Environment {

    public System system;
    public User user;

    /**
     * Both references are stored as given.
     */
    public Environment(System system, User user) {
        this.system = system;
        this.user = user;
    }
}
