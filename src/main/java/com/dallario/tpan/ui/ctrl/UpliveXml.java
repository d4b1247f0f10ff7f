/*
 * Simple XML binding for an <uplive> document. Each annotated public field maps to a child element
 * of the same name, except packagename, which reads <package>; the getters return the fields
 * unchanged.
 */
package com.dallario.tpan.ui.ctrl;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "uplive")
public class UpliveXml {
	@Element(name = "package")
	public String packagename;

	@Element
	public String projectname;

	@Element
	public String crc;

	@Element
	public int versioncode;

	@Element
	public int minversion;

	@Element
	public String lastupdate;

	@Element
	public String updatelog;

	@Element
	public String updateurl;

	/**
	 * Defaults to false. getCanRegister autoboxes this primitive, so it never returns null.
	 */
	@Element
	public boolean canregister = false;

	public String getPackageName() {
		return packagename;
	}

	public String getProjectName() {
		return projectname;
	}

	public String getCRC() {
		return crc;
	}

	public int getVersionCode() {
		return versioncode;
	}

	public int getMinVersion() {
		return minversion;
	}

	public String getLastUpdate() {
		return lastupdate;
	}

	public String getUpdateLog() {
		return updatelog;
	}

	public String getUpdateUrl() {
		return updateurl;
	}

	public Boolean getCanRegister() {
		return canregister;
	}
}
