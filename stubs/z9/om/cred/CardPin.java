// Stand-in for the host platform: the card number and PIN of a credential (embedded in Cred).
package z9.om.cred;

import java.io.Serializable;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class CardPin implements Serializable {
	@Column(precision = 40, scale = 0)
	private BigInteger credNum;
	private String pin;

	public BigInteger getCredNum() { return credNum; }
	public void setCredNum(BigInteger credNum) { this.credNum = credNum; }

	public String getPin() { return pin; }
	public void setPin(String pin) { this.pin = pin; }
}
