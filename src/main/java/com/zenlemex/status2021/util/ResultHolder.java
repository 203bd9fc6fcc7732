/*
 * Has no fields; its constructor takes a result string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class ResultHolder {

    public ResultHolder(String result)
    {


    }
}
