/*
 * Declares a public class with no members and no behavior.
 */
package com.fennevo.app.controllers;

public class ContactGroupController {
}
