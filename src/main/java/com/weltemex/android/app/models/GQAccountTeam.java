package com.weltemex.android.app.models;

import android.text.TextUtils;

/**
 * Represents a WelteMex account-team relation
 */
public class GQAccountTeam extends GQModel {

    // Public members
    public int id;
    public String key;
    public String teamKey;
    public int rowOrder;
    public String dateCreated;
    /**
     * Role string compared by the checks below. A null or unknown value fails every check.
     */
    public String access;

    /**
     * Checks if an account is authorized to manage queues in this team
     *
     * @return boolean Is managing queues authorized.
     */
    public boolean managingQueuesAuthorized() {
        // Owners and managers may manage, order and recolor/rename queues. Only owners may rename
        // the team.
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager");
    }

    /**
     * Checks if an account is authorized to order queues in this team
     *
     * @return boolean Is ordering queues authorized.
     */
    public boolean orderQueuesAuthorized() {
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager");
    }

    /**
     * Checks if an account is authorized to rename this team
     *
     * @return boolean Is renaming authorized.
     */
    public boolean renamingAuthorized() {
        // Owner only; managers are refused here even though they pass the queue checks.
        return TextUtils.equals(access, "owner");
    }

    /**
     * Checks if an account is authorized to change the color of this team's queues
     *
     * @return boolean Is changing queue color authorized.
     */
    public boolean updatingQueueColorAuthorized() {
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager");
    }

    /**
     * Checks if an account is authorized to change the name of this team's queues
     *
     * @return boolean Is changing queue name authorized.
     */
    public boolean updatingQueueNameAuthorized() {
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager");
    }

    /**
     * Checks if an account is authorized to see/update the notes of this team's queues
     *
     * @return boolean Is updating queue notes authorized.
     */
    public boolean updatingQueueNotesAuthorized() {
        // Collaborators also pass here, in addition to owners and managers. This is the widest set
        // of roles in this class.
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager") || TextUtils.equals(access, "collaborator");
    }

    /**
     * Checks if an account is authorized to create queues and change queue data in this team
     *
     * @return boolean Is updating queues authorized.
     */
    public boolean updatingQueuesAuthorized() {
        return TextUtils.equals(access, "owner") || TextUtils.equals(access,
                "manager") || TextUtils.equals(access, "collaborator");
    }
}
