// Stand-in for the host platform: the data bytes of a biometric sample.
package z9.om.cred.bio;

import java.util.Base64;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Table(name = "z9_bio_sample_data")
public class BioSampleData extends ObjBase implements AccountLinked {
	@OneToOne(mappedBy = "data")
	private BioSample sample;
	@Lob
	private byte[] bytes;
	private Integer bytesLen;
	@ManyToOne
	private Account account;

	public BioSampleData() {
	}

	public BioSampleData(BioSample sample) {
		this.sample = sample;
	}

	public BioSample getSample() { return sample; }
	public void setSample(BioSample sample) { this.sample = sample; }

	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }

	public Integer getBytesLen() { return bytesLen; }
	public void setBytesLen(Integer bytesLen) { this.bytesLen = bytesLen; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	/** The bytes in Base64 (not stored: derived from bytes). */
	public String getBytesBase64() { return bytes == null ? null : Base64.getEncoder().encodeToString(bytes); }
	public void setBytesBase64(String bytesBase64) { this.bytes = bytesBase64 == null ? null : Base64.getDecoder().decode(bytesBase64); }
}
