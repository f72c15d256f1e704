package fr.fenvavio.com.dronetrack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>
 * Classe de modèle de données qui décrit une localisation remontée par le RTLS pour un tag identifié
 * </p>
 *
 */
public class TagLocationModel implements Serializable {

	/** Version du modèle */
	private static final long serialVersionUID = 1L;

	/** Nom du Tag */
	private String tagName;
	/** Id unique du Tag */
	private String tagId;
	/** Identifiant du pilote associé au Tag */
	private String pilotId;

	/** Identifiant de la tracking area */
	private String trackingAreaId;

	/** Nom de la tracking area dans laquelle le tag a été localisé */
	private String trackingAreaName;

	/** Identifiants des zones dans laquelles se trouve le drone */
	private String[] zoneIds;

	/** Nom des zones dans laquelle se trouve le drone */
	private String[] zoneNames;

	/** Instant d'estimation de la localisation en unités epoch (unité NDS) */
	private long locationTimeEpoch;

	/** Instant du calcul de la localisation en unités epoch (unité NDS) */
	private long locationCalculationTimeEpoch;
	/** Status du calcul de la localisation */
	private int locationEstimateStatusCode;
	/** Status secondaire du calcul de la localisation */
	private int locationEstimateSecondaryStatusCode;

	/** Coordonnée X du Tag en mètres interprétée comme X/mètrePerPixelX + offset de la tracking area */
	private double x;
	/** Coordonnée Y du Tag en mètres interprétée comme |Y/mètrePerPixelY - offset| de la tracking area */
	private double y;
	/** Coordonnée Z du Tag en mètres interprétée dans le référentiel absolu du système RTLS */
	private double z;
	/** Qualité du calcul de la localisation */
	private double locationEstimateQuality;

	/** Permet de conserver le nombre de mètres / pixel en X de la map courant. */
	private static double metersPerPixelX = 1;
	/** Permet de conserver le nombre de mètres / pixel en Y de la map courant. */
	private static double metersPerPixelY = 1;
	/** Permet de conserver la valeur de décalage en X entre l'origine des coordonnées du RTLS et l'origine du repère de la map. */
	private static double offsetX = 0;
	/** Permet de conserver la valeur de décalage en Y entre l'origine des coordonnées du RTLS et l'origine du repère de la map. */
	private static double offsetY = 0;

	/** Permet d'indiquer si le marker du Tag doit etre visible sur la carte */
	private boolean visible = true;

	/** Permet d'indiquer si l'annotation du Tag doit etre visible sur la carte */
	private boolean labelVisible = true;

	/**
	 * <p>
	 * Méthode de création d'un objet TagLocationModel à partir d'une chaine reçue sur le multicast de localisation du RTLS
	 * </p>
	 * @param str Chaine de caractères à partir de laquelle il faut créer l'objet
	 * @return l'objet TagLocationModel créé
	 */
	public static TagLocationModel fromNDSCSV(String str) {
		TagLocationModel tlm = new TagLocationModel();
		String[] attrs = str.split(",");
		tlm.setLocationTimeEpoch(Long.parseLong(attrs[0]));
		tlm.setLocationCalculationTimeEpoch(Long.parseLong(attrs[1]));
		tlm.setTagId(attrs[2]);
		tlm.setTagName(attrs[3]);
		tlm.setLocationEstimateStatusCode(Integer.parseInt(attrs[4]));
		tlm.setLocationEstimateSecondaryStatusCode(Integer.parseInt(attrs[5]));
		tlm.setZoneIds(attrs[6].split(";"));
		tlm.setZoneNames(attrs[7].split(";"));
		try {
			tlm.setX(Double.parseDouble(attrs[8]));
			tlm.setY(Double.parseDouble(attrs[9]));
			tlm.setZ(Double.parseDouble(attrs[10]));
			tlm.setLocationEstimateQuality(Double.parseDouble(attrs[11]));
			tlm.setTrackingAreaId(attrs[12]);
			tlm.setTrackingAreaName(attrs[13]);
			tlm.setVisible(true);
		} catch (Exception e) {
			tlm.setVisible(false);
			tlm.setLabelVisible(false);
		}
		return tlm;
	}

