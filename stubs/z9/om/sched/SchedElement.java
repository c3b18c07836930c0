// Stand-in for the host platform: one interval of a schedule, on the days it names.
package z9.om.sched;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_sched_element")
public class SchedElement extends ObjBase {
	@ManyToOne
	private Sched sched;
	private Boolean sun;
	private Boolean mon;
	private Boolean tue;
	private Boolean wed;
	private Boolean thu;
	private Boolean fri;
	private Boolean sat;
	/** Minutes since midnight. */
	@Column(name = "start_minute")
	private int start;
	/** Minutes since midnight, exclusive. */
	@Column(name = "stop_minute")
	private int stop;
	/** The element also applies on holidays of these types. */
	@ManyToMany
	@JoinTable(name = "z9_sched_element_hol_type")
	private Set<HolType> holTypes = new HashSet<>();

	public Sched getSched() { return sched; }
	public void setSched(Sched sched) { this.sched = sched; }

	public Boolean getSun() { return sun; }
	public void setSun(Boolean sun) { this.sun = sun; }

	public Boolean getMon() { return mon; }
	public void setMon(Boolean mon) { this.mon = mon; }

	public Boolean getTue() { return tue; }
	public void setTue(Boolean tue) { this.tue = tue; }

	public Boolean getWed() { return wed; }
	public void setWed(Boolean wed) { this.wed = wed; }

	public Boolean getThu() { return thu; }
	public void setThu(Boolean thu) { this.thu = thu; }

	public Boolean getFri() { return fri; }
	public void setFri(Boolean fri) { this.fri = fri; }

	public Boolean getSat() { return sat; }
	public void setSat(Boolean sat) { this.sat = sat; }

	public int getStart() { return start; }
	public void setStart(int start) { this.start = start; }

	public int getStop() { return stop; }
	public void setStop(int stop) { this.stop = stop; }

	public Set<HolType> getHolTypes() { return holTypes; }
	public void setHolTypes(Set<HolType> holTypes) { this.holTypes = holTypes; }
}
