package com.beldarex.loveeditor.data;

/**
 * User/GetDetail's reply; no field is read yet.
 */
public class UserInfo {
}
