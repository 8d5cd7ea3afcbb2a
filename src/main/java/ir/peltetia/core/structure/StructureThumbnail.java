/*
 * Holds two URL strings, url and fullUrl, both null until assigned.
 */
package ir.peltetia.core.structure;

public class StructureThumbnail {

	public String url;
	
    public String fullUrl;
}
