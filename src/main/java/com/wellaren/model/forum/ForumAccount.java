/*
 * Holds per-module state that AccountSession fills in: forumConfig from loadForumConfig, user from
 * loadUser and session from login. A permission is true only when its flag is exactly "1"; "0",
 * null or any other text gives false.
 */
package com.wellaren.model.forum;

/**
 * One forum module as the app knows it: its config flags, the signed-in user and the session.
 * Each permission is false while no config is loaded.
 */
public final class ForumAccount {
    public final long moduleId;
    public ForumConfig forumConfig;
    public ForumUser user;
    public String session;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canGuestSearch() {
        return forumConfig != null && "1".equals(forumConfig.guestSearch);
    }

    public boolean canPrivateMessage() {
        return forumConfig != null && "1".equals(forumConfig.privateMessage);
    }

    public boolean canConversation() {
        return forumConfig != null && "1".equals(forumConfig.conversation);
    }

    public boolean isMemberListDisabled() {
        return forumConfig != null && "1".equals(forumConfig.memberListDisabled);
    }
}
