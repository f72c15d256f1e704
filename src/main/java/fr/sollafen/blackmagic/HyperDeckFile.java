package fr.sollafen.blackmagic;

/**
 * A clip file on a HyperDeck's FTP server: its deck, slot folder, name and size.
 */
public class HyperDeckFile {
	private String hyperDeckAddress;
	private String name;
	private String path;
	private long size;

	public HyperDeckFile() {
	}

	public String getHyperDeckAddress() {
		return hyperDeckAddress;
	}

	public void setHyperDeckAddress(String hyperDeckAddress) {
		this.hyperDeckAddress = hyperDeckAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
