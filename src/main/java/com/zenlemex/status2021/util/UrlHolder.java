/*
 * Has no fields; its constructor takes a URL string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class UrlHolder {

    public UrlHolder(String url)
    {


    }
}
