/*
 * Tests Input, which takes raw AWT mouse, key and wheel events and shows them to queries only
 * after poll(). Each test builds synthetic events on a dummy Canvas and feeds them to the listener
 * methods. It then polls and checks the rules per frame. Pressed and released hold for one poll
 * only, down holds until release, wheel steps add up within a frame, and codes outside the tracked
 * range leave no trace.
 */
package mandelbrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.Test;

public class InputTest {

  /**
   * AWT events need a non-null source component, so a bare Canvas serves as one.
   */
  Canvas source = new Canvas();
  Input input = new Input();

  /**
   * Time, modifiers and position are zero and the click count is 1, so only the event id and
   * button number vary.
   */
  MouseEvent button(int id, int button) {
    return new MouseEvent(source, id, 0, 0, 0, 0, 1, false, button);
  }

  /**
   * CHAR_UNDEFINED leaves the key code as the only thing that tells keys apart.
   */
  KeyEvent key(int id, int code) {
    return new KeyEvent(source, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
  }

  @Test
  public void mouseButtonStatesPerFrame() {
    input.mousePressed(button(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
    // The press is only buffered so far, so queries still show the state from before the event.
    assertFalse(input.mouseDown(3));
    input.poll();
    assertTrue(input.mousePressed(3));
    assertTrue(input.mouseDown(3));
    assertFalse(input.mouseDown(1));
    // On the second poll the one-frame pressed flag clears, but down stays true until a release
    // arrives.
    input.poll();
    assertFalse(input.mousePressed(3));
    assertTrue(input.mouseDown(3));
    input.mouseReleased(button(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3));
    input.poll();
    assertTrue(input.mouseReleased(3));
    assertFalse(input.mouseDown(3));
    input.poll();
    assertFalse(input.mouseReleased(3));
  }

  @Test
  public void keyRepeatOnlyWhenAllowed() {
    input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A));
    input.poll();
    assertTrue(input.keyPressed(KeyEvent.VK_A));
    // A second KEY_PRESSED with no release in between is an auto-repeat, which counts as a new
    // press only after allowKeyRepeat(true).
    input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A));
    input.poll();
    assertFalse(input.keyPressed(KeyEvent.VK_A));
    assertTrue(input.keyDown(KeyEvent.VK_A));
    input.allowKeyRepeat(true);
    input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A));
    input.poll();
    assertTrue(input.keyPressed(KeyEvent.VK_A));
    input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A));
    input.poll();
    assertTrue(input.keyReleased(KeyEvent.VK_A));
    assertFalse(input.keyDown(KeyEvent.VK_A));
  }

  @Test
  public void wheelRotationCountsPerFrame() {
    // Rotations of 1 and 2 are summed to 3 on the next poll, and the poll after that resets the
    // total to 0.
    input.mouseWheelMoved(new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
                                              MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
    input.mouseWheelMoved(new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
                                              MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
    assertEquals(0, input.mouseWheelRotation());
    input.poll();
    assertEquals(3, input.mouseWheelRotation());
    input.poll();
    assertEquals(0, input.mouseWheelRotation());
  }

  @Test
  public void outOfRangeKeysAndButtonsAreIgnored() {
    // VK_EURO_SIGN lies beyond the tracked key codes and NOBUTTON is button 0, so these calls must
    // neither throw nor set buttons 1 to 3.
    input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_EURO_SIGN));
    input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_EURO_SIGN));
    input.mousePressed(button(MouseEvent.MOUSE_PRESSED, MouseEvent.NOBUTTON));
    input.mouseReleased(button(MouseEvent.MOUSE_RELEASED, MouseEvent.NOBUTTON));
    input.poll();
    for (int b = 1; b <= 3; b++) assertFalse(input.mouseDown(b) || input.mouseReleased(b));
  }
}
