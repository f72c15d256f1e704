/*
 * Records one session: who took part, when it started and ended, where, its kind, an optional
 * event and the equipment involved. Equipment is held as UUIDs keyed by timestamp rather than as
 * equipment objects. Start and end are exposed as raw values, as display strings and as epoch
 * seconds. The nested enum gives each session kind a French label and a Font Awesome icon class.
 */
package fr.fenvavio.com.stockmanager;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.annotation.XmlElement;

public class SessionModel {
	public enum SessionType {
		notspecified,
		removal,
		deposit,
		administration;
		
		public String getName() {
			switch (this) {
			case administration:
				return "Administration";
			case deposit:
				return "Retour matériel";
			case removal:
				return "Enlèvement matériel";
			case notspecified:
				// notspecified breaks out of the switch to reach the shared "Inconnu" label and
				// the question-mark icon.
				break;
				
			}
			
			return "Inconnu";
		}
		
		public String getIcon() {
			switch (this) {
			case administration:
				return "fa fa-asterisk";
			case deposit:
				return "fa fa-download";
			case removal:
				return "fa fa-upload";
			case notspecified:
				break;
				
			}
			
			return "fa fa-question";
		}
	}
	
    @XmlElement(name = "equipment")
	protected final ConcurrentMap<ZonedDateTime,UUID> equipments = new ConcurrentHashMap<ZonedDateTime,UUID>();
    
	/**
	 * UUID of the person, null until setPerson is called.
	 */
	protected UUID person = null;
	
	/**
	 * Start and end both default to creation time, so a new session has zero length until one of
	 * them is set.
	 */
	protected ZonedDateTime start = ZonedDateTime.now();
	
	protected ZonedDateTime end = ZonedDateTime.now();
	
	protected UUID uuid = UUID.randomUUID();
	
	protected String location = "";
	
	protected String comment = "";
	
	protected SessionType type = SessionType.notspecified;
	
	/**
	 * Null unless an event is attached through setEvent, so callers must check before use.
	 */
	protected EventModel event = null;

	public ZonedDateTime getStart() {
		return start;
	}
	
	public String getStartString() {
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");
		return formatter.format(start);
	}
	
	public long getStartTimeStamp() {
		// Whole seconds since the Unix epoch, with any fraction dropped; comparable across time
		// zones, unlike the display strings.
		return start.toEpochSecond();
	}

	public void setStart(ZonedDateTime start) {
		this.start = start;
	}

	public ZonedDateTime getEnd() {
		return end;
	}
	
	public String getEndString() {
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");
		return formatter.format(end);
	}
	
	public long getEndTimeStamp() {
		return end.toEpochSecond();
	}

	public void setEnd(ZonedDateTime end) {
		this.end = end;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public SessionType getType() {
		return type;
	}

	public void setType(SessionType type) {
		this.type = type;
	}

	public ConcurrentMap<ZonedDateTime, UUID> getEquipments() {
		return equipments;
	}

	public UUID getPerson() {
		return person;
	}

	public void setPerson(UUID person) {
		this.person = person;
	}

	public EventModel getEvent() {
		return event;
	}

	public void setEvent(EventModel event) {
		this.event = event;
	}
}
