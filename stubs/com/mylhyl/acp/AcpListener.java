/*
 * Stand-in for the com.mylhyl.acp permission library (see Acp): the result callbacks.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
