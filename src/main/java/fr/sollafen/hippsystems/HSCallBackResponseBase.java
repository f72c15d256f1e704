package fr.sollafen.hippsystems;

public class HSCallBackResponseBase {

	/**
	 * Fail detail
	 */
	private String failReason = "";

	/**
	 * Task ID
	 */
	private String taskTitle = "";

	/**
	 * 
	 * Progress in % (0<=p<=100)
	 */
	private Double progress = 0d;

	/**
	 * Backround task
	 */
	private final Runnable source;

	public HSCallBackResponseBase(final Runnable source) {
		this.source = source;
	}

	/**
	 * Fail detail
	 */
	public String getFailReason() {
		return failReason;
	}

	/**
	 * Fail detail
	 */
	public void setFailReason(final String failReason) {
		this.failReason = failReason;
	}

	/**
	 * Task ID
	 */
	public String getTaskTitle() {
		return taskTitle;
	}

	/**
	 * Task ID
	 */
	public void setTaskTitle(final String taskTitle) {
		this.taskTitle = taskTitle;
	}

	/**
	 * Progress in % (0<=p<=100)
	 */
	public Double getProgress() {
		return progress;
	}

	/**
	 * Progress in % (0<=p<=100)
	 */
	public void setProgress(final Double progress) {
		this.progress = progress;
	}

	/**
	 * Backround task
	 */
	public Runnable getSource() {
		return source;
	}

}
