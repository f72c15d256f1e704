/*
 * Enumerates the callback kinds; UploadImage is its only constant.
 */
package fr.sollafen.hippsystems;

public enum HSCallBackType {

	UploadImage;
}
