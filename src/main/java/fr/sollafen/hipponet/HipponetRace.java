package fr.sollafen.hipponet;

public class HipponetRace {

	/**
	 * race number in the meeting
	 */
	private int number;

	/**
	 * Specialty : PLAT, OBSTACLE, TROT...
	 */
	private String specialty;

	/**
	 * Discipline
	 */
	private String discipline;

	/**
	 * Distance in meters
	 */
	private int distance;

	/**
	 * Race short name
	 */
	private String shortName;

	/**
	 * Finishing order (horse numbers), once published
	 */
	private int[] arrival;

	public int getNumber() {
		return number;
	}

	public boolean hasArrival() {
		return arrival != null && arrival.length > 0;
	}

	public String getSpecialty() {
		return specialty;
	}

	public String getDiscipline() {
		return discipline;
	}

	public int getDistance() {
		return distance;
	}

	public String getShortName() {
		return shortName;
	}
}
