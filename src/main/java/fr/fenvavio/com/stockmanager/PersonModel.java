/*
 * Holds one person: a name, a UUID, a card id and an active or inactive status. The nested enum
 * gives each status a French label and a Font Awesome icon class.
 */
package fr.fenvavio.com.stockmanager;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Access type NONE with no annotated members here means JAXB maps none of these fields on its own.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class PersonModel {
	public enum PersonStatus {
		active, 
		inactive;

		public String getName() {
			switch (this) {
			case active:
				return "Actif";
			case inactive:
				return "Inactif";
			default:
				break;

			}

			// Reached only by a constant that has no case in the switch; both current constants
			// return earlier.
			return "Iconnu";
		}

		public String getIcon() {
			switch (this) {
			case active:
				return "fa fa-check";
			case inactive:
				return "fa fa-eye-slash";
			default:
				break;

			}

			return "fa fa-question";
		}
	}

	protected String name = "";
	/**
	 * A fresh random UUID is created for each instance, and setUuid replaces it.
	 */
	protected UUID uuid = UUID.randomUUID();
	protected String cardId = "";
	/**
	 * People start inactive until setStatus changes them.
	 */
	protected PersonStatus status = PersonStatus.inactive;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public PersonStatus getStatus() {
		return status;
	}

	public void setStatus(PersonStatus status) {
		this.status = status;
	}

}
