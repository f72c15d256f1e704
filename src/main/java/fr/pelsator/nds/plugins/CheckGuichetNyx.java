/*
 * Checks a CSV export on an FTP server and reports the result as one printed line plus an exit
 * code of 0, 1 or 2. main resolves paths against the working directory and reads connection
 * settings from the arguments. It then restores the HSProperty fields from a properties cache,
 * calls run, and saves the fields back. run looks for a recent CSV in the GUICHET.SYS directory
 * and downloads it when its name and timestamp differ from the last download. It then counts and
 * validates the lines against fixed thresholds and the previous count. The three LAST fields carry
 * state between runs only through that cache file.
 */
package fr.pelsator.nds.plugins;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class CheckGuichetNyx {
	/**
	 * Connection settings are static and carry no HSProperty, so they are never written to the
	 * cache; only command-line arguments override them.
	 */
	static String _ip = "ftp-server.example";
	static int _port = 21;
	static String _user = "FTP_USER";
	static String _pass = "FTP_PASSWORD";
	/**
	 * Both file names are made absolute against user.dir at the start of main.
	 */
	static String _localDestination = "exportGuichet.csv";
	static String configPath = "CheckGuichetNyx.cache";
	/**
	 * Maximum age, in hours, of a remote file before it is reported as too old.
	 */
	@HSProperty(name="_hours")
	int _hours = 25;
	/**
	 * Minimum number of data lines, header excluded, below which the check ends with code 2.
	 */
	@HSProperty(name="_minLinesAttended")
	int _minLinesAttended = 50;

	/**
	 * These record the name, remote timestamp in milliseconds and data line count of the last
	 * download; they persist between runs and drive the change checks in run.
	 */
	@HSProperty(name="LASTDOWNLOADEDFILENAME")
	String LASTDOWNLOADEDFILENAME = "";
	@HSProperty(name="LASTDOWNLOADEDFILEDATE")
	long LASTDOWNLOADEDFILEDATE = 0;
	@HSProperty(name="LASTDOWNLOADEDFILELINES")
	int LASTDOWNLOADEDFILELINES = 0;
	
	
	/**
	 * Save configuration
	 * 
	 * @param configPath path of the properties file to write
	 * @param config instance whose annotated fields are saved
	 */
	public static void save(String configPath, CheckGuichetNyx config) {
		// Save configuration
		try (OutputStream outputfile = new FileOutputStream(configPath)) {
	        Properties prop = new Properties();
        	// Only fields carrying HSProperty are stored, keyed by the annotation name rather than
        	// the field name, each value written through toString.
        	for (Field f : CheckGuichetNyx.class.getDeclaredFields()) {
        		if (f.getAnnotationsByType(HSProperty.class).length > 0) {
        			HSProperty annotation = f.getAnnotationsByType(HSProperty.class)[0];
        			prop.setProperty(annotation.name(), f.get(config).toString());
        		}
        	}
	        prop.store(outputfile, null);
	        outputfile.close();
		} catch (IOException io) {
	        io.printStackTrace();
        } catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	 /**
     * Program entry point.
     * @param args command-line arguments
     */
    public static void main(String[] args) {
    	
    	_localDestination = System.getProperty("user.dir") +File.separator+ _localDestination;
    	configPath = System.getProperty("user.dir") +File.separator+ configPath;
    	
    	// Parse command line
    	List<String> _args = new ArrayList<String>();
    	for (String arg : args) {
    		
    		// Matching uses contains, so the prefix may appear anywhere in the argument; the
    		// prefix and any double quotes are removed, e.g. --ip="host" gives host.
    		if (arg.contains("--ip=")){
        		_ip = arg.replace("--ip=", "").replace("\"", "").trim();
        	}
        	else if (arg.contains("--user=")){
        		_user = arg.replace("--user=", "").replace("\"", "").trim();
        	}
        	else if (arg.contains("--pass=")){
        		_pass = arg.replace("--pass=", "").replace("\"", "").trim();
        	}
    		else {
    			// Unrecognised arguments are kept only for the --help test below.
    			_args.add(arg);
    		}
    	}
    	if (_args.contains("--help")) {
    		System.out.println("CheckGuichetNyx HELP");
    		System.out.println(" --ip\t\tIp");
    		System.out.println(" --user\t\tUser");
    		System.out.println(" --pass\t\tPass");
    	}
    	
    	CheckGuichetNyx s = new CheckGuichetNyx();
        
    	// Load configuration
 	   if (!(new File(configPath).exists())) {
    		save(configPath, s);
    	}
 	   	Properties prop = new Properties();	
       try (InputStream input = new FileInputStream(configPath)) {
            prop.load(input);
            for (Field f : CheckGuichetNyx.class.getDeclaredFields()) {
        		if (f.getAnnotationsByType(HSProperty.class).length > 0) {
        			HSProperty annotation = f.getAnnotationsByType(HSProperty.class)[0];
        			try {
        				// Keys absent from the file leave the field's default value in place.
        				if (prop.containsKey(annotation.name())) {
	        				// Conversion is chosen by the field's type name: int and long are
	        				// parsed, and any other type receives the raw string; a non-numeric
	        				// value for a numeric field throws NumberFormatException, which
	        				// neither catch handles.
	        				switch (f.getGenericType().getTypeName()) {
	        				case "int":
		        				f.set(s, Integer.parseInt(prop.getProperty(annotation.name())));
		        				break;
		        			case "long":
		        				f.set(s, Long.parseLong(prop.getProperty(annotation.name())));
		        				break;
		        			default:
		        				f.set(s, prop.getProperty(annotation.name()));
		        				break;
	        				}
        				}
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
        		}
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    	int errorCode = 0;
    	
    	// Execute Plugin
    	errorCode = s.run();
    	
        // Save Configuration
        save(configPath, s);
        
        // Exiting
        System.exit(errorCode);
     
    }
        
	/**
	 * Returns 0, 1 or 2 and prints one summary line; the FTP phase decides whether the local file
	 * is read, and the line-count phase then replaces both code and message.
	 */
	public int run () {
		int errorCode = 0;
	    String output = "";
	    String extraoutput = "";
	    FTPClient ftpClient = new FTPClient();
	    try {
	    	// Connexion
	    	ftpClient.setConnectTimeout(4000);
	    	ftpClient.connect(_ip, _port);
	        ftpClient.login(_user, _pass);
	        ftpClient.enterLocalPassiveMode();
	        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	 
	        boolean dirsuccess = ftpClient.changeWorkingDirectory("GUICHET.SYS");
	        boolean filefound = false;
	        boolean filedownloaded = false;
	        
	    	// A missing directory jumps to the catch, which prints the message and gives code 2.
	    	if (!dirsuccess) {
		         throw new Exception("Directory doesn't exist");
	    	 }        

	    	
	         // The regex must match the whole name, so it accepts any name ending in csv, with or
	         // without a dot before it.
	         String lookingForFile = ".*csv";
			 Pattern pattern = Pattern.compile(lookingForFile);
			
			 FTPFile[] list = ftpClient.listFiles();
			 // Every matching file rewrites output and errorCode, so when several files match, the
			 // last one listed decides the FTP outcome.
			 for (FTPFile f : list) {
				    Matcher matcher = pattern.matcher(f.getName());
					if (matcher.matches()) {
						// With the default 25 hours the cut-off is now minus 90,000,000 ms; a file
						// stamped exactly at the cut-off counts as too old.
						if (f.getTimestamp().getTimeInMillis() <= 
								System.currentTimeMillis() - (_hours*60*60*1000)) {
							output = "Too old file " + f.getName();
					        errorCode = 2;
					        // Trouvé mais obsolète
						} else {
							// A recent file with the same name as the last download is not fetched
							// again; the count checks below then read the local copy saved by an
							// earlier run.
							if (f.getTimestamp().getTimeInMillis() >= 
									System.currentTimeMillis() - (_hours * 60*60*1000) && 
									f.getName().equalsIgnoreCase(LASTDOWNLOADEDFILENAME)) {
								extraoutput = "Wait for next update.";
								filefound = true;
								errorCode = 0;
							} else {
								if (f.getName().equalsIgnoreCase(LASTDOWNLOADEDFILENAME)) {
									output = "File name didn't change " + f.getName();
						        	errorCode = 2;
								} else {
									// A different name with the same timestamp as the last
									// download is treated as an unchanged file.
									if (f.getTimestamp().getTimeInMillis() == LASTDOWNLOADEDFILEDATE) {
										output = "File time didn't change" + f.getName();
										errorCode = 2;
									} else {
										// Trouvé et récent, téléchargé le fichier
										LASTDOWNLOADEDFILENAME = f.getName();
										LASTDOWNLOADEDFILEDATE = f.getTimestamp().getTimeInMillis();
										 filefound = true;
								         File downloadFile = new File(_localDestination);
								         OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
								         InputStream inputStream = ftpClient.retrieveFileStream(f.getName());
				
							             byte[] bytesArray = new byte[4096];
							             long fileSize = f.getSize();
							             int bytesRead = -1;
							             int totalread = 0;
							             
							             while ((bytesRead = inputStream.read(bytesArray)) != -1) {
											 outputStream.write(bytesArray, 0, bytesRead);
							    			 totalread += bytesRead;
							    		 }
							            
				
							             // commons-net requires completePendingCommand after
							             // reading a retrieveFileStream stream to finish the
							             // transfer and read the server reply.
							             filedownloaded = ftpClient.completePendingCommand();
							             if (filedownloaded) {
							                 output = "Successfully downloaded " + f.getName() + " to " + _localDestination;
							                 errorCode = 0;
							             } else {
							            	 output = "Fail to download " + f.getName() + " to " + _localDestination;
							                 errorCode = 2;
							             }
							             outputStream.close();
							             inputStream.close();
				
				
							             // A byte count that differs from the listed size replaces
							             // the success message and sets code 2.
							             if (totalread != fileSize) {
							            	 output = "Downloaded size ("+totalread+") different as file size ("+fileSize+")";
							            	 errorCode = 2;
							            }
									}
								}
							}
						}
					}
			 }

			 // With no matching, non-stale file, filefound stays false; code 2 is set here only
			 // when nothing else has already failed.
			 if (errorCode == 0 && !filefound) {
				 output = "File not found " + lookingForFile ;
				 errorCode = 2;
			 }
	    } catch (Exception ex) {
	    	System.out.println("Error: " + ex.getMessage());
	    	errorCode = 2;
	    } finally {
	            try {
	                // Logout and disconnect run only when a connection was made, so a failed
	                // connect skips them.
	                if (ftpClient.isConnected()) {
	                    ftpClient.logout();
	                    ftpClient.disconnect();
	                }
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
	    }
	    
	    // The local file is validated only when the FTP phase ended with code 0, whether it was
	    // just downloaded or kept from a previous run.
	    if (errorCode == 0) {    	
	    	BufferedReader br = null;
	        String line = "";
	        int nbLine = 0;
	        int nbLineValid = 0;
	        int nbLineNonValid = 0;
	        boolean first = true;
	        
	        try {
	             br = new BufferedReader(new FileReader(_localDestination));
	             while ((line = br.readLine()) != null) {
	            	 // The first line is treated as a header and left out of every count.
	            	 if (first)  {
	            		 first = false;
	            	 } else { 
	            		 // A valid line splits into exactly 16 fields on ';'; String.split drops
	            		 // trailing empty strings, so a line ending in empty fields counts as
	            		 // invalid.
	            		 String[] data = line.split(";");
	            		 if (data.length == 16) {
	            			 nbLineValid++;
	            		 } else {
	            			 nbLineNonValid++;
	            		}
	            		nbLine++;
	            	 }
	             }
	         } catch (FileNotFoundException e) {
	             e.printStackTrace();
	         } catch (IOException e) {
	             e.printStackTrace();
	         }
	             
	            
	             // If the file could not be read, nbLine stays 0 and this branch reports code 2.
	             if (nbLine < _minLinesAttended) {
	            	 output = "Line number is too low min = " + _minLinesAttended;
	            	 errorCode = 2;
	             } else {
	            	 if (nbLineNonValid > 0) {
	            		 output = nbLineNonValid + " lignes non valide(s) sur " + nbLine;
	            		 errorCode = 1;
	            	 } else {
	            		 output = nbLineValid + " lignes";
	            		 errorCode = 0;
	            	 }
	            	 
	            	 // These fixed thresholds can override the first decision: 52 lines with none
	            	 // invalid starts at 0, then becomes 1 because 52 < 55; 60 lines with 3
	            	 // invalid ends at 2.
	            	 if (nbLine < 55 || nbLineNonValid > 1) {
	            		 errorCode = 1;
	            	 }
	            	 if (nbLine < 50 || nbLineNonValid > 2) {
	            		 errorCode = 2;
	            	 }
	            	 
	            	 
	             }
	             
	             // Only a still-passing result is compared with the previous count: with 100
	             // previous lines, 85 to 115 pass and 84 gives code 2, while a previous count of 0
	             // skips the check.
	             if (errorCode == 0 && LASTDOWNLOADEDFILELINES > 0 && (nbLine < LASTDOWNLOADEDFILELINES*.85 || nbLine > LASTDOWNLOADEDFILELINES*1.15)) {
	    	        	output = "Number of lines change more than 15%. Previous was " + LASTDOWNLOADEDFILELINES + " lines";
	    	        	errorCode = 2;
	    	        }
	             
	             // &#124 pipe
	             // &#59 ;
	             output += "|lignes=" + nbLine 
	             		+ ";0;1000;55;50"
	            		+ " invalides=" + nbLineNonValid
						+ ";0;1000;1;2"
						+ " valides=" + nbLineValid
						+ ";0;1000;1;2"
						+"";

	             // The new count is stored whether or not the checks passed, so the next run
	             // compares against it.
	             LASTDOWNLOADEDFILELINES = nbLine;

	    }
        

        // The wait notice from an unchanged file is placed before whatever message the count
        // checks produced.
        if (!extraoutput.isEmpty()) {
        	output = extraoutput + " " + output;
        }
        // The same code is returned to main, which passes it to System.exit.
        System.out.println(output);
	    return errorCode;
	}
   
}
