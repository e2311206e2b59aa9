/*
 * Stand-in for IDTech.MSR.XMLManager.StructConfigParameters of the IDTech UniMag SDK (not served
 * by any registry): the auto-config result type; the client only names it.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
