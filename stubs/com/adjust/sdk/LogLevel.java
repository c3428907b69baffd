// Stand-in for the Adjust SDK's LogLevel: the attribution service is not rebuilt here.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only WARN here. The Adjust SDK's enum has more levels, such as VERBOSE and ERROR.
     */
    WARN
}
