/*
 * Describes one piece of equipment: an identity, a category, a status, descriptive text, a serial
 * number and a map of comments. Each nested enum turns its constant into a French display label
 * and a Font Awesome icon class for the UI. The class-level JAXB setting limits XML binding to
 * annotated members, and the comments map is the only annotated one. The consolidated session UUID
 * and comment are separate fields, and nothing in this class derives them from the comments map.
 */
package fr.fenvavio.com.stockmanager;

import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * With access type NONE, JAXB binds only members carrying an annotation, so the plain fields below
 * are left out of XML unless annotated elsewhere.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class EquipmentModel {
	public enum EquipmentType {
		notcategorised,
		camera, 
		recorder, 
		pack, 
		television,
		lens,
		computer,
		hf, 
		tripod,
		viewfinder,
		vehicle;
		
		public String getName() {
			switch (this) {
			case camera:
				return "Camera";
			case recorder:
				return "Magnéto";
			case pack:
				return "Pack";
			case vehicle:
				return "Véhicule";
			case television:
				return "Télévision";
			case lens:
				return "Objectif";
			case computer:
				return "Ordinateur";
			case hf:
				return "Système HF";
			case tripod:
				return "Tripod";
			case viewfinder:
				return "Viseur";
			case notcategorised:
			// notcategorised shares the default branch, so any constant without its own case also
			// shows "Non catégorisé".
			default:
				return "Non catégorisé";
			}
			
		}
		
		public String getIcon() {
			switch (this) {
			case camera:
				return "fa fa-video";
			case recorder:
				return "fa fa-hdd-o";
			case pack:
				return "fa fa-cube";
			case vehicle:
				return "fa fa-car";
			case television:
				return "fa fa-television";
			case computer:
				return "fa fa-laptop";
			case hf:
				return "fa fa-wifi";
			case tripod:
				return "fa fa-angle-up";
			case lens:
			// lens, notcategorised and viewfinder have no icon of their own and fall through to
			// the question-mark icon, as does any constant added later.
			case notcategorised:
			case viewfinder:
			default:
				return "fa fa-question";
			}
		}
	}
	
	public enum EquipmentStatus {
		unknown,
		available, 
		unavailable, 
		problem,
		maintenance,
		hidden;
		
		public String getName() {
			switch (this) {
			case available:
				return "Disponible";
			case unavailable:
				return "Non disponible";
			case problem:
				return "En panne";
			case maintenance:
				return "Maintenance";
			case hidden:
				return "Caché";
			case unknown:
			// unknown and any constant without a case share this label and the question-mark icon
			// below.
			default:
				return "Iconnu";
			}
			
		}
		
		public String getIcon() {
			switch (this) {
			case available:
				return "fa fa-check";
			case unavailable:
				return "fa fa-sign-out";
			case problem:
				return "fa fa-times";
			case maintenance:
				return "fa fa-wrench";
			case hidden:
				return "fa fa-eye-slash";
			case unknown:
			default:
				return "fa fa-question";
			}
		}
	}
	
    @XmlElement(name = "comment")
	protected final ConcurrentMap<ZonedDateTime,CommentModel> comments = new ConcurrentHashMap<ZonedDateTime,CommentModel>();
    
	/**
	 * A fresh random UUID is generated per instance; setUuid replaces it when an existing identity
	 * must be kept.
	 */
	protected UUID uuid = UUID.randomUUID();
	protected EquipmentType type = EquipmentType.notcategorised;
	protected String brand = "";
	protected String model = "";
	protected String name = "";
	protected String description = "";
	/**
	 * New equipment starts as unknown until setStatus is called.
	 */
	protected EquipmentStatus status = EquipmentStatus.unknown;
	protected String serialNumber = "";
	
	/**
	 * Null and empty until set through their setters; no method in this class updates them.
	 */
	protected UUID consolidatedSessionUuid = null;
	protected String consolidatedComment = "";
	
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public EquipmentType getType() {
		return type;
	}

	public void setType(EquipmentType type) {
		this.type = type;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EquipmentStatus getStatus() {
		return status;
	}

	public void setStatus(EquipmentStatus status) {
		this.status = status;
	}

	public String getConsolidatedComment() {
		return consolidatedComment;
	}

	public void setConsolidatedComment(String consolidatedComment) {
		this.consolidatedComment = consolidatedComment;
	}

	/**
	 * Returns the live map itself, not a copy, so callers add and remove comments directly on this
	 * object.
	 */
	public ConcurrentMap<ZonedDateTime, CommentModel> getComments() {
		return comments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UUID getConsolidatedSessionUuid() {
		return consolidatedSessionUuid;
	}

	public void setConsolidatedSessionUuid(UUID consolidatedSessionUuid) {
		this.consolidatedSessionUuid = consolidatedSessionUuid;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
