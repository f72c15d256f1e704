package fr.sollafen.hipponet;

public class HipponetMeeting {

	private static final HipponetRace[] EMPTY_RACES = new HipponetRace[0];

	/**
	 * Hipponet version
	 */
	private String version;

	/**
	 * meeting number
	 */
	private int number;

	/**
	 * Hipponet id
	 */
	private String id;

	/**
	 * Sic Number
	 */
	private String sic;

	/**
	 * physicalSic
	 */
	private String physicalSic;

	/**
	 * Hippodrome name
	 */
	private String trackName;

	/**
	 * Hippodrome trigram
	 */
	private String shortTrackName;

	/**
	 * Date and time in "2022-01-06T12:20:00+01:00" format
	 */
	private String dateTime;

	/**
	 * Day type : PLAT, OBS, MX
	 */
	private String dayType;

	/**
	 * Cancelled ?
	 */
	private boolean cancelled;

	private HipponetRace[] races;

	/**
	 * Hipponet version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Hipponet version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * meeting number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * meeting number
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Hipponet id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Hipponet id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sic Number
	 */
	public String getSic() {
		return sic;
	}

	/**
	 * Sic Number
	 */
	public void setSic(String sic) {
		this.sic = sic;
	}

	/**
	 * physicalSic
	 */
	public String getPhysicalSic() {
		return physicalSic;
	}

	/**
	 * physicalSic
	 */
	public void setPhysicalSic(String physicalSic) {
		this.physicalSic = physicalSic;
	}

	/**
	 * Hippodrome name
	 */
	public String getTrackName() {
		return trackName;
	}

	/**
	 * Hippodrome name
	 */
	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	/**
	 * Hippodrome trigram
	 */
	public String getShortTrackName() {
		return shortTrackName;
	}

	/**
	 * Hippodrome trigram
	 */
	public void setShortTrackName(String shortTrackName) {
		this.shortTrackName = shortTrackName;
	}

	/**
	 * Date and time in "2022-01-06T12:20:00+01:00" format
	 */
	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Date and time in "2022-01-06T12:20:00+01:00" format
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Day type : PLAT, OBS, MX
	 */
	public String getDayType() {
		return dayType;
	}

	/**
	 * Day type : PLAT, OBS, MX
	 */
	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	/**
	 * Cancelled ?
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Cancelled ?
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public HipponetRace[] getRaces() {
		return races;
	}

	public void setRaces(HipponetRace[] races) {
		this.races = races;
	}

	public HipponetRace[] getRacesOrEmpty() {
		return races == null ? EMPTY_RACES : races;
	}

	public HipponetRace getNextRace() {

		HipponetRace nextOrCurrent = null;

		for (final HipponetRace race : getRacesOrEmpty()) {

			if (race == null) {
				continue;
			}

			if (!race.hasArrival()) {
				nextOrCurrent = race;
				break;
			}
		}

		return nextOrCurrent;
	}

	public HipponetRace getLastFinishedRace() {

		HipponetRace lastFinished = null;

		for (final HipponetRace race : getRacesOrEmpty()) {

			if (race == null) {
				continue;
			}

			if (!race.hasArrival()) {
				break;
			}

			lastFinished = race;

		}

		return lastFinished;
	}

	public HipponetRace getRace(int raceId) {

		for (final HipponetRace race : getRacesOrEmpty()) {
			if (race == null) {
				continue;
			}

			if (race.getNumber() == raceId) {
				return race;
			}
		}
		return null;
	}

}
