/*
 * Identifies a supervised element, meaning a collector instance, hostgroup, host, service or
 * metric, by a dash-joined string that is either built from its parts or parsed back into them.
 * Built strings take the form collector-instance, followed by -Hostgroup-g or by -Host-h with
 * optional -Svc-s and -Metric-m. Parsing tries the hostgroup, host, service and metric patterns in
 * that order and sets valid only on a match. Ordering and toString use the uuid string alone,
 * while the JsonIgnore getters derive host and instance strings from the parts.
 */
package fr.fenvavio.com.protocols;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class SupElementUUID implements Comparable<SupElementUUID> {
	
	public enum SupType {
		UNKNOWN,
		SERVICE,
		HOST,
		HOSTGROUP,
		METRIC
	}

	private String collectorName=null;
	private String collectorInstance=null;
	private String name=null;
	private String serviceName=null;
	private String metricName=null;
	private String uuid;
	private SupType type=SupType.UNKNOWN;
	/**
	 * Only the parsing constructor sets this, on a match, so objects built from parts keep false.
	 */
	private boolean valid=false;
	
	
	@JsonIgnore
	public boolean isHost() {
		// A hostgroup also counts as a host here, because it has a name and a null serviceName.
		return (name!=null && (serviceName==null || serviceName.isEmpty()));
	}
	
	@JsonIgnore
	public boolean isService() {
		return (name!=null && serviceName!=null && !serviceName.isEmpty());
	}
	
	
	/**
	 * For a collector
	 * @param collectorName
	 * @param collectorInstance
	 */
	public SupElementUUID(String collectorName, String collectorInstance) {
		this.collectorName=collectorName;
		this.collectorInstance=collectorInstance;
		name=null;
		serviceName=null;
		// For a collector the type stays UNKNOWN; for example ("coll","1") gives "coll-1".
		uuid=collectorName+"-"+collectorInstance;
	}
	
	/**
	 * For a Hostgroup
	 * @param collectorName
	 * @param collectorInstance
	 * @param hostgroup
	 */
	public SupElementUUID(String collectorName, String collectorInstance, String hostgroup) {
		this.collectorName=collectorName;
		this.collectorInstance=collectorInstance;
		name=hostgroup;
		serviceName=null;
		uuid=collectorName+"-"+collectorInstance+"-Hostgroup-"+hostgroup;
		type=SupType.HOSTGROUP;
	}

	/**
	 * For a host or a service
	 * @param collectorName
	 * @param collectorInstance
	 * @param name
	 * @param serviceName
	 */
	public SupElementUUID(String collectorName, String collectorInstance, String name, String serviceName) {
		this.collectorName=collectorName;
		this.collectorInstance=collectorInstance;
		this.name=name;
		this.serviceName=serviceName;
		
		// A null serviceName selects HOST, while an empty one still selects SERVICE and yields a
		// uuid ending in "-Svc-".
		if (serviceName!=null) {
			uuid=collectorName+"-"+collectorInstance+"-Host-"+name+"-Svc-"+serviceName;
			type=SupType.SERVICE;
		} else {
			uuid=collectorName+"-"+collectorInstance+"-Host-"+name;		
			type=SupType.HOST;
		}
	}
	
	/**
	 * For a metric
	 * @param collectorName
	 * @param collectorInstance
	 * @param name
	 * @param serviceName
	 * @param metricName
	 */
	public SupElementUUID(String collectorName, String collectorInstance, String name, String serviceName, String metricName) {
		this.collectorName=collectorName;
		this.collectorInstance=collectorInstance;
		this.name=name;
		this.serviceName=serviceName;
		this.metricName=metricName;
		
		// metricName takes precedence; with a null serviceName the uuid contains
		// "-Svc-null-Metric-", because string concatenation prints null.
		if (metricName!=null) {
			uuid=collectorName+"-"+collectorInstance+"-Host-"+name+"-Svc-"+serviceName+"-Metric-"+metricName;
			type=SupType.METRIC;
		} else if (serviceName!=null) {
			uuid=collectorName+"-"+collectorInstance+"-Host-"+name+"-Svc-"+serviceName;
			type=SupType.SERVICE;
		} else {
			uuid=collectorName+"-"+collectorInstance+"-Host-"+name;		
			type=SupType.HOST;
		}
	}

	/**
	 * The instance group accepts only digits, possibly none, so a string built with a non-numeric
	 * instance such as "a1" matches none of these patterns.
	 */
	final static Pattern regexHostGroup = Pattern.compile("^(.*)-([0-9]*)-Hostgroup-(.*)$");
	/**
	 * The host part may not contain "-Svc-", so service strings fall through to the service
	 * pattern.
	 */
	final static Pattern regexHost = Pattern.compile("^(.*)-([0-9]*)-Host-(((?!-Svc-).)*)$");
	/**
	 * The service part may not contain "-Metric-", which leaves metric strings for regexMetric.
	 */
	final static Pattern regexService = Pattern.compile("^(.*)-([0-9]*)-Host-(.*)-Svc-(((?!-Metric-).)*)$");
	final static Pattern regexMetric = Pattern.compile("^(.*)-([0-9]*)-Host-(.*)-Svc-(.*)-Metric-(.*)$");
	/**
	 * Leaves every string null, the type UNKNOWN and valid false.
	 */
	public SupElementUUID() {

	}
	
	/**
	 * Function that split an UUID to build a SupElementUUID. If the UUID format is not respected, isValid() will always return false
	 * @param uuid
	 */
	public SupElementUUID(String uuid) {

		// uuid is kept as given even when no pattern matches; a null argument makes matcher throw
		// NullPointerException.
		this.uuid=uuid;
		// Tried first; for example "coll-2-Hostgroup-web" gives collectorName coll, instance 2 and
		// name web.
		Matcher matcher = regexHostGroup.matcher(uuid);
		if (matcher.find()) {
			type=SupType.HOSTGROUP;
			collectorName=matcher.group(1);
			collectorInstance=matcher.group(2);
			name=matcher.group(3);
			valid=true;
			return ;
		}
		
		matcher = regexHost.matcher(uuid);
		if (matcher.find()) {
			type=SupType.HOST;
			collectorName=matcher.group(1);
			collectorInstance=matcher.group(2);
			name=matcher.group(3);
			valid=true;
			return ;
		}
		

		// For example, "coll-2-Host-srv-Svc-ping" gives name srv and serviceName ping.
		matcher = regexService.matcher(uuid);
		if (matcher.find()) {
			type=SupType.SERVICE;
			collectorName=matcher.group(1);
			collectorInstance=matcher.group(2);
			name=matcher.group(3);
			serviceName=matcher.group(4);
			valid=true;
			return ;
		}

		matcher = regexMetric.matcher(uuid);
		if (matcher.find()) {
			type=SupType.METRIC;
			collectorName=matcher.group(1);
			collectorInstance=matcher.group(2);
			name=matcher.group(3);
			serviceName=matcher.group(4);
			metricName=matcher.group(5);
			valid=true;
			return ;
		}

	}

	/**
	 * @return the collectorName
	 */
	public String getCollectorName() {
		return collectorName;
	}

	/**
	 * @return the collectorInstance
	 */
	public String getCollectorInstance() {
		return collectorInstance;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	
	
	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the type
	 */
	public SupType getType() {
		return type;
	}
	
	
	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the hostUUID
	 */
	@JsonIgnore
	public String getHostUuid() {
		// Built from the parts, so for a service or metric the suffixes are dropped, for example
		// "coll-2-Host-srv"; a hostgroup also gets "-Host-".
		return collectorName+"-"+collectorInstance+"-Host-"+name;
	}
	
	/**
	 * @return the collectorUuid
	 */
	@JsonIgnore
	public String getInstanceUuid() {
		return collectorName+"-"+collectorInstance;
	}

	public int compareTo(SupElementUUID o) {
		// Orders by plain lexicographic comparison of the uuid strings; a null uuid, as left by
		// the no-argument constructor, throws NullPointerException.
		return getUuid().compareTo(o.getUuid());
	}
	
	public String toString() {
		return uuid;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the metricName
	 */
	public String getMetricName() {
		return metricName;
	}
	
	
}
