// Stand-in for the host platform: a holiday of one or more days.
package z9.om.sched;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Table(name = "z9_hol")
public class Hol extends ObjBase implements AccountLinked {
	private String name;
	@ManyToOne
	private Account account;
	/** The first day. */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "hol_date")
	private Date date;
	private int numDays = 1;
	@ManyToOne
	private HolType holType;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }

	public int getNumDays() { return numDays; }
	public void setNumDays(int numDays) { this.numDays = numDays; }

	public HolType getHolType() { return holType; }
	public void setHolType(HolType holType) { this.holType = holType; }
}
