// Stand-in for the host platform: a door mode (which credentials open the door, or a static state).
package z9.om.dev.types;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_door_mode")
public class DoorMode extends ObjBase {
	private String name;
	@Enumerated(EnumType.STRING)
	private DoorModeStaticState staticState;
	private Boolean requireIdNumWithBio;
	private Boolean allowUniquePin;
	private Boolean allowCard;
	private Boolean allowBio;
	private Boolean requireConfirmingPinWithCard;
	private Boolean requireConfirmingPinWithBio;
	private Boolean requireCardWithBio;
	private Boolean firstCredUnlock;

	public DoorMode() {
	}

	/** A new, unsaved door mode with the same settings. */
	public DoorMode(DoorMode o) {
		name = o.name;
		staticState = o.staticState;
		requireIdNumWithBio = o.requireIdNumWithBio;
		allowUniquePin = o.allowUniquePin;
		allowCard = o.allowCard;
		allowBio = o.allowBio;
		requireConfirmingPinWithCard = o.requireConfirmingPinWithCard;
		requireConfirmingPinWithBio = o.requireConfirmingPinWithBio;
		requireCardWithBio = o.requireCardWithBio;
		firstCredUnlock = o.firstCredUnlock;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public DoorModeStaticState getStaticState() { return staticState; }
	public void setStaticState(DoorModeStaticState staticState) { this.staticState = staticState; }

	public Boolean getRequireIdNumWithBio() { return requireIdNumWithBio; }
	public void setRequireIdNumWithBio(Boolean requireIdNumWithBio) { this.requireIdNumWithBio = requireIdNumWithBio; }

	public Boolean getAllowUniquePin() { return allowUniquePin; }
	public void setAllowUniquePin(Boolean allowUniquePin) { this.allowUniquePin = allowUniquePin; }

	public Boolean getAllowCard() { return allowCard; }
	public void setAllowCard(Boolean allowCard) { this.allowCard = allowCard; }

	public Boolean getAllowBio() { return allowBio; }
	public void setAllowBio(Boolean allowBio) { this.allowBio = allowBio; }

	public Boolean getRequireConfirmingPinWithCard() { return requireConfirmingPinWithCard; }
	public void setRequireConfirmingPinWithCard(Boolean requireConfirmingPinWithCard) { this.requireConfirmingPinWithCard = requireConfirmingPinWithCard; }

	public Boolean getRequireConfirmingPinWithBio() { return requireConfirmingPinWithBio; }
	public void setRequireConfirmingPinWithBio(Boolean requireConfirmingPinWithBio) { this.requireConfirmingPinWithBio = requireConfirmingPinWithBio; }

	public Boolean getRequireCardWithBio() { return requireCardWithBio; }
	public void setRequireCardWithBio(Boolean requireCardWithBio) { this.requireCardWithBio = requireCardWithBio; }

	public Boolean getFirstCredUnlock() { return firstCredUnlock; }
	public void setFirstCredUnlock(Boolean firstCredUnlock) { this.firstCredUnlock = firstCredUnlock; }
}
