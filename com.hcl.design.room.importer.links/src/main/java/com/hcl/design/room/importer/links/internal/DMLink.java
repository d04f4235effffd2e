/*
 * Holds one link read from a model: the element's URI, a predicate, the target object URI, a
 * title, a project URI and an optional target description, all set by position from the
 * constructor arguments. The helper methods derive values from these strings: an EMF URI for the
 * element, a server key from the target URI's scheme, host, port and first path segment, and a
 * display link type found by matching the predicate's ending against a fixed table.
 */
package com.hcl.design.room.importer.links.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

public class DMLink {
	
	public static final String PROJECT_AREA_KEY	= "com.ibm.xtools.rmp.oslc.annotation.projectarea";
	public static final String SERVER_KEY	= "com.ibm.xtools.rmp.oslc.annotation.server";
	public static final String LINK_TYPE_KEY   = "com.ibm.xtools.rmp.oslc.annotation.linktype";
	public static final String ANNOTATION_SOURCE = "com.ibm.xtools.rmp.oslc.annotation";

	public String	rsaURI=""   // EMOF attribute RSA URI
			,predicate="" // predicate 
			, object=""	  // object
			, title="" 
			, projectURI=""; // uri of the project
	public String targetDescription; // null when not available
	
	static final Map<String, String> p2rsaType	= new LinkedHashMap<>();

	static {
		p2rsaType.put("#derives", "Derives From");
		p2rsaType.put("#elaborates", "Elaborates");
		p2rsaType.put("#refine", "Refines");
		p2rsaType.put("#satisfies", "Satisfies");
		p2rsaType.put("#trace", "Trace");
		p2rsaType.put("#external", "External Web Page");
		p2rsaType.put("http://purl.org/dc/terms/relation","Related To");
	}

	/**
	 * Missing trailing arguments leave the fields at their defaults, which are empty strings, or
	 * null for targetDescription. Arguments past the sixth are ignored.
	 */
	public DMLink(String ... args) {
		for( int i=0; i<args.length; i++ ) {
			String arg	= args[i];
			switch(i) {
			case 0: rsaURI=arg; break;
			case 1: predicate=arg; break;
			case 2: object=arg; break;
			case 3: title=arg; break;
			case 4: projectURI = arg; break;
			case 5: targetDescription=arg; break;
			}
		}
	}
	
	URI eURI() {
	    return URI.createURI(rsaURI);
	}
	
	String serverKey() {
		URI uri	= URI.createURI(object);
		String host	= uri.host();
		String port	= uri.port();
		String	appl=uri.segment(0);                                    
		return uri.scheme()+"://"+host+":"+port+"/"+appl;
	}

	String rsaLinkType() {
		for( Map.Entry<String,String> entry : p2rsaType.entrySet() ) {
			if( predicate.endsWith(entry.getKey()) ) 
				return entry.getValue();
		}
		// When no suffix matches, the raw predicate is used as the type name.
		return predicate;
	}

	String linkType() {
		return predicate;
	}

	String projectArea() { // return null when project is not specified
		// An empty string counts as unspecified, the same as null.
		if( projectURI!=null&&projectURI.length()>0)
			return projectURI;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb	= new StringBuilder();
		sb.append("link: ").append(object).append(System.lineSeparator());
		sb.append("predicate: ").append(predicate).append(System.lineSeparator());
		sb.append("title: ").append(title).append(System.lineSeparator());
		sb.append("RSA URI: ").append(rsaURI);
		return sb.toString();
	}


}
