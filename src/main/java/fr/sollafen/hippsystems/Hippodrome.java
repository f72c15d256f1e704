/*
 * Holds one racetrack's settings and builds a map of them, keyed by name, from the first sheet of
 * a spreadsheet file read with Apache POI. loadFromExcelSheet takes one row per track and copies
 * ten columns into a new instance through its setters. It keeps the rows in sheet order. Fields
 * that are never set keep the defaults declared below, with NaN for unknown coordinates.
 */
package fr.sollafen.hippsystems;

import java.io.File;
import java.util.LinkedHashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Hippodrome {

	/**
	 * Defaults used by an instance whose setters are never called; the loader overwrites all three
	 * for each row it keeps.
	 */
	private String name = "HIPPSYSTEMS";

	private String hipponetTrigramme = "---";

	private String countryCode = "HIP";

	/**
	 * FFSE
	 */
	private String federation ="";

	/**
	 * PANELDEFAULTLINE1
	 */
	private String panelDefaultLine1 ="";
	
	/**
	 * PANELDEFAULTLINE2
	 */
	private String panelDefaultLine2 ="";
	
	/**
	 * Logo file name 
	 */
	private String logoFileName = "";
	
	/**
	 * zip code
	 */
	private String postCode ="";
	
	/**
	 * latitude
	 */
	private Double latitude =Double.NaN;
	
	/**
	 * longitude
	 */
	private Double longitude =Double.NaN;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHipponetTrigramme() {
		return hipponetTrigramme;
	}

	public void setHipponetTrigramme(String hipponetTrigramme) {
		this.hipponetTrigramme = hipponetTrigramme;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Returns the tracks keyed by name, in the order their rows first appear. A file that cannot
	 * be opened throws out of this method, while a bad row only prints its message and is skipped.
	 */
	public static LinkedHashMap<String, Hippodrome> loadFromExcelSheet(String filePath) throws Exception {
		
		LinkedHashMap<String, Hippodrome> list = new LinkedHashMap<>();
		
		Workbook wb = WorkbookFactory.create(new File(filePath));
	    Sheet sheet = wb.getSheetAt(0);
	        
	    for (Row row : sheet) {
	    	
	    	// Row 0 is the header, and a row whose first cell was never created counts as empty.
	    	// The sheet iterator does not visit rows that are absent from the sheet.
	    	if (row.getRowNum()==0 || (row.getCell(0)==null)) {
	    		// Ignore title and empty lines
	    		continue;
	    	}
	    	try {

		    	// CREATE_NULL_AS_BLANK turns a missing cell into a blank one whose string value is
		    	// "", so absent text columns read as empty. A numeric cell makes
		    	// getStringCellValue throw, and the catch below then drops the whole row.
		    	String trigramme = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String name = row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String country = row.getCell(2, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String federation = row.getCell(3, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String PANELDEFAULTLINE1 = row.getCell(4, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String PANELDEFAULTLINE2 = row.getCell(5, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String logoFileName = row.getCell(6, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	String postCode = row.getCell(7, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
		    	Double latitude = Double.NaN;
		    	Double longitude = Double.NaN;
		    	// Coordinates stay NaN only when the cell does not exist. A cell that is present
		    	// must hold parseable text, so a blank or non-numeric text cell throws
		    	// NumberFormatException and the row is dropped.
		    	if (row.getCell(8)!=null) {
		    		// latitude
		    		latitude = Double.parseDouble(row.getCell(8, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue());
		    	}
		    	if (row.getCell(9)!=null) {
		    		// longitude
		    		longitude = Double.parseDouble(row.getCell(9, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue());
		    	}		    	
		    	
		    	// Printed for every row that parsed, including the rows skipped just below.
		    	System.out.println("Row "+row.getRowNum()+" "+trigramme+" "+name+" "+country+" "+logoFileName);

		    	if (trigramme.isEmpty() || name.isEmpty() || country.isEmpty()) {
		    		continue;
		    	}
		    	
		    	Hippodrome h = new Hippodrome();
		    	h.setName(name);
		    	h.setCountryCode(country);
		    	h.setHipponetTrigramme(trigramme);
		    	h.setFederation(federation);
		    	h.setPanelDefaultLine1(PANELDEFAULTLINE1);
		    	h.setPanelDefaultLine2(PANELDEFAULTLINE2);
		    	h.setLogoFileName(logoFileName);
		    	h.setPostCode(postCode);
		    	h.setLatitude(latitude);
		    	h.setLongitude(longitude);
		    	
		    	// Keying by name means a later row with the same name replaces the earlier one,
		    	// while LinkedHashMap keeps the first row's position. For example, rows 2 and 7
		    	// both named "A" leave one entry at row 2's place that holds row 7's data.
		    	list.put(name,h);

	    	} catch (Exception e) {
	    		System.err.println(e.getMessage());
	    	}
	    }
	    
	    wb.close();
		return list;
	}

	public String getFederation() {
		return federation;
	}

	public void setFederation(String federation) {
		this.federation = federation;
	}

	public String getPanelDefaultLine1() {
		return panelDefaultLine1;
	}

	public void setPanelDefaultLine1(String panelDefaultLine1) {
		this.panelDefaultLine1 = panelDefaultLine1;
	}

	public String getPanelDefaultLine2() {
		return panelDefaultLine2;
	}

	public void setPanelDefaultLine2(String panelDefaultLine2) {
		this.panelDefaultLine2 = panelDefaultLine2;
	}

	public String getLogoFileName() {
		return logoFileName;
	}

	public void setLogoFileName(String logoFileName) {
		this.logoFileName = logoFileName;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

}
