/*
 * Callback interface that receives a buffer position as a float.
 */
package vlc.android;

public interface BufUpdateEvent {
	public void bufUpdateEvent(float bufPosX);
}
