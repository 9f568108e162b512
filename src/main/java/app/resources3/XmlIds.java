/*
 * Holds four contiguous hex literals, 0x7F160008 to 0x7F16000B, and one id copied from R.xml, all
 * mutable static ints.
 */
package app.resources3;

public abstract class XmlIds {
	public static int xml_a = 0x7F160008;
	public static int xml_b = 0x7F160009;
	public static int xml_c = 0x7F16000A;
	public static int xml_d = 0x7F16000B;
	public static int d = R.xml.d;
}
