/*
 * Holds a name and an email set once by the constructor, with getters only.
 */
package fr.fenvavio.com.zimbra.model;

public class ParticipantModel {
	private String name;
	private String email;

	public ParticipantModel(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
