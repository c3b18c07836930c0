// Stand-in for the host platform: a firmware file for devices of a platform, type and model.
package z9.om.softwareupdate;

import java.io.File;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import z9.om.ObjBase;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

@Entity
@Table(name = "z9_software_update")
public class SoftwareUpdate extends ObjBase {
	private String filename;
	/** Folder under the software-update root; blank: getDefaultPath. */
	private String path;
	private String versionNumber;
	@Enumerated(EnumType.STRING)
	private DevPlatform devPlatform;
	@Enumerated(EnumType.STRING)
	private DevType devType;
	@Enumerated(EnumType.STRING)
	private DevMod devMod;

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getVersionNumber() { return versionNumber; }
	public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }

	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	public DevType getDevType() { return devType; }
	public void setDevType(DevType devType) { this.devType = devType; }

	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }

	/** "devPlatform/devType/devMod" by enum ordinal, a null counting as 0, joined with the file separator. */
	public static String getDefaultPath(SoftwareUpdate su) {
		return ordinal(su.devPlatform) + File.separator + ordinal(su.devType) + File.separator + ordinal(su.devMod);
	}

	private static int ordinal(Enum<?> e) { return e == null ? 0 : e.ordinal(); }
}
