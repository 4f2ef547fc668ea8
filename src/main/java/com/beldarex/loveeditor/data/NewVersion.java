package com.beldarex.loveeditor.data;

/**
 * Update/GetNewest's reply; no field is read yet.
 */
public class NewVersion {
}
