/*
 * Holds one calendar entry: its id, title text, raw description, derived command, start and end
 * times, flags and participants. Setters for the object, command, times, auto, validated and
 * participants mark the model changed and notify observers. The setters for id, body, tag,
 * displayed and updated change state silently. AgendaModel uses the updated flag to decide which
 * tasks survive a refresh.
 */
package fr.fenvavio.com.zimbra.model;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Observable;

public class TaskModel extends Observable {
	/**
	 * Formats a time of 09:30:05 as T093005, preceded by the four-digit year, month and day.
	 */
	protected final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
	
	private String taskId;
	private String taskObject;
	private String eventBody;
	private String command;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private boolean auto;
	private boolean validated;
	/**
	 * The list is stored as passed and replaced wholesale by setParticipants.
	 */
	private List<ParticipantModel> participants;

	private boolean displayed = false;
	/**
	 * Starts true so a freshly created task survives the sweep at the end of AgendaModel.setTasks.
	 */
	private boolean updated = true;

	private String tag;

	public TaskModel(String taskId, String taskObject, String eventBody, String command, ZonedDateTime startTime,
			ZonedDateTime endTime, boolean auto, boolean validated, List<ParticipantModel> participants) {
		this.taskId = taskId;
		this.taskObject = taskObject;
		this.eventBody = eventBody;
		this.command = command;
		this.startTime = startTime;
		this.endTime = endTime;
		this.auto = auto;
		this.validated = validated;
		this.participants = participants;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskObject() {
		return taskObject;
	}

	public void setTaskObject(String taskObject) {
		this.taskObject = taskObject;
		setChanged();
		notifyObservers();
	}

	public String getEventBody() {
		return eventBody;
	}

	public void setEventBody(String eventBody) {
		this.eventBody = eventBody;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
		setChanged();
		notifyObservers();
	}

	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public String getStartTimeFormatted() { return dtf.format(startTime); }

	public void setStartTime(ZonedDateTime startTime) {
		this.startTime = startTime;
		setChanged();
		notifyObservers();
	}

	public ZonedDateTime getEndTime() {
		return endTime;
	}

	public String getEndTimeFormatted() { return dtf.format(endTime); }

	public void setEndTime(ZonedDateTime endTime) {
		this.endTime = endTime;
		setChanged();
		notifyObservers();
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
		setChanged();
		notifyObservers();
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
		setChanged();
		notifyObservers();
	}

	public List<ParticipantModel> getParticipants() {
		return participants;
	}

	public void setParticipants(List<ParticipantModel> participants) {
		this.participants = participants;
		setChanged();
		notifyObservers();
	}

	/**
	 * Whole seconds from start to end, cast to int; the value is negative if end is before start,
	 * and a 90-minute task gives 5400.
	 */
	public int getDurationInSeconds() {
		return (int)Duration.between(startTime, endTime).getSeconds();
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
