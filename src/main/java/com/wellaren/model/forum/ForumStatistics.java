/*
 * The figures are boxed Integers, so absent ones stay null and JSON integers assign directly
 * through AccountSession's reflection.
 */
package com.wellaren.model.forum;

/** The forum's figures; a figure the server does not send stays null. */
public final class ForumStatistics {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
