/*
 * Checked exception with only a message, for failed or unanswered FenneMex requests.
 */
package com.fennemex.connector.api;

public class FenneMexException extends Exception {

    public FenneMexException(String message) {
        super(message);
    }
}
