/*
 * Holds eight ascending hex literals under 0x7F12 as mutable static ints. After them come ids read
 * from R.raw at class initialization; these refer to raw resources, so they suit raw-resource
 * reads rather than integer lookups.
 */
package app.resources3;

public abstract class IntegerIds {
	public static int integer_a = 0x7F120000;
	public static int integer_b = 0x7F120001;
	public static int integer_c = 0x7F120002;
	public static int integer_d = 0x7F120003;
	public static int integer_e = 0x7F120006;
	public static int integer_f = 0x7F120007;
	public static int integer_g = 0x7F12000A;
	public static int integer_h = 0x7F12000C;
	public static int termsOfService = R.raw.terms_of_service;
	public static int activation_code_help = R.raw.activation_code_help;
	public static int database = R.raw.database;
	public static int defaultDocument = R.raw.default_document;
	public static int demoInfo = R.raw.demo_info;
	public static int demoQuestions = R.raw.demo_questions;
}
