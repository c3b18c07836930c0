// Stand-in for the host platform: a door's anti-passback settings (embedded in DoorConfig).
package z9.om.dev;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class ApbConfig implements Serializable {
	@Enumerated(EnumType.STRING)
	private ApbMethod apbMethod;
	private Boolean apbTimed;
	/** Seconds. */
	private Integer apbTimedDuration;

	public ApbMethod getApbMethod() { return apbMethod; }
	public void setApbMethod(ApbMethod apbMethod) { this.apbMethod = apbMethod; }

	public Boolean getApbTimed() { return apbTimed; }
	public void setApbTimed(Boolean apbTimed) { this.apbTimed = apbTimed; }

	public Integer getApbTimedDuration() { return apbTimedDuration; }
	public void setApbTimedDuration(Integer apbTimedDuration) { this.apbTimedDuration = apbTimedDuration; }
}
