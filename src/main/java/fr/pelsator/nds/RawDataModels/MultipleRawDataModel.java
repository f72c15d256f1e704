/*
 * Holds an array of BasicRawDataModel entries exposed through a plain getter and setter pair,
 * nothing more.
 */
package fr.pelsator.nds.RawDataModels;

/**
 * Multiple
 * Listing
 * info
 */
@Deprecated
public class MultipleRawDataModel {

	private BasicRawDataModel[] basics;

	
	// GET
	public BasicRawDataModel[] getBasics() {
		return basics;
	}

	// SET
	public void setBasics(BasicRawDataModel[] basics) {
		this.basics = basics;
	}
}
