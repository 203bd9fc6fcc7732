/*
 * Has no fields; its constructor takes a token string and has an empty body.
 */
package com.zenlemex.status2021.util;

public class TokenHolder {

    public TokenHolder(String token)
    {


    }
}
