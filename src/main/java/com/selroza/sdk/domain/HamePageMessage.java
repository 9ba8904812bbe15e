/*
 * Callback that takes a window-visibility flag. showLogin supplies one, and WindowReal calls it
 * with false.
 */
package com.selroza.sdk.domain;

public interface HamePageMessage {
    void sendMessage(boolean windowIsShow);
}
