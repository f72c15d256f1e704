package fr.sollafen.hippsystems;

public interface HSCallBack<ResponseType extends HSCallBackResponseBase> {

	/**
	 * Sent when background task succeed and ends.
	 */
	public void onSuccess(final ResponseType response);

	/**
	 * Sent when background task fail and ends.
	 */
	public void onFail(final ResponseType response);

	/**
	 * Sent when background task is in progress. Only task title and progression
	 * are filled.
	 */
	public void onProgress(final ResponseType response);

	/**
	 * Sent at task startup.
	 */
	public void onStart(final ResponseType response);

}
