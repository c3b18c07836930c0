// Stand-in for the host platform: a binary (Wiegand-style) card format; bit positions are 0-based from the first transmitted bit, and the parity bits are the first and the last bit.
package z9.om.cred.dataformat.binary;

import javax.persistence.Entity;

import z9.om.cred.dataformat.DataFormat;

@Entity
public class BinaryFormat extends DataFormat {
	private int numBits;
	private Integer facilityCodeStart;
	private Integer facilityCodeLen;
	private int credNumStart;
	private int credNumLen;
	private Integer evenParityLen;
	private Integer oddParityLen;

	public int getNumBits() { return numBits; }
	public void setNumBits(int numBits) { this.numBits = numBits; }

	public Integer getFacilityCodeStart() { return facilityCodeStart; }
	public void setFacilityCodeStart(Integer facilityCodeStart) { this.facilityCodeStart = facilityCodeStart; }

	public Integer getFacilityCodeLen() { return facilityCodeLen; }
	public void setFacilityCodeLen(Integer facilityCodeLen) { this.facilityCodeLen = facilityCodeLen; }

	public int getCredNumStart() { return credNumStart; }
	public void setCredNumStart(int credNumStart) { this.credNumStart = credNumStart; }

	public int getCredNumLen() { return credNumLen; }
	public void setCredNumLen(int credNumLen) { this.credNumLen = credNumLen; }

	public Integer getEvenParityLen() { return evenParityLen; }
	public void setEvenParityLen(Integer evenParityLen) { this.evenParityLen = evenParityLen; }

	public Integer getOddParityLen() { return oddParityLen; }
	public void setOddParityLen(Integer oddParityLen) { this.oddParityLen = oddParityLen; }
}
