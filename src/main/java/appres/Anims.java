/*
 * Holds one animation resource id in a static field for other code.
 */
package appres;

public abstract class Anims {
    public static int pulse_animation = R.anim.pulse_animation;
}
