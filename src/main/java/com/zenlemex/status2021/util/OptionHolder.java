/*
 * Has no fields; its constructor takes an option string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class OptionHolder {

    public OptionHolder(String option)
    {


    }
}
