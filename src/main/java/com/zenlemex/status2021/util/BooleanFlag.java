/*
 * Wraps one boolean, fixed at construction and read back through getEnabled.
 */
package com.zenlemex.status2021.util;

public class BooleanFlag {

    private boolean enabled;

    public BooleanFlag(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getEnabled()
    {
        return enabled;
    }
}
