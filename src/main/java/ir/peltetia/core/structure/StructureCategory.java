/*
 * Holds a category's name, samples and id; if any constructor argument is null, all three keep
 * their defaults.
 */
package ir.peltetia.core.structure;

public class StructureCategory {

	public String name = "";
	public String samples = "";
	public String cid = "0";

	public StructureCategory(String in_name, String in_samples, String in_cid) {
		if (in_name == null || in_samples == null || in_cid == null) {
			return;
		}

		this.name = in_name;
		this.samples = in_samples;
		this.cid = in_cid;
	}

}
