/*
 * Has no fields; its constructor takes a query string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class QueryHolder {

    public QueryHolder(String query)
    {


    }
}
