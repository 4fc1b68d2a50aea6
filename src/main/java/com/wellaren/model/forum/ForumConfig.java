/*
 * Filled by reflection from the config reply's keys, so each flag must arrive as a JSON string.
 */
package com.wellaren.model.forum;

/** The forum's "1"/"0" flags, named as the server sends them. */
public final class ForumConfig {
    public String signUpEnabled;
    public String guestMemberList;
    public String guestSearch;
    public String privateMessage;
    public String conversation;
    public String memberListDisabled;
}
