/*
 * Collects AWT keyboard and mouse events into double-buffered state arrays and answers per-frame
 * queries about them. Listener callbacks write only into the next slot, and the query methods read
 * only the current slot. poll swaps the two slots, so a caller sees a stable snapshot between
 * polls. A press or release flag shows for exactly one poll period, while the down state carries
 * over until the key or button is released.
 */
package mandelbrot;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
Input provides the following features:
<ul>
 <li>A higher level interface to query the state of key presses and button clicks</li>
 <li>Support to test if those states change between frames</li>
</ul>
*/
public class Input implements
                      KeyListener,
                      MouseListener,
                      MouseMotionListener,
                      MouseWheelListener
{
  /**
   * Key codes that are negative or at or above this bound are dropped by the key listeners.
   */
  static final int NKEYS = 256;
  static final int NMOUSEBUTTONS = 3;
  /**
   * Index the first dimension of the state arrays; they hold 0 and 1 in some order and are swapped
   * by poll.
   */
  int current = 0;
  int next = 1;
  /**
   * Each byte is a bit set: 1 means held down, 2 means newly pressed, 4 means released since the
   * last poll.
   */
  byte[][] keyState = new byte[2][NKEYS];
  byte[][] mouseState = new byte[2][NMOUSEBUTTONS];
  Point mousePos = new Point(0, 0);
  int mouseCurrentWheelRotation = 0;
  int mouseNextWheelRotation = 0;
  boolean allowKeyRepeat = false;
	
  public void addComponent(Component component) {

    component.addKeyListener(this);
    component.addMouseListener(this);
    component.addMouseMotionListener(this);
    component.addMouseWheelListener(this);
  }

  public synchronized void poll() {

    // The slot that received events becomes readable, and the old current slot is reused for new
    // events.
    current = next;
    next = 1 - current;

    // Only bit 1 is carried over, so a key held across frames stays down while its pressed and
    // released flags clear.
    for (int i = 0; i < NKEYS; i++) keyState[next][i] = (byte)(keyState[current][i]&1);
    for (int i = 0; i < NMOUSEBUTTONS; i++) mouseState[next][i] = (byte)(mouseState[current][i]&1);
    // Wheel notches summed since the last poll become visible, and the accumulator restarts at
    // zero.
    mouseCurrentWheelRotation = mouseNextWheelRotation;
    mouseNextWheelRotation = 0;
  }

  public void allowKeyRepeat(boolean repeat) { allowKeyRepeat = repeat; }

  // static inputs down

  public boolean keyDown(int key)      { return (keyState[current][key]&1) == 1; }

  // static inputs press (down and newly pressed)

  public boolean keyPressed(int key) { return (keyState[current][key]&2) == 2; }

  // static inputs released

  public boolean keyReleased(int key) { return (keyState[current][key]&4) == 4; }

  // mouse

  public boolean mouseDown(int button) { return (mouseState[current][button - 1]&1) == 1; }

  /**
   * Buttons are numbered from 1 as in MouseEvent, so button 1 reads index 0 and valid buttons are
   * 1 to 3.
   */
  public boolean mousePressed(int button) { return (mouseState[current][button - 1]&2) == 2; }

  public boolean mouseReleased(int button) { return (mouseState[current][button - 1]&4) == 4; }

  public int mouseX() { return mousePos.x; }

  public int mouseY() { return mousePos.y; }
	
  public int mouseWheelRotation() { return mouseCurrentWheelRotation; }

  // keyboard listener

  public synchronized void keyPressed(KeyEvent e) {

    int key = e.getKeyCode();
    if (key < 0 || key >= NKEYS) return;
    // With repeat off, auto-repeat events for a key already down in this slot only keep bit 1, so
    // keyPressed reports a single press; otherwise bits 1 and 2 are both set.
    if (!allowKeyRepeat && (keyState[next][key]&1) != 0) {
      keyState[next][key] |= 1;
    } else {
      keyState[next][key] |= 3;
    }
  }

  public synchronized void keyReleased(KeyEvent e) {

    int key = e.getKeyCode();
    if (key < 0 || key >= NKEYS) return;
    // Masking with 6 clears the down bit but keeps a press flag from the same frame, so a quick
    // tap shows as both pressed and released on the next poll.
    keyState[next][key] &= 6;
    keyState[next][key] |= 4;
  }

  public void keyTyped(KeyEvent e) {}

  // mouse movement listeners

  public synchronized void mouseClicked(MouseEvent e) {}

  public synchronized void mouseEntered(MouseEvent e) { mousePos = e.getPoint(); }

  public synchronized void mouseExited(MouseEvent e) { mousePos = e.getPoint(); }

  // mouse button listeners

  public synchronized void mousePressed(MouseEvent e) {

    int b = e.getButton() - 1;
    if (b < 0 || b >= NMOUSEBUTTONS) return;
    mouseState[next][b] |= 3;
  }

  public synchronized void mouseReleased(MouseEvent e) {

    int b = e.getButton() - 1;
    if (b < 0 || b >= NMOUSEBUTTONS) return;
    mouseState[next][b] &= 6;
    mouseState[next][b] |= 4;
  }

  public synchronized void mouseDragged(MouseEvent e) { mousePos = e.getPoint(); }

  public synchronized void mouseMoved(MouseEvent e) { mousePos = e.getPoint(); }

  // mouse wheel listener

  public synchronized void mouseWheelMoved(MouseWheelEvent e) {
    // Adds rather than assigns, since several wheel events can arrive between polls.
    mouseNextWheelRotation += e.getWheelRotation();
  }
}
