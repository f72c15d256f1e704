/*
 * Top-level bean that wraps a single HipponetMeeting, with a plain getter and setter.
 */
package fr.sollafen.hipponet;

public class HipponetModelJSON {

	private HipponetMeeting meeting;

	public HipponetMeeting getMeeting() {
		return meeting;
	}

	public void setMeeting(HipponetMeeting meeting) {
		this.meeting = meeting;
	}

}
