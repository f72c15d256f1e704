package fr.pelsator.nds.RawDataModels;

/**
 * One raw data element of a MultipleRawDataModel listing
 */
@Deprecated
public class BasicRawDataModel {
}
