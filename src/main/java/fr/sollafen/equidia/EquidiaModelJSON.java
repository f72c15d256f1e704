/*
 * Top-level bean that wraps an array of EquidiaMeeting objects, with a plain getter and setter.
 */
package fr.sollafen.equidia;

public class EquidiaModelJSON {

	private EquidiaMeeting[] meetings;

	public EquidiaMeeting[] getMeetings() {
		return meetings;
	}

	public void setMeetings(EquidiaMeeting[] meetings) {
		this.meetings = meetings;
	}

}
