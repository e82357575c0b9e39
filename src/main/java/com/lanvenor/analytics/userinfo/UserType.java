/*
 * Short constants that tag a user as default, recall or fact type.
 */
package com.lanvenor.analytics.userinfo;

public interface UserType {
    public short USER_TYPE_DEFAULT = 1;
    public short USER_TYPE_RECALL = 2;
    public short USER_TYPE_FACT = 3;
}
