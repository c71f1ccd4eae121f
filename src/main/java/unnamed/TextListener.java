/*
 * Callback receiving entered text as a single String.
 */
package unnamed;

public interface TextListener
{
    public void onTextEntered(String text);
}