	/**
	 * <p>
	 * Méthode d'affichage d'un TagLocationModel pour le debug
	 * </p>
	 */
	public void debug() {

		System.out.println("TAG LOCATION MODEL -");
		System.out.println("- tagName : " + tagName);
		System.out.println("- tagId : " + tagId);
		System.out.println("- pilotId : " + pilotId);
		System.out.println("- trackingAreaId : " + trackingAreaId);
		System.out.println("- trackingAreaName : " + trackingAreaName);
		System.out.println("- locationTimeEpoch : " + locationTimeEpoch);
		System.out.println("- locationCalculationTimeEpoch : " + locationCalculationTimeEpoch);
		System.out.println("- locationEstimateStatusCode : " + locationEstimateStatusCode);
		System.out.println("- locationEstimateSecondaryStatusCode : " + locationEstimateSecondaryStatusCode);
		System.out.println("- zoneIds : ");
		for (String s : zoneIds)
			System.out.println(" - " + s);
		System.out.println("- zoneNames : ");
		for (String s : zoneNames)
			System.out.println(" - " + s);
		System.out.println("- x : " + getX());
		System.out.println("- from x : " + x);
		System.out.println("- y : " + getY());
		System.out.println("- from y : " + y);
		System.out.println("- z : " + getZ());
		System.out.println("- metersPerPixelX : " + metersPerPixelX);
		System.out.println("- metersPerPixelY : " + metersPerPixelY);
		System.out.println("- offsetX : " + offsetX);
		System.out.println("- offsetY : " + offsetY);
		System.out.println("- locationEstimateQuality : " + locationEstimateQuality);
		System.out.println("- - - - - - - - - - - -");

	}

	/**
	 * <p>
	 * Ecriture de l'objet.
	 * </p>
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// write the static map calibration values
		oos.writeDouble(metersPerPixelX);
		oos.writeDouble(metersPerPixelY);
		oos.writeDouble(offsetX);
		oos.writeDouble(offsetY);
	}

	/**
	 * <p>
	 * Lecture de l'objet.
	 * </p>
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		// read the static map calibration values
		metersPerPixelX = ois.readDouble();
		metersPerPixelY = ois.readDouble();
		offsetX = ois.readDouble();
		offsetY = ois.readDouble();
	}

	public long getLocationTimeEpoch() {
		return locationTimeEpoch;
	}

	public void setLocationTimeEpoch(long locationTimeEpoch) {
		this.locationTimeEpoch = locationTimeEpoch;
	}

	public long getLocationCalculationTimeEpoch() {
		return locationCalculationTimeEpoch;
	}

	public void setLocationCalculationTimeEpoch(long locationCalculationTimeEpoch) {
		this.locationCalculationTimeEpoch = locationCalculationTimeEpoch;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getLocationEstimateStatusCode() {
		return locationEstimateStatusCode;
	}

	public void setLocationEstimateStatusCode(int locationEstimateStatusCode) {
		this.locationEstimateStatusCode = locationEstimateStatusCode;
	}

	public int getLocationEstimateSecondaryStatusCode() {
		return locationEstimateSecondaryStatusCode;
	}

	public void setLocationEstimateSecondaryStatusCode(int locationEstimateSecondaryStatusCode) {
		this.locationEstimateSecondaryStatusCode = locationEstimateSecondaryStatusCode;
	}

	public String[] getZoneIds() {
		return zoneIds;
	}

	public void setZoneIds(String[] zoneIds) {
		this.zoneIds = zoneIds;
	}

	public String[] getZoneNames() {
		return zoneNames;
	}

	public void setZoneNames(String[] zoneNames) {
		this.zoneNames = zoneNames;
	}

	public double getX() {
		return (x/metersPerPixelX)+offsetX;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return Math.abs((y/metersPerPixelY)-offsetY);
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getLocationEstimateQuality() {
		return locationEstimateQuality;
	}

	public void setLocationEstimateQuality(double locationEstimateQuality) {
		this.locationEstimateQuality = locationEstimateQuality;
	}

	public static double getOffsetX() {
		return offsetX;
	}

	public static void setOffsetX(double offsetX) {
		TagLocationModel.offsetX = offsetX;
	}

	public static double getOffsetY() {
		return offsetY;
	}

	public static void setOffsetY(double offsetY) {
		TagLocationModel.offsetY = offsetY;
	}

	public static double getMetersPerPixelX() {
		return metersPerPixelX;
	}

	public static void setMetersPerPixelX(double metersPerPixelX) {
		TagLocationModel.metersPerPixelX = metersPerPixelX;
	}

	public static double getMetersPerPixelY() {
		return metersPerPixelY;
	}

	public static void setMetersPerPixelY(double metersPerPixelY) {
		TagLocationModel.metersPerPixelY = metersPerPixelY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	public String getPilotId() {
		return pilotId;
	}

	public void setPilotId(String pilotId) {
		this.pilotId = pilotId;
	}

	public String getTrackingAreaId() {
		return trackingAreaId;
	}

	public void setTrackingAreaId(String trackingAreaId) {
		this.trackingAreaId = trackingAreaId;
	}

	public String getTrackingAreaName() {
		return trackingAreaName;
	}

	public void setTrackingAreaName(String trackingAreaName) {
		this.trackingAreaName = trackingAreaName;
	}

}
