package fr.fenvavio.com.zimbra.model;

import java.util.HashMap;

public class TaskEventBodyParser {
	/**
	 * Analyse le contenu du body d'élément Zimbra
	 * Contenu attendu structuré ainsi:
	 * 		key1=value1;key2=value2;...;
	 * @param body Le contenu sous forme de texte.
	 * @return Une collection de clé/valeur.
	 */
	public static HashMap<String,String> parseEventBody(String body) {
		HashMap<String,String> bodyContent = new HashMap<String, String>();

		String [] attributes = body.split(";");
		for (String attribute: attributes) {
			String [] keyValue = attribute.split("=");
			if (keyValue.length == 2) {
				bodyContent.put(keyValue[0], keyValue[1]);
			}
		}

		return bodyContent;
	}

	public static void main(String[] args) {
		String test = "validation_status=false;"
				+"switch_auto=false;"
				+"validation_date=2013/07/24 00:00:00;"
				+"route_src_mnemonic=SRC 1;"
				+"route_dst_mnemonic=MONTREAL;";

		HashMap<String,String> bodyContent = TaskEventBodyParser.parseEventBody(test);

		for (String key: bodyContent.keySet()) {
			System.out.println(key + " -> " + bodyContent.get(key));
		}

	}

}
