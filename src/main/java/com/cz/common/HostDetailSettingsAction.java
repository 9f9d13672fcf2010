/*
 * Declares three operations: check returns an int, while save and send return nothing.
 */
package com.cz.common;

public interface HostDetailSettingsAction {
    int check();
    void save();
    void send();
}
