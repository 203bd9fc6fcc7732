/*
 * Has no fields; its constructor takes a source string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class SourceHolder {

    public SourceHolder(String source)
    {


    }
}
