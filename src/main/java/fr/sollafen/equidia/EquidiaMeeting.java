/*
 * Plain bean holding one meeting number, read by getNumber and written by setNum.
 */
package fr.sollafen.equidia;

public class EquidiaMeeting {

	private int num;

	public int getNumber() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

}
