/*
 * Holds one comment entry: its kind, when it was made, the session UUID it belongs to, a main text
 * and an extra text. The nested enum maps each kind to a French display label and an icon string.
 * getDateString renders the stored timestamp for display.
 */
package fr.fenvavio.com.stockmanager;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class CommentModel {
	public enum CommentType {
		comment,
		problem,
		acknowledge,
		maintenance,
		resolved;
		
		public String getName() {
			switch (this) {
			case acknowledge:
				return "Pris en compte";
			case comment:
				return "Commentaire";
			case maintenance:
				return "Maintenance";
			case problem:
				return "Probléme";
			case resolved:
				return "Résolu";
			default:
			}
			
			// Every current constant returns inside the switch, so this fallback is reached only
			// by a constant added without a case.
			return "?";
			
		}
		
		public String getIcon() {
			switch (this) {
			case acknowledge:
				return "";
			case comment:
				return "";
			case maintenance:
				return "";
			case problem:
				return "";
			case resolved:
				return "";
			default:
			}
			
			return "";
		}
	}
	
	/**
	 * Stays null until setUuidSession is called; nothing here fills it in.
	 */
	protected UUID uuidSession;
	/**
	 * Defaults to the moment the object is created, so a comment built without setDatetime is
	 * stamped with its creation time.
	 */
	protected ZonedDateTime datetime = ZonedDateTime.now();
	protected CommentType type = CommentType.comment;
	protected String comment = "";
	protected String extracomment = "";
	
	public String getExtracomment() {
		return extracomment;
	}

	public void setExtracomment(String extracomment) {
		this.extracomment = extracomment;
	}

	public UUID getUuidSession() {
		return uuidSession;
	}

	public void setUuidSession(UUID uuidSession) {
		this.uuidSession = uuidSession;
	}

	public ZonedDateTime getDatetime() {
		return datetime;
	}

	/**
	 * Gives a two-digit day and month, a four-digit year and a 24-hour time, for example
	 * "05/03/2021 - 14:07"; the time zone is not printed.
	 */
	public String getDateString() {
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");
		return formatter.format(datetime);
	}

	public void setDatetime(ZonedDateTime datetime) {
		this.datetime = datetime;
	}

	public CommentType getType() {
		return type;
	}

	public void setType(CommentType type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
