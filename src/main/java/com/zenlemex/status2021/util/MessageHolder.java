/*
 * Has no fields; its constructor takes a message string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class MessageHolder {

    public MessageHolder(String message)
    {


    }
}
