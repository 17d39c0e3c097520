/*
 * Checked exception for when the contact to show cannot be identified.
 */
package com.fennevo.app.contact;

public class ContactNotFoundException extends Exception {
    public ContactNotFoundException(String message) {
        super(message);
    }
}
