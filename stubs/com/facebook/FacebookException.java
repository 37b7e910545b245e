// Stand-in for Facebook's FacebookException (Facebook Login is not rebuilt here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
