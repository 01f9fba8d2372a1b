/*
 * Small replacement for the permission helper: the answer to a permission request.
 */
package com.torvenix.permissions;

import java.util.List;

public interface OnPermission {

    /** granted: the permissions granted; isAll: every asked permission was granted. */
    void hasPermission(List<String> granted, boolean isAll);

    /** denied: the permissions denied; quick: denied without asking the user again. */
    void noPermission(List<String> denied, boolean quick);
}
