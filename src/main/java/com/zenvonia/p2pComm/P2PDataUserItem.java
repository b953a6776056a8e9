/*
 * Plain holder for one device account, with public User, Pwd and Right fields defaulting to empty
 * or 0.
 */
package com.zenvonia.p2pComm;

/**
 * One device account.
 */
public class P2PDataUserItem {
    public String User = "";
    public String Pwd = "";
    public int Right = 0;
}
