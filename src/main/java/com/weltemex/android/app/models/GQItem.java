package com.weltemex.android.app.models;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Represents a WelteMex item model.
 */
public class GQItem extends GQModel {

    // Public fields
    public int id;
    public String key;
    public String accountKey;
    public String queueKey;
    public String dateCreated;
    public String description;
    public String notes;
    public String reminderType;
    public String reminderAmount;
    public String position;
    public boolean crossed;
    public boolean completed;
    public String dateCompleted;
    public String dateTrashed;
    public String numOpen;
    public String numCompleted;
    public String duration;
    public String tags;
    public boolean tagsLocked;
    public boolean trashed;
    public String teamKey;
    public String teamName;
    public String teamAccess;
    public String dueDate;
    public boolean dueTime;
    public String parentItemKey;
    public String parentItemDescription;
    public int numComments;
    public GQRecurRule recurRule;
    public String assignmentOwnerKey; // Key of the original item owner

    public String queueName;
    public String queueClassName;
    public String ownerAcctKey;
    public String ownerEmail;
    public boolean owner;
    public boolean assignmentOnly;
    public boolean editingAllowed;
    public String restoreQueueKey;
    public String restoreParentItemKey;

    // Attachment support for Google Drive
    public ArrayList<GQAttachment> attachments;
    public String categoryKey;
    public String categoryName;
    public ArrayList<String> assignList;

    /**
     * Utility method to check if an item is an assignment
     */
    public boolean isAssignment() {
        // Any non-null owner key, even an empty one, makes this an assignment.
        return assignmentOwnerKey != null;
    }

    /**
     * Checks whether a team item can enable collaboration by another user
     *
     * @return boolean Is collaboration authorized.
     */
    public boolean collaboratingAuthorized() {
        // editingAllowed grants this regardless of role. Otherwise owner, manager or collaborator
        // is required, and a null teamAccess fails.
        return editingAllowed ||
                TextUtils.equals(teamAccess, "owner") ||
                TextUtils.equals(teamAccess, "manager") ||
                TextUtils.equals(teamAccess, "collaborator");
    }

    /**
     * Checks whether an item can be commented on by a user
     *
     * @return boolean Is commenting authorized.
     */
    public boolean commentingAuthorized() {
        // The widest check. Commenters may comment but not complete, and completers may do both.
        return editingAllowed ||
                TextUtils.equals(teamAccess, "owner") ||
                TextUtils.equals(teamAccess, "manager") ||
                TextUtils.equals(teamAccess, "collaborator") ||
                TextUtils.equals(teamAccess, "completer") ||
                TextUtils.equals(teamAccess, "commenter");
    }

    /**
     * Checks whether an item can be completed by a user
     *
     * @return boolean Is completing authorized.
     */
    public boolean completingAuthorized() {
        // Completers pass here but not the collaborating check.
        return editingAllowed ||
                TextUtils.equals(teamAccess, "owner") ||
                TextUtils.equals(teamAccess, "manager") ||
                TextUtils.equals(teamAccess, "collaborator") ||
                TextUtils.equals(teamAccess, "completer");
    }
}
