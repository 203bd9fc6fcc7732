/*
 * Has no fields; its constructor takes a payload string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class PayloadHolder {

    public PayloadHolder(String payload)
    {


    }
}
