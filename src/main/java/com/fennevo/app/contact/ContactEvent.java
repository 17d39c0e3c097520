/*
 * Carries a contact's id and name together as one event value.
 */
package com.fennevo.app.contact;

public class ContactEvent {

	public static class ContactDataEvent {
		public String id;
		public String name;

		public ContactDataEvent(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
