/*
 * Holds integer ids in mutable static fields: thirteen ascending hex literals under 0x7F06, then
 * ids read from R at class initialization. Most of the R-backed fields read R.color; only
 * subjectIconSize and thumbnail_size read R.dimen. The class therefore mixes color and dimension
 * ids, and a caller must pick the lookup by the field's source.
 */
package app.resources3;

public abstract class DimenIds {
	/**
	 * Gaps between literals are wide, for example 0x001E then 0x002C, so these are a sparse pick
	 * of entries rather than a block.
	 */
	public static int dimen_a = 0x7F06001E;
	public static int dimen_b = 0x7F06002C;
	public static int dimen_c = 0x7F060047;
	public static int dimen_d = 0x7F06005F;
	public static int dimen_e = 0x7F0600A3;
	public static int dimen_f = 0x7F0600A5;
	public static int dimen_g = 0x7F06033F;
	public static int dimen_h = 0x7F060340;
	public static int dimen_i = 0x7F06036A;
	public static int dimen_j = 0x7F06036C;
	public static int dimen_k = 0x7F06036E;
	public static int dimen_l = 0x7F060375;
	public static int dimen_m = 0x7F060380;
	/**
	 * Despite the class name, this field and most that follow hold color ids copied from R.color.
	 */
	public static int dotActive = R.color.dotActive;
	public static int dotInactive = R.color.dotInactive;
	public static int e = R.color.e;
	public static int error_color = R.color.error_color;
	public static int error_text_color = R.color.error_text_color;
	public static int g = R.color.g;
	public static int h = R.color.h;
	public static int i = R.color.i;
	public static int j = R.color.j;
	public static int l = R.color.l;
	public static int message_text = R.color.message_text;
	public static int new_item_text = R.color.new_item_text;
	public static int onboarding_tap_target = R.color.onboarding_tap_target;
	public static int progress_error = R.color.progress_error;
	public static int progress_normal = R.color.progress_normal;
	/**
	 * DrawableIds declares a field with the same name and the same R.dimen source. The two start
	 * equal but are separate variables, so reassigning one does not change the other.
	 */
	public static int subjectIconSize = R.dimen.subjectIconSize;
	public static int tap_target_circle = R.color.tap_target_circle;
	public static int tap_target_text = R.color.tap_target_text;
	public static int thumbnail_size = R.dimen.thumbnail_size;
	public static int timed_mode = R.color.timed_mode;
	public static int training_mode = R.color.training_mode;
	public static int warning = R.color.warning;
}
