package com.fennevo.app.model;

/**
 * A device contact group; active when the user tracks its members.
 */
public class ContactGroup {

    private String groupId;
    private String title;
    private boolean active;

    public ContactGroup(String groupId, String title) {
        this.groupId = groupId;
        this.title = title;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
