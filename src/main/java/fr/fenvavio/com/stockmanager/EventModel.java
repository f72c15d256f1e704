/*
 * Holds one event: a UUID, a date-time, the text fields federation, location, specialite, epreuve
 * and creneau, and four double values trot, plat, obstacle and total. Every value is simply stored
 * and returned through getters and setters. The date is also exposed as two display strings, with
 * and without the time.
 */
package fr.fenvavio.com.stockmanager;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class EventModel {
	/**
	 * A new random UUID per instance and the creation time as the date, unless the setters replace
	 * them.
	 */
	protected UUID uuid = UUID.randomUUID();
	protected ZonedDateTime date = ZonedDateTime.now();
	protected String federation = "";
	protected String location = "";
	protected String specialite = "";
	protected String epreuve = "";
	protected String creneau = "";
	
	/**
	 * All four start at 0.0; total is stored as given and is not computed from trot, plat and
	 * obstacle here.
	 */
	protected double trot = 0.0;
	protected double plat = 0.0;
	protected double obstacle = 0.0;
	protected double total = 0.0;
	
	public ZonedDateTime getDate() {
		return date;
	}
	
	public String getDateTimeString() {
		// Day/month/four-digit year followed by a 24-hour time, as in "05/03/2021 - 14:07"; the
		// zone is dropped.
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm");
		return formatter.format(date);
	}
	
	public String getDateString() {
		// Same day/month/year layout without the time part, for example "05/03/2021".
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern("dd/MM/yyyy");
		return formatter.format(date);
	}

	public void setDate(ZonedDateTime date) {
		this.date = date;
	}

	public String getFederation() {
		return federation;
	}

	public void setFederation(String federation) {
		this.federation = federation;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getSpecialite() {
		return specialite;
	}

	public void setSpecialite(String specialite) {
		this.specialite = specialite;
	}

	public String getEpreuve() {
		return epreuve;
	}

	public void setEpreuve(String epreuve) {
		this.epreuve = epreuve;
	}

	public double getTrot() {
		return trot;
	}

	public void setTrot(double trot) {
		this.trot = trot;
	}

	public double getPlat() {
		return plat;
	}

	public void setPlat(double plat) {
		this.plat = plat;
	}

	public double getObstacle() {
		return obstacle;
	}

	public void setObstacle(double obstacle) {
		this.obstacle = obstacle;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getCreneau() {
		return creneau;
	}

	public void setCreneau(String creneau) {
		this.creneau = creneau;
	}
}
