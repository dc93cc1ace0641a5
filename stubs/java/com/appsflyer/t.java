/*
 * Stand-in for the attribution SDK's callback type (an attribution service that can't be had
 * here): the interface that the project's AppsFlyerLib$4 implements.
 */
package com.appsflyer;

import java.util.Map;

public final class t {
    private t() {
    }

    public interface b {
        void ˎ(Map<String, String> map);

        void ॱ(String s);
    }
}
